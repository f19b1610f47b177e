/*
 * Turns a file, or the path of a file URI, into a content URI through the support library's
 * FileProvider under the fixed authority string.
 */
package Helpers;

import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public abstract  class FilesProvider extends ContentProvider
{
    public static String ContentProviderAuthority = "Helpers.FilesProvider";

    public static Uri GetPhotoUri(Context context, File file)
    {
        return FileProvider.getUriForFile(context, ContentProviderAuthority, file);
    }

    /**
     * Only the URI's path is kept; its scheme and authority are dropped before the file is
     * resolved.
     */
    public static Uri GetPhotoUri(Context _Context, Uri _playingUri)
    {
        File file = new File(_playingUri.getPath());
        return FileProvider.getUriForFile(_Context, ContentProviderAuthority, file);
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }
}
