/*
 * Opens the profile of a downloaded post's owner and checks the header, grid paging, a grid
 * photo's gallery downloading before it shares, and press-and-hold preview. Profile builds the
 * profile activity by hand from the intent MainActivity started. Only create runs before a
 * listener is attached to the grid; the rest of the lifecycle follows, so every cell's attachment
 * is seen.
 */
package com.ixberix.insta_download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helpers.App;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static Host Profile() {
        Host Phone = Host.Fetch(DownloadTest.Pier);
        // Clicked without Settle, so Host does not consume the started intent; the test takes it
        // from the shadow itself below.
        Phone.Top().findViewById(R.id.PostIdIcon).performClick();
        // Only create runs here, so the grid exists but no cell is attached yet.
        ActivityController<InstagramProfile> Screen = Robolectric.buildActivity(InstagramProfile.class,
                shadowOf(Phone.Top()).getNextStartedActivity()).create();
        RecyclerView Grid = Screen.get().findViewById(R.id.rvUserProfile);
        // once revealed, the grid's photos are bound from nothing and grow in
        List<Float> Bound = new ArrayList<>();
        // Records each cell's horizontal scale at the moment it attaches.
        Grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            public void onChildViewAttachedToWindow(View Child) {
                Bound.add(Child.getScaleX());
            }

            public void onChildViewDetachedFromWindow(View Child) {
            }
        });
        // The remaining lifecycle steps complete the launch; the activity is then added to Screens
        // so Top and Until see it.
        Phone.Screens.add(Screen.start().postCreate(null).resume().visible().get());
        // Waits until the grid is revealed and has at least one cell.
        Phone.Until(() -> Grid.getVisibility() == View.VISIBLE && Grid.getChildCount() > 0);
        // The first cell attaches at scale 0, before it grows in.
        assertEquals(0f, Bound.get(0), 0);
        return Phone;
    }

    @Test
    public void ProfileRevealsOwnerAndLoadsNextPageOfPhotos() {
        Host Phone = Profile();
        assertTrue(Phone.Top() instanceof InstagramProfile);
        assertEquals("Harbour Lights", Phone.Text(R.id.FullUserName));
        assertEquals("@harbour.lights", Phone.Text(R.id.UserHandleName));
        assertEquals("Boats, docks and evening light. #harbour", Phone.Text(R.id.UserHandleBio));
        assertEquals("1520", Phone.Text(R.id.TotalFollowers));
        assertEquals("87", Phone.Text(R.id.TotalFollow));
        assertEquals("14", Phone.Text(R.id.TotalPosts));
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.IsUserVerify).getVisibility());
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.vUserProfileRoot).getVisibility());
        // The profile shows four tabs.
        assertEquals(4, ((TabLayout) Phone.Top().findViewById(R.id.tlUserProfileTabs)).getTabCount());
        RecyclerView Grid = Phone.Top().findViewById(R.id.rvUserProfile);
        // scrolled near the end of the first page, the next page is loaded, and is the last
        assertEquals(12, Grid.getAdapter().getItemCount());
        // Scrolling twice the grid's height reaches the end of the first page, which starts
        // loading the next.
        Grid.scrollBy(0, 2 * Grid.getHeight());
        // The second page adds two posts, 12 + 2 = 14, matching the TotalPosts shown.
        Phone.Until(() -> Grid.getAdapter().getItemCount() == 14);
        assertEquals(14, App.VParam.OtherPost.size());
        // The last post is Pier; HashNext false marks that no further page exists.
        assertEquals("https://www.instagram.com/p/Bq01Pier", App.VParam.OtherPost.get(13).InstagramAppUrl);
        assertFalse(App.VParam.HashNext);
        assertTrue(((ImageView) Grid.getChildAt(0).findViewById(R.id.Photo)).getDrawable() != null);
        // By now the first cell has grown to full scale.
        assertEquals(1f, Grid.getChildAt(0).getScaleX(), 0);
    }

    @Test
    public void GridPhotoOpensGalleryThatDownloadsBeforeSharing() throws Exception {
        Host Phone = Profile();
        RecyclerView Grid = Phone.Top().findViewById(R.id.rvUserProfile);
        // a tap while the grid is refilled, as with a next page, opens nothing
        Grid.getAdapter().notifyDataSetChanged();
        Grid.getChildAt(0).performClick();
        Phone.Settle();
        assertTrue(Phone.Top() instanceof InstagramProfile);
        // After settling, the cell at position 1 opens a one-item gallery.
        Grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Phone.Settle();
        assertTrue(Phone.Top() instanceof GalleryView);
        assertEquals("1/1", Phone.Text(R.id.ImageViewPagerConter));
        File Saved = new File(App.ImagePath, "Bq13View_1.png");
        // The photo is not saved before sharing.
        assertFalse(Saved.exists());
        shadowOf(Phone.Top()).clickMenuItem(R.id.item_share);
        // Share downloads first, showing DownloadProgress until done; waits until it is hidden.
        Phone.Until(() -> Phone.Top().findViewById(R.id.DownloadProgress).getVisibility() == View.GONE);
        assertArrayEquals(DownloadTest.Bytes(new File(DownloadTest.Data, "13_Bq13View/1.png")), DownloadTest.Bytes(Saved));
        Intent Share = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, Share.getAction());
        assertTrue(Share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Image/Bq13View_1.png"));
    }

    @Test
    public void LongPressPreviewsPhotoUntilRelease() {
        Host Phone = Profile();
        RecyclerView Grid = Phone.Top().findViewById(R.id.rvUserProfile);
        View Cell = Grid.findViewHolderForAdapterPosition(0).itemView;
        // A long press shows a preview dialog with the photo.
        Cell.performLongClick();
        Phone.Settle();
        Dialog Preview = ShadowDialog.getLatestDialog();
        assertTrue(Preview.isShowing());
        assertTrue(((ImageView) Preview.findViewById(R.id.PreviewerImage)).getDrawable() != null);
        long Now = SystemClock.uptimeMillis();
        // An ACTION_UP sent to the cell's photo closes the preview straight away, without
        // settling.
        Cell.findViewById(R.id.Photo).dispatchTouchEvent(MotionEvent.obtain(Now, Now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(Preview.isShowing());
    }
}
