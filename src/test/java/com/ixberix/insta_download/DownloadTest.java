/*
 * End-to-end Robolectric tests of the download screen, driven through the Host helper, from which
 * the tests read toasts, started intents (Outside) and the top screen. Each saved file is compared
 * byte for byte with recorded media in the folder named by the instagram.data system property, and
 * each finished download is checked in the HISTORY table of App.SqDb. Three posts cover one image,
 * one video and a set of several media. The remaining tests cover refused links, paste, shared
 * text, cancel and restart, links already in the history, and the post's action buttons.
 */
package com.ixberix.insta_download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Helpers.App;
import Helpers.ClickableForegroundColorSpan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * As the tests below expect, Pier is a single image, Wave a single video and Set three media.
     */
    static final String Pier = "https://www.instagram.com/p/Bq01Pier/";
    static final String Wave = "https://www.instagram.com/p/Bq02Wave/";
    static final String Set = "https://www.instagram.com/p/Bq03Set/";
    /**
     * Each post has a numbered subfolder, e.g. 01_Bq01Pier, that holds its media as 1.png, 2.png,
     * 3.mp4 in post order.
     */
    static final File Data = new File(System.getProperty("instagram.data"), "harbour.lights");

    /**
     * Reads the whole file, so assertArrayEquals checks exact content and length.
     */
    static byte[] Bytes(File File) throws Exception {
        return Files.readAllBytes(File.toPath());
    }

    static Cursor Row(String Link) {
        // The query takes the link as a parameter; moveToFirst fails the test when the link has no
        // history row.
        Cursor Row = App.SqDb.rawQuery("SELECT * FROM HISTORY WHERE Url = ?", new String[]{Link});
        assertTrue(Row.moveToFirst());
        return Row;
    }

    /** The coloured, clickable words of the shown caption. */
    static java.util.Map<String, ClickableForegroundColorSpan> Tags(Host Phone) {
        Spanned Title = (Spanned) ((TextView) Phone.Top().findViewById(R.id.VideoTitle)).getText();
        // Keyed by the covered text, so a tag that appears twice keeps only its last span.
        java.util.Map<String, ClickableForegroundColorSpan> Tags = new java.util.HashMap<>();
        for (ClickableForegroundColorSpan Span : Title.getSpans(0, Title.length(), ClickableForegroundColorSpan.class)) {
            Tags.put(Title.subSequence(Title.getSpanStart(Span), Title.getSpanEnd(Span)).toString(), Span);
        }
        return Tags;
    }

    @Test
    public void CheckShowsPostDownloadsItAndWritesHistory() throws Exception {
        Host Phone = Host.Fetch(Pier);
        assertEquals("File Saved.", Phone.Toast());
        assertEquals("harbour.lights", Phone.Text(R.id.PostId));
        assertEquals("Lisbon", Phone.Text(R.id.PostCity));
        assertEquals("Morning at the pier #harbour #sunrise with @tide.keeper", Phone.Text(R.id.VideoTitle));
        // "@tide.keeper" yields only "@tide", since the dot ends a name.
        assertEquals(java.util.Set.of("#harbour", "#sunrise", "@tide"), java.util.Set.copyOf(Tags(Phone).keySet()));
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.PostVerify).getVisibility());
        assertEquals(View.GONE, Phone.Top().findViewById(R.id.MultiplePhotos).getVisibility());
        assertEquals(View.GONE, Phone.Top().findViewById(R.id.VideoPreviewPlayButton).getVisibility());
        assertNotNull(((ImageView) Phone.Top().findViewById(R.id.VideoThumbnail)).getDrawable());
        assertNotNull(((ImageView) Phone.Top().findViewById(R.id.PostIdIcon)).getDrawable());
        // job 8: the largest size lands under Image, with the progress at its end and Share shown
        File Saved = new File(App.ImagePath, "Bq01Pier_1.png");
        assertArrayEquals(Bytes(new File(Data, "01_Bq01Pier/1.png")), Bytes(Saved));
        assertEquals("100%", Phone.Text(R.id.ProgressPercentageText));
        assertEquals(100, ((ProgressBar) Phone.Top().findViewById(R.id.ProgressBarCycleItem)).getProgress());
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.ShareIcon).getVisibility());
        Cursor Row = Row(Pier);
        // VideoLocalPath holds the saved path for images too; IsVideo tells the two apart.
        assertEquals(Saved.getPath(), Row.getString(Row.getColumnIndex("VideoLocalPath")));
        assertEquals(0, Row.getInt(Row.getColumnIndex("IsVideo")));
    }

    @Test
    public void VideoPostShowsPlayAndIsStoredAsVideo() throws Exception {
        Host Phone = Host.Fetch(Wave);
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.VideoPreviewPlayButton).getVisibility());
        // A post without a location hides the city row.
        assertEquals(View.GONE, Phone.Top().findViewById(R.id.PostCity).getVisibility());
        assertArrayEquals(Bytes(new File(Data, "02_Bq02Wave/1.mp4")), Bytes(new File(App.VideoPath, "Bq02Wave_1.mp4")));
        Cursor Row = Row(Wave);
        assertEquals(1, Row.getInt(Row.getColumnIndex("IsVideo")));
        // job 12: play opens a chooser for the video
        Phone.Click(R.id.VideoPreviewPlayButton);
        // Outside grows with each started intent, so its last entry is the one just sent.
        Intent Chooser = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, Chooser.getAction());
        Intent Play = Chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", Play.getType());
        assertEquals("content", Play.getData().getScheme());
        // The content URI plus a read grant lets the chosen player open the file without file
        // access of its own.
        assertTrue((Play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void SeveralMediaAreAllDownloadedAndSharedTogether() throws Exception {
        Host Phone = Host.Fetch(Set);
        assertEquals(View.VISIBLE, Phone.Top().findViewById(R.id.MultiplePhotos).getVisibility());
        String[] Names = {"Bq03Set_1.png", "Bq03Set_2.png", "Bq03Set_3.mp4"};
        String[] Sources = {"1.png", "2.png", "3.mp4"};
        for (int i = 0; i < 3; i++) {
            // Only the third medium is a video, so it alone is saved under VideoPath.
            File Saved = new File(i == 2 ? App.VideoPath : App.ImagePath, Names[i]);
            assertArrayEquals(Bytes(new File(Data, "03_Bq03Set/" + Sources[i])), Bytes(Saved));
        }
        Cursor Row = Row(Set);
        assertEquals(1, Row.getInt(Row.getColumnIndex("IsMultiple")));
        // All saved paths share one column, joined by "|" in post order.
        assertEquals(new File(App.ImagePath, Names[0]) + "|" + new File(App.ImagePath, Names[1]) + "|" + new File(App.VideoPath, Names[2]),
                Row.getString(Row.getColumnIndex("VideoLocalPath")));
        Phone.Click(R.id.ShareIcon);
        Intent Share = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, Share.getAction());
        assertEquals(3, Share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // a file that breaks off ends the download again as cancelled, and keeps no part
        App.VParam.UploadedImage.get(1).ImgUrl = Host.Serve("Bq03Set_2.png", Bytes(new File(Data, "03_Bq03Set/2.png")), true);
        Phone.ClickUntilToast(R.id.DownloadIcon);
        assertEquals("Downloading Cancelled.", Phone.Toast());
        assertFalse(new File(App.ImagePath, Names[1]).exists());
    }

    @Test
    public void LinksThatReadNoPostAreRefused() {
        Host.StandIn();
        Host Phone = new Host();
        Phone.Allow(true);
        // Check is tapped with the link field still empty.
        Phone.Click(R.id.CheckUrl);
        assertEquals("Not A Valid URL.", Phone.Toast());
        Phone.Check("https://www.instagram.com/p/NoSuchPost/");
        assertEquals("Failed To Download URL.", Phone.Toast());
        // The same post path on another host is refused too.
        Phone.Check("https://example.org/p/Bq01Pier/");
        assertEquals("Failed To Download URL.", Phone.Toast());
        // None of the refused links leaves a history row.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(App.SqDb, "HISTORY"));
        // after a download too, the saved file of the shown post does not count for another link
        Phone.Check(Pier);
        Phone.Check("https://www.instagram.com/p/NoSuchPost/");
        assertEquals("Failed To Download URL.", Phone.Toast());
        // The screen stays on the Download tab, position 0.
        assertEquals(0, ((TabLayout) Phone.Top().findViewById(R.id.LayoutTabs)).getSelectedTabPosition());
    }

    @Test
    public void PasteFillsTheLinkFromTheClipboard() {
        Host Phone = new Host();
        Phone.Allow(true);
        ClipboardManager Clipboard = (ClipboardManager) Phone.Top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link follows other words, and only the link is expected in the field.
        Clipboard.setPrimaryClip(ClipData.newPlainText("link", "look at " + Pier));
        Phone.Click(R.id.PasteUrl);
        assertEquals(Pier, Phone.Text(R.id.LinkEditText));
        // Pasting fills the field without starting a check.
        assertEquals(View.GONE, Phone.Top().findViewById(R.id.DownloadCordinator).getVisibility());
        Clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/media/7")));
        Phone.Click(R.id.PasteUrl);
        // A clip with a URI and no text leaves the field as it was.
        assertEquals(Pier, Phone.Text(R.id.LinkEditText));
    }

    @Test
    public void SharedLinkIsFetchedAtStart() {
        Host.StandIn();
        // A plain-text share at launch is fetched and downloaded without a tap.
        Host Phone = new Host(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Set));
        Phone.Allow(true);
        Phone.Until(() -> Phone.Toasts.contains("File Saved."));
        assertEquals(Set, Phone.Text(R.id.LinkEditText));
        assertEquals("Three from the docks #docks @harbour.lights", Phone.Text(R.id.VideoTitle));
    }

    @Test
    public void DownloadButtonCancelsAndRestarts() throws Exception {
        // a first download runs the screen's animations once, so the second is followed closely
        Host Phone = Host.Fetch(Pier);
        // the Download button is tapped as soon as the percentage shows the download running
        TextView Percent = Phone.Top().findViewById(R.id.ProgressPercentageText);
        Percent.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable Text) {
                // Matches 1% to 99% with a non-zero first digit, so the click comes after the
                // download starts and before it ends; the watcher is removed first so it clicks
                // only once.
                if (Text.toString().matches("[1-9][0-9]?%")) {
                    Percent.removeTextChangedListener(this);
                    Phone.Top().findViewById(R.id.DownloadIcon).performClick();
                }
            }
        });
        Phone.Check(Wave);
        assertEquals("Downloading Cancelled.", Phone.Toast());
        File Saved = new File(App.VideoPath, "Bq02Wave_1.mp4");
        assertFalse(Saved.exists());
        // After a cancel the percentage reads 00%.
        assertEquals("00%", Phone.Text(R.id.ProgressPercentageText));
        Phone.Click(R.id.DownloadIcon);
        Phone.Until(() -> Phone.Toasts.contains("File Saved."));
        assertArrayEquals(Bytes(new File(Data, "02_Bq02Wave/1.mp4")), Bytes(Saved));
        // a server that gives no length sends the whole file; one that breaks off leaves none
        App.VParam.FullUrl = Host.Serve("Bq02Wave_1.mp4", Bytes(new File(Data, "02_Bq02Wave/1.mp4")), false);
        // Deleting the file makes the next byte check read only what this run wrote.
        Saved.delete();
        Phone.ClickUntilToast(R.id.DownloadIcon);
        assertEquals("File Saved.", Phone.Toast());
        assertArrayEquals(Bytes(new File(Data, "02_Bq02Wave/1.mp4")), Bytes(Saved));
        App.VParam.FullUrl = Host.Serve("Bq02Wave_1.mp4", Bytes(new File(Data, "02_Bq02Wave/1.mp4")), true);
        Phone.ClickUntilToast(R.id.DownloadIcon);
        assertEquals("Downloading Cancelled.", Phone.Toast());
        assertFalse(Saved.exists());
    }

    @Test
    public void LinkAlreadyInHistoryOpensHistoryTab() {
        Host Phone = Host.Fetch(Pier);
        // This is the second check of the same link, and tab 1 is History in MainActivity's page
        // order.
        Phone.Check(Pier);
        assertEquals("Already Downloaded.", Phone.Toast());
        assertEquals(1, ((TabLayout) Phone.Top().findViewById(R.id.LayoutTabs)).getSelectedTabPosition());
    }

    @Test
    public void PostActionsShareCopyOpenGalleryAndProfile() {
        Host Phone = Host.Fetch(Pier);
        Phone.Click(R.id.ShareIcon);
        Intent Share = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, Share.getAction());
        // The file is shared as a content URI under the Helpers.FilesProvider authority, not as a
        // file path.
        assertEquals("content://Helpers.FilesProvider/InstantDownload/Image/Bq01Pier_1.png", Share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        Phone.Click(R.id.CopyLink);
        ClipboardManager Clipboard = (ClipboardManager) Phone.Top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Pier, Clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Phone.Click(R.id.VideoThumbnail);
        // Removing the gallery from Screens brings the post screen back to the top for the next
        // click.
        assertTrue(Phone.Top() instanceof GalleryView);
        Phone.Screens.remove(Phone.Top());
        Phone.Click(R.id.PostId);
        assertTrue(Phone.Top() instanceof InstagramProfile);
    }

    @Test
    public void TappingTagOrNameOpensItOnInstagram() {
        Host Phone = Host.Fetch(Pier);
        TextView Title = Phone.Top().findViewById(R.id.VideoTitle);
        Tags(Phone).get("#harbour").onClick(Title);
        // Settle lets the click's intent reach Outside before it is read.
        Phone.Settle();
        // A hashtag opens under explore/tags with a trailing slash, while a name below opens its
        // profile path without one.
        assertEquals(Uri.parse("https://www.instagram.com/explore/tags/harbour/"), Phone.Outside.get(Phone.Outside.size() - 1).getData());
        Tags(Phone).get("@tide").onClick(Title);
        Phone.Settle();
        Intent Opened = Phone.Outside.get(Phone.Outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, Opened.getAction());
        assertEquals(Uri.parse("https://www.instagram.com/tide"), Opened.getData());
    }
}
