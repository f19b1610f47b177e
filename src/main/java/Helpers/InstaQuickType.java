/*
 * Jackson data model for profile JSON, read by InstagramProfile. A full profile page reaches the
 * user through entry_data.ProfilePage[].graphql.user, and a paged response reaches it through
 * data.user. Both paths end in the same User type, so biography, counts and timeline posts are
 * read the same way in either mode. A key missing from the JSON leaves its field at the Java
 * default: null for objects, 0 for long and false for boolean.
 */
package Helpers;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InstaQuickType
{
    @JsonProperty("entry_data")
    public EntryData EntryData;

    @JsonProperty("data")
    public Data Data;


    public static class Data
    {
        @JsonProperty("user")
        public User User;
    }


    public static class EntryData
    {
        @JsonProperty("ProfilePage")
        public ProfilePage[] ProfilePage;
    }

    public static class ProfilePage
    {
        @JsonProperty("graphql")
        public Graphql Graphql;

    }


    public static class Graphql
    {
        @JsonProperty("user")
        public User User;
    }

    public static class User
    {
        @JsonProperty("biography")
        public String Biography;

        @JsonProperty("edge_followed_by")
        public EdgeFollowClass EdgeFollowedBy;

        @JsonProperty("edge_follow")
        public EdgeFollowClass EdgeFollow;

        @JsonProperty("profile_pic_url_hd")
        public String ProfilePicUrlHd;

        @JsonProperty("edge_owner_to_timeline_media")
        public EdgeOwnerToTimelineMediaClass EdgeOwnerToTimelineMedia;

    }


    public static class EdgeFollowClass
    {
        @JsonProperty("count")
        public long Count;
    }

    public static class EdgeOwnerToTimelineMediaClass
    {
        @JsonProperty("count")
        public long Count;

        @JsonProperty("page_info")
        public PageInfo PageInfo;


        @JsonProperty("edges")
        public EdgeOwnerToTimelineMediaEdge[] Edges;
    }


    public static class PageInfo
    {
        /**
         * EndCursor is copied by the reader only when HasNextPage is true, so a stale cursor on
         * the last page is never kept.
         */
        @JsonProperty("has_next_page")
        public boolean HasNextPage;
        @JsonProperty("end_cursor")
        public String EndCursor;
    }

    public static class EdgeOwnerToTimelineMediaEdge
    {
        @JsonProperty("node")
        public EdgeOwnerToTimelineMediaNode Node;
    }

    public static class EdgeOwnerToTimelineMediaNode
    {
        @JsonProperty("is_video")
        public boolean IsVideo;

        @JsonProperty("shortcode")
        public String ShortCode;

        @JsonProperty("display_url")
        public String DisplayUrl;

        @JsonProperty("dimensions")
        public Dimensions Dimensions;

    }

    public static class Dimensions
    {
        @JsonProperty("height")
        public long Height;

        @JsonProperty("width")
        public long Width;
    }

}
