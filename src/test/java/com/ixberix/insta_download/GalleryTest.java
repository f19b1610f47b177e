/*
 * Drives the gallery opened from the downloaded three-item Set post through Host. It checks the
 * page counter, the intent each menu action sends out of the app, and the repost target with and
 * without Instagram installed. It also covers video playback from the last page and sharing a
 * remote image that arrives whole or cut off. Last reads the newest intent that left the app.
 */
package com.ixberix.insta_download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helpers.App;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Settles first, so intents started by pending work are recorded in Outside before the newest
     * one is read; throws an index error if nothing has left the app yet.
     */
    static Intent Last(Host Phone) {
        Phone.Settle();
        return Phone.Outside.get(Phone.Outside.size() - 1);
    }

    @Test
    public void GalleryPagesSharesOpensRepostsAndPlays() throws Exception {
        Host Phone = Host.Fetch(DownloadTest.Set);
        Phone.Click(R.id.VideoThumbnail);
        GalleryView Gallery = (GalleryView) Phone.Top();
        // The counter reads current page over page count, here the first of three.
        assertEquals("1/3", Phone.Text(R.id.ImageViewPagerConter));
        shadowOf(Gallery).clickMenuItem(R.id.item_share);
        // The shared stream is the first item's saved copy in the Image folder, named by post code
        // and 1-based item number.
        assertTrue(Last(Phone).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Image/Bq03Set_1.png"));
        shadowOf(Gallery).clickMenuItem(R.id.item_open_in);
        assertEquals(DownloadTest.Set, Last(Phone).getDataString());
        shadowOf(Gallery).clickMenuItem(R.id.item_repost);
        // While the package manager knows no Instagram package, the repost intent names no
        // package.
        assertNull(Last(Phone).getPackage());

        // Installs the package and registers a launcher activity for it, so a launcher query for
        // Instagram resolves and the next repost targets that package.
        PackageInfo Instagram = new PackageInfo();
        Instagram.packageName = "com.instagram.android";
        shadowOf(Gallery.getPackageManager()).installPackage(Instagram);
        Intent Launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        ResolveInfo Launcher = new ResolveInfo();
        Launcher.activityInfo = new ActivityInfo();
        Launcher.activityInfo.packageName = Instagram.packageName;
        Launcher.activityInfo.name = "Main";
        shadowOf(Gallery.getPackageManager()).addResolveInfoForIntent(Launch, Launcher);
        shadowOf(Gallery).clickMenuItem(R.id.item_repost);
        assertEquals("com.instagram.android", Last(Phone).getPackage());

        ViewPager Pager = Gallery.findViewById(R.id.ImageViewPager);
        // Jumps straight to the third page without a smooth scroll; the counter is read only after
        // settling.
        Pager.setCurrentItem(2, false);
        Phone.Settle();
        assertEquals("3/3", Phone.Text(R.id.ImageViewPagerConter));
        // Takes the pager's last child as the page now shown, the third.
        View Page = Pager.getChildAt(Pager.getChildCount() - 1);
        Page.findViewById(R.id.VideoPreviewPlayButton).performClick();
        Intent Play = Last(Phone);
        assertEquals("video/mp4", Play.getType());
        assertTrue(Play.getDataString().endsWith("/Video/Bq03Set_3.mp4"));
        // The video is handed over as a content URI with an mp4 type, not as a file path.
        assertEquals("content", Play.getData().getScheme());

        // a page fetched to share: whole when no length is given, and not shared when it breaks off
        byte[] Png = DownloadTest.Bytes(new File(DownloadTest.Data, "03_Bq03Set/1.png"));
        // Points the third item at a local server that sends the PNG with no length header, so the
        // body ends when the connection closes.
        App.ItemImage.get(2).ImgUrl = Host.Serve("Whole.png", Png, false);
        shadowOf(Gallery).clickMenuItem(R.id.item_share);
        // The fetched copy is saved under App.VideoPath with the link's last segment as its name,
        // and its bytes match the source.
        assertTrue(Last(Phone).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Video/Whole.png"));
        assertArrayEquals(Png, DownloadTest.Bytes(new File(App.VideoPath, "Whole.png")));
        // Remembers how many intents have left, so a share that fails shows up as no new intent.
        int Shared = Phone.Outside.size();
        // This server sends a chunk header for the full length but only half the bytes, then
        // closes, so the download breaks off.
        App.ItemImage.get(2).ImgUrl = Host.Serve("Cut.png", Png, true);
        shadowOf(Gallery).clickMenuItem(R.id.item_share);
        Phone.Settle();
        assertEquals(Shared, Phone.Outside.size());
        // No partial file is left behind.
        assertFalse(new File(App.VideoPath, "Cut.png").exists());

        // The home item finishes the gallery.
        shadowOf(Gallery).clickMenuItem(android.R.id.home);
        assertTrue(Gallery.isFinishing());
    }
}
