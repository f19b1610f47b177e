/*
 * Jackson data model for the shared-data JSON of a single post page, read by
 * Instagram.ProcessHtml. The path used is entry_data.PostPage[].graphql.shortcode_media. Its
 * display_resources give renditions at several sizes, edge_sidecar_to_children lists the children
 * of a multi-item post, and owner, location and edge_media_to_caption give the post's details. A
 * key absent from the JSON leaves objects null, long fields 0 and boolean fields false. Keys that
 * are present but not modelled are skipped, because the reader turns off failure on unknown
 * properties.
 */
package Helpers;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QuickType
{
    @JsonProperty("config")
    public Config Config;

    @JsonProperty("country_code")
    public String CountryCode;

    @JsonProperty("language_code")
    public String LanguageCode;

    @JsonProperty("locale")
    public String Locale;

    @JsonProperty("entry_data")
    public EntryData EntryData;

    @JsonProperty("rollout_hash")
    public String RolloutHash;

    @JsonProperty("bundle_variant")
    public String BundleVariant;

    @JsonProperty("nonce")
    public String Nonce;

    @JsonProperty("deployment_stage")
    public String DeploymentStage;

    @JsonProperty("platform")
    public String Platform;

    @JsonProperty("hostname")
    public String Hostname;

    @JsonProperty("is_canary")
    public boolean IsCanary;

    /**
     * A boxed Double, so an absent or null mid_pct stays null instead of becoming 0.
     */
    @JsonProperty("mid_pct")
    public Double MidPct;

    @JsonProperty("cache_schema_version")
    public long CacheSchemaVersion;


    public class Config
    {
        @JsonProperty("csrf_token")
        public String CsrfToken;

        /**
         * Typed as Object, so any JSON value here, such as null, a number or an object, is
         * accepted as it comes.
         */
        @JsonProperty("viewer")
        public Object Viewer;

        @JsonProperty("viewerId")
        public Object ViewerId;
    }


    public static class EntryData
    {
        /**
         * The reader walks every entry, and the last entry decides its result fields.
         */
        @JsonProperty("PostPage")
        public PostPage[] PostPage;
    }


    public static class PostPage
    {
        @JsonProperty("graphql")
        public Graphql Graphql;
    }


    public static class Graphql
    {
        @JsonProperty("shortcode_media")
        public ShortcodeMedia ShortcodeMedia;
    }


    public static class ShortcodeMedia
    {
        @JsonProperty("dimensions")
        public Dimensions Dimensions;

        @JsonProperty("gating_info")
        public Object GatingInfo;

        @JsonProperty("media_preview")
        public Object MediaPreview;

        @JsonProperty("display_url")
        public String DisplayUrl;

        /**
         * Renditions of the same media at different sizes; the reader keeps the tallest one.
         */
        @JsonProperty("display_resources")
        public DisplayResource[] DisplayResources;

        @JsonProperty("is_video")
        public boolean IsVideo;

        @JsonProperty("edge_media_to_caption")
        public EdgeMediaToCaptionClass EdgeMediaToCaption;

        /**
         * Null for a post with a single media item; the reader relies on this to fall back to
         * DisplayResources and VideoUrl on this object.
         */
        @JsonProperty("edge_sidecar_to_children")
        public EdgeSidecarToChildren EdgeSidecarToChildren;

        /**
         * Null when the JSON has no location, in which case the reader leaves OwnerCity unchanged.
         */
        @JsonProperty("location")
        public Location Location;

        /**
         * The reader fills OwnerVerified, UserId, OwnerPic, OwnerName and OwnerFullName from this
         * object.
         */
        @JsonProperty("owner")
        public ShortcodeMediaOwner Owner;

        /**
         * Copied into VidUrl and used for the local video path when IsVideo is true.
         */
        @JsonProperty("video_url")
        public String VideoUrl;

        @JsonProperty("video_view_count")
        public String VideoViewCount;
    }


    public static class Dimensions
    {
        @JsonProperty("height")
        public long Height;

        @JsonProperty("width")
        public long Width;
    }

    public static class DisplayResource
    {
        @JsonProperty("src")
        public String Src;

        /**
         * Sizes are kept as long and narrowed to int by the reader.
         */
        @JsonProperty("config_width")
        public long ConfigWidth;

        @JsonProperty("config_height")
        public long ConfigHeight;
    }


    public static class Location
    {
        @JsonProperty("id")
        public long Id;

        @JsonProperty("has_public_page")
        public boolean HasPublicPage;

        @JsonProperty("name")
        public String Name;

        @JsonProperty("slug")
        public String Slug;

        @JsonProperty("address_json")
        public String AddressJson;

    }

    /**
     * An owner shape with a string id, while ShortcodeMediaOwner below parses its id as a long.
     */
    public static class NodeOwner
    {
        @JsonProperty("id")
        public String Id;

        @JsonProperty("is_verified")
        public boolean IsVerified;

        @JsonProperty("profile_pic_url")
        public String ProfilePicUrl;

        @JsonProperty("username")
        public String Username;
    }

    public static class ShortcodeMediaOwner
    {
        @JsonProperty("id")
        public long Id;

        @JsonProperty("username")
        public String Username;

        @JsonProperty("full_name")
        public String FullName;

        @JsonProperty("profile_pic_url")
        public String ProfilePicUrl;

        @JsonProperty("blocked_by_viewer")
        public boolean BlockedByViewer;

        @JsonProperty("followed_by_viewer")
        public boolean FollowedByViewer;

        @JsonProperty("has_blocked_viewer")
        public boolean HasBlockedViewer;

        @JsonProperty("is_private")
        public boolean IsPrivate;

        @JsonProperty("is_unpublished")
        public boolean IsUnpublished;

        @JsonProperty("requested_by_viewer")
        public boolean RequestedByViewer;

        @JsonProperty("is_verified")
        public boolean IsVerified;
    }


    public static class EdgeSidecarToChildren
    {
        @JsonProperty("edges")
        public EdgeSidecarToChildrenEdge[] Edges;
    }

    public static class EdgeSidecarToChildrenEdge
    {
        @JsonProperty("node")
        public EdgeSidecarToChildrenNode Node;

    }

    /**
     * Each carousel child has its own renditions, video flag and video URL, which the reader
     * handles the same way as the matching fields of ShortcodeMedia.
     */
    public static class EdgeSidecarToChildrenNode
    {
        @JsonProperty("__typename")
        public String Typename;

        @JsonProperty("id")
        public String Id;

        @JsonProperty("shortcode")
        public String Shortcode;

        @JsonProperty("dimensions")
        public Dimensions Dimensions;

        @JsonProperty("gating_info")
        public Object GatingInfo;

        @JsonProperty("media_preview")
        public String MediaPreview;

        @JsonProperty("display_url")
        public String DisplayUrl;

        @JsonProperty("display_resources")
        public DisplayResource[] DisplayResources;

        @JsonProperty("is_video")
        public boolean IsVideo;

        @JsonProperty("should_log_client_event")
        public boolean ShouldLogClientEvent;

        @JsonProperty("tracking_token")
        public String TrackingToken;

        /**
         * Tagged users reuse the caption edge shape, so each node keeps only its text.
         */
        @JsonProperty("edge_media_to_tagged_user")
        public EdgeMediaToCaptionClass EdgeMediaToTaggedUser;

        @JsonProperty("accessibility_caption")
        public String AccessibilityCaption;

        @JsonProperty("video_url")
        public String VideoUrl;
    }

    public static class EdgeMediaToCaptionClass
    {
        /**
         * The reader takes only the first edge's text as the caption.
         */
        @JsonProperty("edges")
        public EdgeMediaToCaptionEdge[] Edges;
    }

    public static class EdgeMediaToCaptionEdge
    {
        @JsonProperty("node")
        public EdgeMediaToCaptionNode Node;
    }

    public static class EdgeMediaToCaptionNode
    {
        @JsonProperty("text")
        public String Text;
    }


}
