/*
 * Checks start-up through the permission screen. Granting opens the main screen with the storage
 * folders made and empty history, while denial closes the app with no database. A grant made
 * beforehand skips the prompt, and a plain file in place of the app folder stops start-up with an
 * exception. The database made on first start is opened again, with its rows, on a later start.
 */
package com.ixberix.insta_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helpers.App;

import android.Manifest;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void AllowGrantedOpensMainScreenWithFoldersAndEmptyHistory() {
        Host Phone = new Host();
        // Before any grant, the Allow button is shown.
        assertEquals(android.view.View.VISIBLE, Phone.Top().findViewById(R.id.AllowNow).getVisibility());
        Phone.Allow(true);
        assertTrue(Phone.Top() instanceof MainActivity);
        // All three storage folders exist once storage is granted.
        for (String Folder : new String[]{App.VideoPath, App.ImagePath, App.XmlFolderPath}) {
            assertTrue(Folder, new File(Folder).isDirectory());
        }
        TabLayout Tabs = Phone.Top().findViewById(R.id.LayoutTabs);
        assertEquals(2, Tabs.getTabCount());
        assertEquals("Download", Tabs.getTabAt(0).getText().toString());
        assertEquals("History", Tabs.getTabAt(1).getText().toString());
        assertEquals(0, ((RecyclerView) Phone.Top().findViewById(R.id.HistoryRecyclerView)).getAdapter().getItemCount());
        // Back from the main screen leaves the app
        assertTrue(Phone.Screens.get(0).isFinishing());
    }

    @Test
    public void StartStopsWhereTheDatabaseCannotBeMade() throws Exception {
        // A plain file takes the app folder's name, so nothing can be made beneath it; the
        // RuntimeException surfaces from Allow.
        new File(Environment.getExternalStorageDirectory(), "Instant Download").createNewFile();
        Host Phone = new Host();
        assertThrows(RuntimeException.class, () -> Phone.Allow(true));
    }

    @Test
    public void AllowDeniedClosesTheScreen() {
        Host Phone = new Host();
        Phone.Allow(false);
        assertTrue(Phone.Top().isFinishing());
        // No further screen is started, and App.SqDb stays null as Host left it.
        assertEquals(1, Phone.Screens.size());
        assertEquals(null, App.SqDb);
    }

    @Test
    public void GrantedBeforeGoesStraightOn() {
        // Granted before the Host is built, so PermissionActivity moves on at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host Phone = new Host();
        assertTrue(Phone.Top() instanceof MainActivity);
    }

    @Test
    public void FirstStartCopiesDatabaseAndLaterStartsOpenIt() {
        Host First = new Host();
        First.Allow(true);
        File Database = App.AppDataFileLocation;
        // The database lives at Instant Download/Database/Instant.db with user_version 1.
        assertTrue(Database.getPath().endsWith("Instant Download/Database/Instant.db"));
        assertEquals(1, DatabaseUtils.longForQuery(App.SqDb, "PRAGMA user_version", null));
        ContentValues Row = new ContentValues();
        Row.put("Url", "https://www.instagram.com/p/Kept/");
        // A row with only Url set marks the file, so the second start can be shown to reopen it
        // rather than copy it again.
        App.SqDb.insert("HISTORY", null, Row);

        // The second Host clears App's statics, SqDb included, so the count below comes from
        // reopening the file; storage is still granted, so it goes straight to the main screen.
        Host Second = new Host();
        assertTrue(Second.Top() instanceof MainActivity);
        assertEquals(Database, App.AppDataFileLocation);
        assertEquals(1, DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY"));
        assertEquals(1, ((RecyclerView) Second.Top().findViewById(R.id.HistoryRecyclerView)).getAdapter().getItemCount());
    }
}
