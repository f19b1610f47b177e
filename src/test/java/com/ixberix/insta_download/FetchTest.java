package com.ixberix.insta_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Helpers.App;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Test
    public void CheckShowsPostAndWritesHistory() {
        Host.StandIn();
        Host Phone = new Host();
        Phone.Allow(true);
        ((EditText) Phone.Top().findViewById(R.id.LinkEditText)).setText("https://www.instagram.com/p/Bq01Pier/");
        Phone.Click(R.id.CheckUrl);
        Phone.Until(() -> "File Saved.".equals(Phone.Toast()));
        System.out.println(Host.Texts(Phone.Top().getWindow().getDecorView()));
        assertEquals("harbour.lights", ((TextView) Phone.Top().findViewById(R.id.PostId)).getText().toString());
        assertEquals(1, DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY"));
    }
}
