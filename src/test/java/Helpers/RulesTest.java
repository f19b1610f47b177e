/*
 * Robolectric tests of the parsing and text helpers. Instagram and InstagramProfile are fed pages
 * built from small JSON templates, HashTagHelper is run on a TextView, and App's path helpers are
 * checked against external storage. Page wraps JSON in the script markers the parsers look for,
 * Post builds a post page around given media fields, and the Before method fixes the image and
 * video folders so that expected local paths stay short.
 */
package Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static String Page(String Json) {
        // The JSON sits between "window._sharedData = " and ";</script>", the markers that the
        // page in PageWithoutMarkersLeavesPostUnset lacks.
        return "null<html><script type=\"text/javascript\">window._sharedData = " + Json
                + ";</script><script type=\"text/javascript\">window.__initialDataLoaded(window._sharedData);</script></html>";
    }

    /**
     * The tallest resource, 1350 high, is second in the list and carries a query string, so the
     * tests can tell a choice by height from a choice by position and can see the query dropped
     * from the local name.
     */
    static final String Sizes = """
            [{"src":"https://x/a/s.jpg","config_width":640,"config_height":800},
             {"src":"https://x/b/l.jpg?q=1","config_width":1080,"config_height":1350},
             {"src":"https://x/c/m.jpg","config_width":750,"config_height":937}]""";

    static String Post(String Media) {
        // The %s slot takes the media fields inside shortcode_media; the owner id is a JSON string
        // that the tests expect back as the int 42.
        return Page("""
                {"entry_data":{"PostPage":[{"graphql":{"shortcode_media":{%s,
                 "edge_media_to_caption":{"edges":[{"node":{"text":"Hi #a"}}]},
                 "owner":{"id":"42","username":"u","full_name":"U U","profile_pic_url":"https://x/p.jpg","is_verified":true}}}}]}}"""
                .formatted(Media));
    }

    @Before
    public void Paths() {
        // These are static fields, reset before each test, so expected paths read /i/<name> and
        // /v/<name>.
        App.ImagePath = "/i";
        App.VideoPath = "/v";
    }

    @Test
    public void PostWithOneMediumTakesItsTallestResource() {
        Instagram Post = new Instagram(Post("\"is_video\":false,\"display_resources\":" + Sizes));
        assertEquals(1, Post.UploadedImage.size());
        App.MapImage Image = Post.UploadedImage.get(0);
        assertEquals("https://x/b/l.jpg?q=1", Image.ImgUrl);
        assertEquals(1350, Image.ImgHeight);
        // The local name is the last URL segment without its query: l.jpg?q=1 becomes /i/l.jpg.
        assertEquals("/i/l.jpg", Image.LocalPath);
        assertNull(Image.VidUrl);
        assertEquals("Hi #a", Post.Caption);
        assertEquals(42, Post.UserId);
        assertEquals("u", Post.OwnerName);
        assertTrue(Post.OwnerVerified);
        assertNull(Post.OwnerCity);
        // a post without a caption
        assertEquals("", new Instagram(Post("\"is_video\":false,\"display_resources\":" + Sizes).replace("{\"node\":{\"text\":\"Hi #a\"}}", "")).Caption);
    }

    @Test
    public void CarouselGivesEachChildWithVideosUnderVideoPath() {
        // %1$s reuses Sizes in the parent and in both children.
        Instagram Post = new Instagram(Post("""
                "is_video":false,"display_resources":%1$s,"location":{"name":"Porto"},
                "edge_sidecar_to_children":{"edges":[{"node":{"is_video":false,"display_resources":%1$s}},
                 {"node":{"is_video":true,"video_url":"https://x/v/clip.mp4?e=2","display_resources":%1$s}}]}""".formatted(Sizes)));
        // Only the two children are listed, not the parent's own resources.
        assertEquals(2, Post.UploadedImage.size());
        assertEquals("/i/l.jpg", Post.UploadedImage.get(0).LocalPath);
        assertNull(Post.UploadedImage.get(0).VidUrl);
        assertEquals("https://x/v/clip.mp4?e=2", Post.UploadedImage.get(1).VidUrl);
        // A video child is saved under VideoPath, named from its video URL without the query,
        // while its ImgUrl still holds the tallest image.
        assertEquals("/v/clip.mp4", Post.UploadedImage.get(1).LocalPath);
        assertEquals("https://x/b/l.jpg?q=1", Post.UploadedImage.get(1).ImgUrl);
        assertEquals("Porto", Post.OwnerCity);
    }

    @Test
    public void PageWithoutMarkersLeavesPostUnset() {
        Instagram Post = new Instagram("<html>window._sharedData = {}</html>");
        assertNull(Post.Caption);
        // UploadedImage stays null rather than becoming an empty list.
        assertNull(Post.UploadedImage);
        assertNull(new InstagramProfile("<html></html>", false).Biography);
    }

    /**
     * %s takes the has_next_page value; end_cursor is C2 either way.
     */
    static final String Timeline = """
            "edge_owner_to_timeline_media":{"count":30,"page_info":{"has_next_page":%s,"end_cursor":"C2"},
             "edges":[{"node":{"is_video":true,"shortcode":"S1","display_url":"https://x/1.jpg"}},
                      {"node":{"is_video":false,"shortcode":"S2","display_url":"https://x/2.jpg"}}]}""";

    @Test
    public void ProfilePageAndNextPagesGiveCountsPhotosAndCursor() {
        InstagramProfile Profile = new InstagramProfile(Page("""
                {"entry_data":{"ProfilePage":[{"graphql":{"user":{"biography":"Bio","profile_pic_url_hd":"https://x/hd.jpg",
                 "edge_followed_by":{"count":1520},"edge_follow":{"count":7},%s}}}]}}""".formatted(Timeline.formatted("true"))), false);
        assertEquals("Bio", Profile.Biography);
        // Counts arrive as JSON numbers and are kept as strings.
        assertEquals("1520", Profile.FollowerCount);
        assertEquals("7", Profile.FollowCount);
        assertEquals("30", Profile.TotalPost);
        assertEquals("https://x/hd.jpg", Profile.ProfilePhotoHd);
        assertTrue(Profile.IsNextPageHash);
        assertEquals("C2", Profile.NextPageHash);
        assertEquals(2, Profile.LandingPageImages.size());
        assertTrue(Profile.LandingPageImages.get(0).IsVideo);
        // The link is built from the shortcode, with no trailing slash.
        assertEquals("https://www.instagram.com/p/S2", Profile.LandingPageImages.get(1).InstagramAppUrl);

        InstagramProfile Next = new InstagramProfile("{\"data\":{\"user\":{" + Timeline.formatted("true") + "}}}", true);
        assertEquals("C2", Next.NextPageHash);
        assertEquals("https://x/1.jpg", Next.LandingPageImages.get(0).ImgUrl);
        InstagramProfile Last = new InstagramProfile("{\"data\":{\"user\":{" + Timeline.formatted("false") + "}}}", true);
        assertFalse(Last.IsNextPageHash);
        // has_next_page false leaves NextPageHash null even though end_cursor is present.
        assertNull(Last.NextPageHash);
        assertEquals(2, Last.LandingPageImages.size());
    }

    static TextView Caption(String Text, HashTagHelper Helper) {
        TextView View = new TextView(RuntimeEnvironment.getApplication());
        View.setText(Text);
        Helper.Handle(View);
        return View;
    }

    @Test
    public void HashTagsAndNamesAreColouredAndListed() {
        // In "a #b c@d_e #b! #", the "!" ends the second #b, the lone # gets no span, and with no
        // extra characters "_" ends the name, so every span must cover #b or @d.
        TextView View = Caption("a #b c@d_e #b! #", HashTagHelper.Creator.Create(1, null));
        Spanned Text = (Spanned) View.getText();
        for (CharacterStyle Span : Text.getSpans(0, Text.length(), CharacterStyle.class)) {
            assertTrue(Span instanceof ForegroundColorSpan);
            assertTrue(List.of("#b", "@d").contains(Text.subSequence(Text.getSpanStart(Span), Text.getSpanEnd(Span)).toString()));
        }
        // With '_' passed as an extra character the name runs on to d_e; the repeated #b is listed
        // once, in first-seen order, and the true flag keeps the # and @ signs.
        HashTagHelper Helper = HashTagHelper.Creator.Create(1, Tag -> { }, '_');
        Caption("a #b c@d_e #b! #", Helper);
        assertEquals(List.of("b", "d_e"), Helper.GetAllHashTags());
        assertEquals(List.of("#b", "@d_e"), Helper.GetAllHashTags(true));
    }

    @Test
    public void OtherFilesGoInADatedFolder() {
        // Only the root folder is made here; the isDirectory check below expects the dated
        // subfolder to come from DownloadOtherFilesPath.
        new File(Environment.getExternalStorageDirectory(), "Instant Download").mkdirs();
        String Path = App.DownloadOtherFilesPath("a.jpg");
        // In this pattern '' is a literal apostrophe, so day, month and year are joined by single
        // quotes.
        String Day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd''MM''yyyy"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Instant Download/Other/" + Day + "/a.jpg").getPath(), Path);
        assertTrue(new File(Path).getParentFile().isDirectory());
        assertEquals("/x/Instant Download/Video", App.CombinePath("/x", "Instant Download/Video"));
    }
}
