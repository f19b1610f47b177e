/*
 * Extracts one post's media, caption and owner from the HTML of a post page. The constructor runs
 * ProcessHtml, which cuts the JSON assigned in the page's shared-data script out of the HTML and
 * maps it onto QuickType. For each PostPage it keeps the tallest rendition of every carousel
 * child, or of the post's own media when no carousel can be read. Each kept item gets a local file
 * path from GetFileName under the video or image folder. Results are left in public fields, which
 * stay at their defaults when the HTML is null or the markers are missing.
 */
package Helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Instagram
{
    public String Caption;
    public boolean OwnerVerified;
    public String OwnerPic;
    public String OwnerName;
    public String OwnerFullName;
    /**
     * Media kept for the last processed PostPage, with repeats removed: one entry per carousel
     * child, or one entry for a single-media post.
     */
    public List<App.MapImage> UploadedImage;
    public String OwnerCity;
    public long UserId;

    /**
     * All parsing happens here, with no separate load call, so each page needs a new instance.
     */
    public Instagram(String html)
    {
        ProcessHtml(html);
    }

    void ProcessHtml(String html)
    {

        if (html == null)
            return;

        // start marker, end marker and trailing text to strip, separated by ':'
        String[] firstSplit = "<script type=\"text/javascript\">window._sharedData = :<script type=\"text/javascript\">window.__initialDataLoaded(window._sharedData);</script>:;</script>".split("\\:");
        // The split yields exactly three pieces because none of the three markers contains a
        // colon.
        String orig = firstSplit[0];
        String last = firstSplit[1];
        String remove = firstSplit[2];
        // Points just past the start marker, so the substring begins at the first character of the
        // JSON.
        int delFirst = html.indexOf(orig) + orig.length();
        int delLast = html.indexOf(last);
        // Returns with every field still at its default when the end marker is absent or lies at
        // or before the start of the JSON.
        if (delLast == -1 || delLast <= delFirst) return;

        // The text between the markers ends with ";</script>" after the JSON object, and removing
        // it leaves only the object. For example, "{...};</script>" becomes "{...}".
        String json = html.substring(delFirst, delLast).replace(remove, "");
        ObjectMapper om = new ObjectMapper();
        // The page JSON carries many keys that QuickType does not model; without this setting
        // Jackson would throw on the first unknown key.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try
        {
            // Only the PostPage entries under entry_data are walked; the other top-level fields
            // are parsed but not read here.
            QuickType.PostPage[] PostPage = om.readValue(json, QuickType.class).EntryData.PostPage;

            for (QuickType.PostPage page : PostPage)
            {
                // set when this page has no readable carousel
                boolean useSingleMedia = false;

                // importedImages holds every rendition of the current item while the tallest is
                // chosen. allImages collects one chosen entry per item on this page.
                List<App.MapImage> importedImages = new ArrayList<>();
                List<App.MapImage> allImages = new ArrayList<>();
                try
                {
                    importedImages = new ArrayList<>();
                    // A single-media post has no edge_sidecar_to_children, so
                    // EdgeSidecarToChildren is null and dereferencing it throws. The catch below
                    // turns that into the single-media path.
                    for (QuickType.EdgeSidecarToChildrenEdge carousel : page.Graphql.ShortcodeMedia.EdgeSidecarToChildren.Edges)
                    {

                        // Video children keep the video URL and are stored under the video folder;
                        // image children in the else branch use the image URL and the image
                        // folder.
                        if (carousel.Node.IsVideo)
                        {

                            for (QuickType.DisplayResource res : carousel.Node.DisplayResources)
                            {
                                App.MapImage mi = new App.MapImage();
                                mi.ImgHeight = (int) res.ConfigHeight;
                                mi.ImgWidth = (int) res.ConfigWidth;
                                mi.ImgUrl = res.Src;
                                mi.VidUrl = carousel.Node.VideoUrl;
                                importedImages.add(mi);
                            }

                            // Keeps the rendition with the greatest height. Ties keep the earlier
                            // entry, and if every height is 0 index 0 is used. For heights 320,
                            // 640 and 640 the result is index 1.
                            int index = 0, maxHeight = 0, maxIndex = 0;
                            for (App.MapImage mi : importedImages)
                            {
                                if (mi.ImgHeight > maxHeight)
                                {
                                    maxHeight = mi.ImgHeight;
                                    maxIndex = index;
                                }
                                index++;
                            }

                            // An empty DisplayResources list makes get(0) throw, which also lands
                            // in the catch below.
                            App.MapImage imported = importedImages.get(maxIndex);
                            // Cleared so the next child's renditions are compared only with each
                            // other.
                            importedImages = new ArrayList<>();
                            App.MapImage mi = new App.MapImage();
                            mi.ImgHeight = imported.ImgHeight;
                            mi.ImgWidth = imported.ImgWidth;
                            mi.ImgUrl = imported.ImgUrl;
                            mi.VidUrl = imported.VidUrl;
                            // The local path is the last segment of the video URL under
                            // App.VideoPath.
                            mi.LocalPath = GetFileName(mi.VidUrl, true);
                            allImages.add(mi);


                        } else
                        {
                            for (QuickType.DisplayResource res : carousel.Node.DisplayResources)
                            {
                                App.MapImage mi = new App.MapImage();
                                mi.ImgHeight = (int) res.ConfigHeight;
                                mi.ImgWidth = (int) res.ConfigWidth;
                                mi.ImgUrl = res.Src;
                                mi.VidUrl = carousel.Node.VideoUrl;
                                importedImages.add(mi);
                            }

                            int index = 0, maxHeight = 0, maxIndex = 0;
                            for (App.MapImage mi : importedImages)
                            {
                                if (mi.ImgHeight > maxHeight)
                                {
                                    maxHeight = mi.ImgHeight;
                                    maxIndex = index;
                                }
                                index++;
                            }

                            App.MapImage imported = importedImages.get(maxIndex);
                            importedImages = new ArrayList<>();
                            App.MapImage mi = new App.MapImage();
                            mi.ImgHeight = imported.ImgHeight;
                            mi.ImgWidth = imported.ImgWidth;
                            mi.ImgUrl = imported.ImgUrl;
                            // No VidUrl is set here; LocalPath comes from the image URL under
                            // App.ImagePath.
                            mi.LocalPath = GetFileName(mi.ImgUrl, false);
                            allImages.add(mi);

                        }
                    }
                } catch (Exception e)
                {
                    // Any failure while walking the carousel, including a missing carousel,
                    // switches this page to the post's own media.
                    e.printStackTrace();
                    useSingleMedia = true;
                }

                if (useSingleMedia)
                {
                    // Applies the same tallest-rendition choice as above, but to the post's own
                    // DisplayResources and VideoUrl.
                    if (page.Graphql.ShortcodeMedia.IsVideo)
                    {
                        for (QuickType.DisplayResource res : page.Graphql.ShortcodeMedia.DisplayResources)
                        {
                            App.MapImage mi = new App.MapImage();
                            mi.ImgHeight = (int) res.ConfigHeight;
                            mi.ImgWidth = (int) res.ConfigWidth;
                            mi.ImgUrl = res.Src;
                            mi.VidUrl = page.Graphql.ShortcodeMedia.VideoUrl;
                            importedImages.add(mi);
                        }

                        int index = 0, maxHeight = 0, maxIndex = 0;
                        for (App.MapImage mi : importedImages)
                        {
                            if (mi.ImgHeight > maxHeight)
                            {
                                maxHeight = mi.ImgHeight;
                                maxIndex = index;
                            }
                            index++;
                        }

                        App.MapImage imported = importedImages.get(maxIndex);
                        importedImages = new ArrayList<>();
                        App.MapImage mi = new App.MapImage();
                        mi.ImgHeight = imported.ImgHeight;
                        mi.ImgWidth = imported.ImgWidth;
                        mi.ImgUrl = imported.ImgUrl;
                        mi.VidUrl = imported.VidUrl;
                        mi.LocalPath = GetFileName(mi.VidUrl, true);
                        allImages.add(mi);

                    } else
                    {
                        for (QuickType.DisplayResource res : page.Graphql.ShortcodeMedia.DisplayResources)
                        {
                            App.MapImage mi = new App.MapImage();
                            mi.ImgHeight = (int) res.ConfigHeight;
                            mi.ImgWidth = (int) res.ConfigWidth;
                            mi.ImgUrl = res.Src;
                            importedImages.add(mi);
                        }

                        int index = 0, maxHeight = 0, maxIndex = 0;
                        for (App.MapImage mi : importedImages)
                        {
                            if (mi.ImgHeight > maxHeight)
                            {
                                maxHeight = mi.ImgHeight;
                                maxIndex = index;
                            }
                            index++;
                        }

                        App.MapImage imported = importedImages.get(maxIndex);
                        importedImages = new ArrayList<>();
                        App.MapImage mi = new App.MapImage();
                        mi.ImgHeight = imported.ImgHeight;
                        mi.ImgWidth = imported.ImgWidth;
                        mi.ImgUrl = imported.ImgUrl;
                        mi.LocalPath = GetFileName(mi.ImgUrl, false);
                        allImages.add(mi);

                    }
                }


                // Removes repeats with MapImage.equals through List.contains and keeps the order
                // in which items were first seen.
                List<App.MapImage> unique = new ArrayList<>();
                for (App.MapImage i : allImages)
                {
                    if (!unique.contains(i)) unique.add(i);
                }

                // A post without a caption has no caption edge and gets "". With several pages,
                // each page overwrites these fields, so the last one wins.
                QuickType.EdgeMediaToCaptionEdge[] captions = page.Graphql.ShortcodeMedia.EdgeMediaToCaption.Edges;
                Caption = captions.length > 0 ? captions[0].Node.Text : "";
                OwnerVerified = page.Graphql.ShortcodeMedia.Owner.IsVerified;
                UserId = page.Graphql.ShortcodeMedia.Owner.Id;
                OwnerPic = page.Graphql.ShortcodeMedia.Owner.ProfilePicUrl;
                OwnerName = page.Graphql.ShortcodeMedia.Owner.Username;
                OwnerFullName = page.Graphql.ShortcodeMedia.Owner.FullName;
                UploadedImage = unique;
                QuickType.Location loc = page.Graphql.ShortcodeMedia.Location;

                // Location is optional; when a page has none, OwnerCity keeps its earlier value,
                // which is null unless an earlier page set it.
                if (loc != null) OwnerCity = loc.Name;
            }

        } catch (IOException e)
        {
            // Jackson parse and mapping errors are IOExceptions. They are printed, and the fields
            // keep whatever was set before the failure.
            e.printStackTrace();
        }

    }


    /**
     * Turns a media URL into a local file path. A null or empty URL gives "". Otherwise the last
     * path segment of the URL is combined with App.VideoPath or App.ImagePath, chosen by isVideo.
     * For a URL ending in /abc/photo.jpg?x=1 the segment is photo.jpg, because Uri leaves the
     * query out of the path.
     */
    private String GetFileName(String url, boolean isVideo)
    {
        if (!TextUtils.isEmpty(url))
        {
            if (isVideo)
            {
                Uri uri = Uri.parse(url);
                String lastSegment = uri.getLastPathSegment();
                return App.CombinePath(App.VideoPath, lastSegment);
            } else
            {
                Uri uri = Uri.parse(url);
                String lastSegment = uri.getLastPathSegment();
                return App.CombinePath(App.ImagePath, lastSegment);
            }
        } else
        {
            return "";
        }
    }

}
