/*
 * Holds the app's shared state in static fields and builds its folder layout on external storage.
 * SetThumbPath fills the path fields under Instant Download and creates the Video, Image and Cache
 * folders. DownloadOtherFilesPath builds a per-day folder under Other for each file it places.
 * CreateDirectory makes only the last level of a path, so each parent has to exist first. The
 * nested classes are public-field holders with no behavior.
 */
package Helpers;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class App
{
    /**
     * Set by the DatabaseHelpers constructor once the file is open and at the expected version;
     * null until then.
     */
    public static SQLiteDatabase SqDb;
    public static boolean StartDownloadAsSoonAsUrlPrepared = true;
    public static File  AppDataFileLocation;
    public static String AppLink;
    public static String VideoPath, ImagePath, VideoThumbnailPath, ApkPath, XmlFolderPath, XmlFilePath,
            HtmlData, VideoFileName, InstagramPackage, XmlHistoryFilePath;
    public static List<ImageParam> ItemImage;
    public static VideoParam VParam;
    public static String OtherPath;
    public static String OtherDownloadPath;

    /**
     * Only Like and Dislike have initial values, both the string "0"; every other field starts at
     * its Java default.
     */
    public static class VideoParam
    {
        public String ProfilePhotoHd;
        public String InstagramIcon;
        public String InstagramLocalVideoPath;
        public String InstagramLocalImagePath;
        public String FullUrl;
        public boolean IsVideo;
        public boolean IsMultipleImage;
        public List<MapImage> UploadedImage;
        public List<OtherImages> OtherPost;
        public String PathOnDisk;
        public String InstaVideoUrl;
        public String InstaVideoType;
        public String VideoId;
        public int Id;
        public String VideoTitle;
        public String VideoDesc;
        public String VideoTag;
        public String VideoTagUrl;
        public String ThumbnailOnlineUrl;
        public String ThumbnailUrl;
        public String InstaPostBy;
        public String InstaPostByName;
        public boolean InstaPostVerfied;
        public String InstaPostCity;
        public String FollowerCount;
        public String Biography;
        public boolean HashNext;
        public String Hash;
        public String PublishDate;
        public String ViewCount;
        public String Like = "0";
        public String Dislike = "0";
        public String CommentUrl;
        public String FollowCount;
        public String PostCount;
        public long UserPostId;

    }

    public static class OtherImages
    {
        public String ImgUrl;
        public String InstagramAppUrl;
        public boolean IsVideo;
    }

    public static class ImageParam
    {
        public String LocalPath;
        public int ImgWidth;
        public int ImgHeight;
        public String ImgUrl;
        public String InstagramUrl;
        public boolean IsVideo;
    }

    public static class MapImage
    {
        public String LocalPath;
        public String ImgUrl;
        public int ImgWidth;
        public int ImgHeight;
        public String VidUrl;
    }

    public static class HistoryItem
    {
        public int Position;
        public int VideoId;
        public boolean IsCheckBox;
        public boolean IsSelected;
        public String VideoLink;
        public String VideoDownloadUrl;
        public String InstagramLink;
        public String VideoThumbnail;
        public String VideoTitle;
        public String VideoFileNameOnLocalDevice;
        public boolean IsVideo;
        public boolean IsMultipleImage;

    }

    /**
     * The path fields stay null until this runs. The Cache.xml and apk entries are only paths; no
     * file is created for them here.
     */
    public static void SetThumbPath()
    {
        String SdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        VideoPath = CombinePath(SdCardPath, "Instant Download/Video");
        ImagePath = CombinePath(SdCardPath, "Instant Download/Image");
        XmlFolderPath = CombinePath(SdCardPath, "Instant Download/Cache");
        XmlHistoryFilePath = CombinePath(SdCardPath, "Instant Download/Cache/Cache.xml");
        ApkPath = CombinePath(SdCardPath, "Instant Download/Cache/InstantDownload.apk");
        InstagramPackage = "com.instagram.android";
        if (!IsDirectoryExist(VideoPath)) CreateDirectory(VideoPath);
        if (!IsDirectoryExist(ImagePath)) CreateDirectory(ImagePath);
        if (!IsDirectoryExist(XmlFolderPath)) CreateDirectory(XmlFolderPath);
    }

    /**
     * Each call starts again from the Other root, so dated folders do not nest across calls;
     * OtherPath is left pointing at the dated folder.
     */
    public static String DownloadOtherFilesPath(String FileName)
    {
        OtherPath = CombinePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Instant Download/Other");
        if (!IsDirectoryExist(OtherPath)) CreateDirectory(OtherPath);
        String Date = GetCurrentDateTime();
        OtherPath = CombinePath(OtherPath, Date);
        if (!IsDirectoryExist(OtherPath)) CreateDirectory(OtherPath);
        String FullPath = CombinePath(OtherPath, FileName);
        return FullPath;
    }

    public static String GetCurrentDateTime()
    {
        // A doubled quote in a DateTimeFormatter pattern prints a literal apostrophe, so the name
        // is the two-digit day, the month and the four-digit year joined by apostrophes.
        DateTimeFormatter Format = DateTimeFormatter.ofPattern("dd''MM''yyyy");
        LocalDateTime Now = LocalDateTime.now();
        return  Format.format(Now);
    }

    /**
     * Also false when a regular file sits at the path.
     */
    public static boolean IsDirectoryExist(String Path)
    {
        File Dir = new File(Path);
        return Dir.exists() && Dir.isDirectory();
    }

    /**
     * mkdir's boolean result is ignored, so a missing parent leaves no folder and raises no error.
     */
    public static void CreateDirectory(String Path)
    {
        File Dir = new File(Path);
        Dir.mkdir();
    }

    /**
     * The File(parent, child) constructor inserts one separator, so CombinePath("/a", "b/c") gives
     * "/a/b/c".
     */
    public static String CombinePath(String DirectoryPath, String FileName)
    {
        File Dir = new File(DirectoryPath);
        File File = new File(Dir, FileName);
        return File.getPath();
    }
}
