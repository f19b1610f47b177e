/*
 * Checks the History tab. Rows are listed newest first with badges, and a pending Cache.xml is
 * imported into the HISTORY table once. It covers tapping rows into the gallery, delete with
 * snackbar undo, the options sheet's copy, share, open and delete actions, and multi-select
 * deletion. The helpers read the list from the top screen, a bound row by adapter position, and
 * the table's count straight from App.SqDb. ThreePosts builds the shared three-entry state.
 */
package com.ixberix.insta_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helpers.App;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The three post links are the ones DownloadTest downloads.
     */
    static final String Pier = DownloadTest.Pier, Wave = DownloadTest.Wave, Set = DownloadTest.Set;

    static RecyclerView List(Host Phone) {
        return Phone.Top().findViewById(R.id.HistoryRecyclerView);
    }

    /**
     * Works only for rows the RecyclerView has bound; findViewHolderForAdapterPosition returns
     * null for any other position, so this then throws a NullPointerException.
     */
    static View Row(Host Phone, int Position) {
        return List(Phone).findViewHolderForAdapterPosition(Position).itemView;
    }

    /**
     * Counts table rows directly rather than what the adapter shows, so deletes still waiting for
     * undo can be told from committed ones.
     */
    static long Rows() {
        return DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY");
    }

    /** Downloads three posts: the list then holds Set, Wave, Pier. */
    static Host ThreePosts() {
        // Pier is checked first and Set last, which puts Set at position 0.
        Host Phone = Host.Fetch(Pier);
        Phone.Check(Wave);
        Phone.Check(Set);
        ((TabLayout) Phone.Top().findViewById(R.id.LayoutTabs)).getTabAt(1).select();
        // Settles after switching tabs so the history list is laid out and its rows are bound.
        Phone.Settle();
        return Phone;
    }

    @Test
    public void ListShowsNewestFirstWithBadges() {
        Host Phone = ThreePosts();
        assertEquals(3, List(Phone).getAdapter().getItemCount());
        // Titles in row order; Video marks Wave's play icon and Several marks Set's multi-photo
        // badge.
        String[] Titles = {"Three from the docks #docks @harbour.lights", "Waves in slow motion #sea", "Morning at the pier #harbour #sunrise with @tide.keeper"};
        boolean[] Video = {false, true, false}, Several = {true, false, false};
        for (int i = 0; i < 3; i++) {
            View Row = Row(Phone, i);
            assertEquals(Titles[i], ((TextView) Row.findViewById(R.id.VideoTitle)).getText().toString());
            assertEquals(Video[i], Row.findViewById(R.id.VideoPlayIcon).getVisibility() == View.VISIBLE);
            assertEquals(Several[i], Row.findViewById(R.id.MultiplePhotos).getVisibility() == View.VISIBLE);
            assertNotNull(((ImageView) Row.findViewById(R.id.VideoThumb)).getDrawable());
        }
    }

    @Test
    public void PendingCacheFileIsImportedOnce() throws Exception {
        // The pending file sits under external storage at Instant Download/Cache/Cache.xml.
        File Cache = new File(Environment.getExternalStorageDirectory(), "Instant Download/Cache/Cache.xml");
        Cache.getParentFile().mkdirs();
        // Three Data elements, one of them empty and nested in Other, must give exactly two rows,
        // with the unknown Extra tag and the empty Title tolerated.
        Files.writeString(Cache.toPath(), "<Video><Other><Data/></Other>"
                + "<Data><VideoId>1</VideoId><Url>https://www.instagram.com/p/Old1/</Url><Title>Old #one</Title><Extra>x</Extra>"
                + "<VideoLocalPath>/x/Old1.mp4</VideoLocalPath><IsVideo>True</IsVideo><IsMultiple>false</IsMultiple></Data>"
                + "<Data><VideoId>2</VideoId><Url>https://www.instagram.com/p/Old2/</Url><Title/><IsVideo>1</IsVideo></Data></Video>");
        // A fresh Host clears the app's static state; Allow then leads into the import.
        Host Phone = new Host();
        Phone.Allow(true);
        // The pending file is removed once imported.
        assertFalse(Cache.exists());
        assertEquals(2, Rows());
        // Only one of the two imported rows ends up with IsVideo above zero.
        assertEquals(1, DatabaseUtils.longForQuery(App.SqDb, "SELECT COUNT(*) FROM HISTORY WHERE IsVideo > 0", null));
        assertEquals("/x/Old1.mp4", DatabaseUtils.stringForQuery(App.SqDb, "SELECT VideoLocalPath FROM HISTORY WHERE Url LIKE '%Old1/'", null));
        assertEquals(2, List(Phone).getAdapter().getItemCount());
        // A second start, with no pending file left, adds nothing.
        new Host();
        assertEquals(2, Rows());
        // a pending file that can't be read leaves the table shown
        Files.writeString(Cache.toPath(), "<Video><Data>");
        // The truncated file is not imported, and the list still shows the two rows already in the
        // table.
        assertEquals(2, List(new Host()).getAdapter().getItemCount());
    }

    @Test
    public void RowOpensGalleryAndDeleteWaitsForUndo() {
        Host Phone = ThreePosts();
        // Set's row opens a gallery with its three items, the third a video.
        Row(Phone, 0).performClick();
        Phone.Settle();
        assertTrue(Phone.Top() instanceof GalleryView);
        assertEquals(3, App.ItemImage.size());
        assertTrue(App.ItemImage.get(2).IsVideo);
        // Dropping the gallery from Screens makes the main screen Top again; the activity itself
        // is left as it is.
        Phone.Screens.remove(Phone.Top());
        Row(Phone, 1).findViewById(R.id.PlayVideo).performClick();
        Phone.Settle();
        assertTrue(Phone.Top() instanceof GalleryView);
        // Wave's play button hands the gallery the local downloaded file path, not the remote
        // link.
        assertEquals(new File(App.VideoPath, "Bq02Wave_1.mp4").getPath(), App.ItemImage.get(0).ImgUrl);
        Phone.Screens.remove(Phone.Top());

        // The row leaves the adapter at once, while the table row stays until the snackbar's undo
        // window ends.
        Row(Phone, 0).findViewById(R.id.DeleteVideo).performClick();
        Phone.Settle();
        assertEquals(2, List(Phone).getAdapter().getItemCount());
        TextView Undo = Phone.Top().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("UNDO", Undo.getText().toString());
        Undo.performClick();
        // Six seconds of looper time runs past the snackbar's timeout, so any delayed delete would
        // have run; after Undo, list and table both keep three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, List(Phone).getAdapter().getItemCount());
        assertEquals(3, Rows());

        // two quick deletes, the second on a row not yet bound again: each leaves the table with its
        // own entry, and the row left acts on its own entry
        View Last = Row(Phone, 2).findViewById(R.id.DeleteVideo);
        Row(Phone, 0).findViewById(R.id.DeleteVideo).performClick();
        Last.performClick();
        Phone.Settle();
        // Right after both clicks, Pier's table row is still there because deletes wait for the
        // timeout.
        assertEquals(1, DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY", "Url = ?", new String[]{Pier}));
        // After the timeout both deletes commit, leaving only Wave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, Rows());
        assertEquals(1, DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY", "Url = ?", new String[]{Wave}));
        // Wave, now at position 0, plays its own post.
        Row(Phone, 0).findViewById(R.id.PlayVideo).performClick();
        assertEquals(Wave, App.ItemImage.get(0).InstagramUrl);
    }

    /**
     * Opens the row's options sheet and returns the view with the given Id from the newest dialog.
     */
    static View Option(Host Phone, int Position, int Id) {
        Row(Phone, Position).findViewById(R.id.VideoOptions).performClick();
        Phone.Settle();
        return ShadowDialog.getLatestDialog().findViewById(Id);
    }

    @Test
    public void OptionsSheetOpensCopiesSharesAndDeletes() {
        Host Phone = ThreePosts();
        ClipboardManager Clipboard = (ClipboardManager) Phone.Top().getSystemService(Context.CLIPBOARD_SERVICE);
        // Position 2 is Pier.
        Option(Phone, 2, R.id.CopyUrl).performClick();
        assertEquals(Pier, Clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Option(Phone, 2, R.id.CopyCaption).performClick();
        assertEquals("Morning at the pier #harbour #sunrise with @tide.keeper", Clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Option(Phone, 2, R.id.CopyHash).performClick();
        // The copied tags keep the # and @ words of the caption, with the mention cut at its dot:
        // "@tide.keeper" becomes "@tide".
        assertEquals("#harbour #sunrise @tide", Clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Opening in Instagram sends out an intent whose data is the post link.
        Option(Phone, 2, R.id.OpenInstagram).performClick();
        Phone.Settle();
        assertEquals(Pier, Phone.Outside.get(Phone.Outside.size() - 1).getDataString());
        // A single-image post is shared with ACTION_SEND.
        Option(Phone, 2, R.id.ShareLink).performClick();
        Phone.Settle();
        Intent Share = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, Share.getAction());
        Option(Phone, 0, R.id.ShareLink).performClick();
        Phone.Settle();
        Share = Phone.Outside.get(Phone.Outside.size() - 1);
        // Set's share carries three streams, one per item.
        assertEquals(3, Share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Open on Wave's row goes to the gallery.
        Option(Phone, 1, R.id.Open).performClick();
        Phone.Settle();
        assertTrue(Phone.Top() instanceof GalleryView);
        Phone.Screens.remove(Phone.Top());
        // the sheet of a row not yet bound again after a delete deletes that row's own entry
        View Options = Row(Phone, 2).findViewById(R.id.VideoOptions);
        Row(Phone, 1).findViewById(R.id.DeleteVideo).performClick();
        Options.performClick();
        // The sheet deletes Pier, not whatever now sits at position 2; one row is left shown, and
        // after the timeout only Set remains in the table.
        ShadowDialog.getLatestDialog().findViewById(R.id.DeleteLink).performClick();
        Phone.Settle();
        assertEquals(1, List(Phone).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Set, DatabaseUtils.stringForQuery(App.SqDb, "SELECT Url FROM HISTORY", null));
    }

    @Test
    public void SelectionDeletesTheSelectedEntries() {
        Host Phone = ThreePosts();
        MainActivity Main = (MainActivity) Phone.Top();
        // item_delete_all enters selection mode: checkboxes appear and the options buttons hide.
        shadowOf(Main).clickMenuItem(R.id.item_delete_all);
        Phone.Settle();
        assertEquals(View.VISIBLE, Row(Phone, 0).findViewById(R.id.VideoChkBox).getVisibility());
        assertEquals(View.GONE, Row(Phone, 0).findViewById(R.id.VideoOptions).getVisibility());
        // item_select_all toggles: the first tap checks every row, the second clears them.
        shadowOf(Main).clickMenuItem(R.id.item_select_all);
        Phone.Settle();
        assertTrue(((CheckBox) Row(Phone, 2).findViewById(R.id.VideoChkBox)).isChecked());
        shadowOf(Main).clickMenuItem(R.id.item_select_all);
        Phone.Settle();
        assertFalse(((CheckBox) Row(Phone, 2).findViewById(R.id.VideoChkBox)).isChecked());
        // Checks Set and Pier.
        Row(Phone, 0).findViewById(R.id.VideoChkBox).performClick();
        Phone.Settle();
        Row(Phone, 2).findViewById(R.id.VideoChkBox).performClick();
        // Deleting a selection commits at once, with no undo wait: the table drops to one row
        // right away and selection mode ends.
        shadowOf(Main).clickMenuItem(R.id.item_delete);
        Phone.Settle();
        assertEquals(1, List(Phone).getAdapter().getItemCount());
        assertEquals(1, Rows());
        assertEquals(Wave, DatabaseUtils.stringForQuery(App.SqDb, "SELECT Url FROM HISTORY", null));
        assertEquals(View.GONE, Row(Phone, 0).findViewById(R.id.VideoChkBox).getVisibility());

        shadowOf(Main).clickMenuItem(R.id.item_delete_all);
        Phone.Settle();
        // item_undo leaves selection mode without deleting, and the table keeps its one row.
        shadowOf(Main).clickMenuItem(R.id.item_undo);
        Phone.Settle();
        assertEquals(View.VISIBLE, Row(Phone, 0).findViewById(R.id.VideoOptions).getVisibility());
        assertEquals(1, Rows());
    }
}
