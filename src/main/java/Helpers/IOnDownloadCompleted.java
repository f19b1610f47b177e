/*
 * Callback that reports a finished download's file name and location.
 */
package Helpers;

public interface IOnDownloadCompleted
{
    void FileDownloadCompleted(String Filename,String FileLocation);
}
