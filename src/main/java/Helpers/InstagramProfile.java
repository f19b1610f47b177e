/*
 * Reads a profile's biography, counts, HD photo and one page of post thumbnails, plus the cursor
 * for the next page. The constructor runs ProcessHtml in one of two modes. With FetchMore false,
 * the input is profile HTML: the embedded shared-data JSON is cut out and read through
 * entry_data.ProfilePage. With FetchMore true, the input is already JSON and is read through
 * data.user. Both modes fill LandingPageImages and the cursor fields, and only the HTML mode sets
 * the profile text fields.
 */
package Helpers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstagramProfile
{
    /**
     * Created empty once html is non-null. It stays null only for null input and stays empty when
     * parsing fails.
     */
    public List<App.OtherImages> LandingPageImages;
    public String NextPageHash;
    /**
     * Set to true only when the response reports a next page. A new instance starts with false and
     * a null NextPageHash.
     */
    public boolean IsNextPageHash;
    public String Biography;
    /**
     * Counts are stored as the decimal text of their long values; for example, 1520 becomes
     * "1520".
     */
    public String FollowerCount;
    public String FollowCount;
    public String TotalPost;
    public String ProfilePhotoHd;

    public InstagramProfile(String html, boolean FetchMore)
    {
        ProcessHtml(html, FetchMore);
    }

    void ProcessHtml(String html, boolean FetchMore)
    {
        if (html == null) return;
        LandingPageImages = new ArrayList<>();

        // start marker, end marker and trailing text to strip, separated by ':'
        String[] firstSplit = "<script type=\"text/javascript\">window._sharedData = :<script type=\"text/javascript\">window.__initialDataLoaded(window._sharedData);</script>:;</script>".split("\\:");
        String orig = firstSplit[0];
        String last = firstSplit[1];
        String remove = firstSplit[2];
        int delFirst = html.indexOf(orig) + orig.length();
        int delLast = html.indexOf(last);
        // In JSON mode the marker positions are not used, so missing markers abort only the HTML
        // mode.
        if ((delLast == -1 || delLast <= delFirst) && !FetchMore) return;

        // FetchMore input is the JSON body itself.
        String json = FetchMore ? html : html.substring(delFirst, delLast).replace(remove, "");

        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            InstaQuickType iqt = om.readValue(json, InstaQuickType.class);

            if (!FetchMore)
            {
                InstaQuickType.ProfilePage[] ProfilePage = iqt.EntryData.ProfilePage;
                // When there are several ProfilePage entries, each one overwrites the text fields,
                // while thumbnails from all of them are appended.
                for (InstaQuickType.ProfilePage page : ProfilePage)
                {
                    Biography = page.Graphql.User.Biography;
                    FollowerCount = String.valueOf(page.Graphql.User.EdgeFollowedBy.Count);
                    FollowCount = String.valueOf(page.Graphql.User.EdgeFollow.Count);
                    ProfilePhotoHd = page.Graphql.User.ProfilePicUrlHd;
                    TotalPost = String.valueOf(page.Graphql.User.EdgeOwnerToTimelineMedia.Count);
                    if (page.Graphql.User.EdgeOwnerToTimelineMedia.PageInfo.HasNextPage)
                    {
                        NextPageHash = page.Graphql.User.EdgeOwnerToTimelineMedia.PageInfo.EndCursor;
                        IsNextPageHash = true;
                    }


                    for (InstaQuickType.EdgeOwnerToTimelineMediaEdge node :
                            page.Graphql.User.EdgeOwnerToTimelineMedia.Edges)
                    {
                        String url = node.Node.DisplayUrl;
                        App.OtherImages oi = new App.OtherImages();
                        oi.ImgUrl = url;
                        oi.IsVideo = node.Node.IsVideo;
                        // Each thumbnail links to its post page, built from the post's shortcode.
                        oi.InstagramAppUrl = "https://www.instagram.com/p/" + node.Node.ShortCode;
                        LandingPageImages.add(oi);
                    }
                }
            } else
            {
                // The paged shape carries only the user's timeline media, so the profile text
                // fields stay null in this mode.
                InstaQuickType.User dataUsr = iqt.Data.User;
                if (dataUsr.EdgeOwnerToTimelineMedia.PageInfo.HasNextPage)
                {
                    NextPageHash = dataUsr.EdgeOwnerToTimelineMedia.PageInfo.EndCursor;
                    IsNextPageHash = true;
                }
                InstaQuickType.EdgeOwnerToTimelineMediaEdge[] Edges = iqt.Data.User.EdgeOwnerToTimelineMedia.Edges;
                for (InstaQuickType.EdgeOwnerToTimelineMediaEdge node : Edges)
                {
                    String url = node.Node.DisplayUrl;
                    App.OtherImages oi = new App.OtherImages();
                    oi.ImgUrl = url;
                    oi.IsVideo = node.Node.IsVideo;
                    oi.InstagramAppUrl = "https://www.instagram.com/p/" + node.Node.ShortCode;
                    LandingPageImages.add(oi);
                }

            }


        } catch (IOException e)
        {
            // Only readValue throws IOException here, so a parse failure is printed and
            // LandingPageImages stays empty.
            e.printStackTrace();
        }

    }
}
