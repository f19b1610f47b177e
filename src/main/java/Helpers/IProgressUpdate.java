package Helpers;

import java.util.List;

//Purpose: Notifies About Progress And Completion of Downloads

public interface IProgressUpdate
{
    void OnProgressTaskUpdate(int Progress);
    void OnProgressTaskCompleted();
    void OnProgressTaskCancelled();
    /**
     * Message is varargs, so callers may pass none or several.
     */
    void ShareMultipleFiles(List<App.MapImage> Files,String...Message);
    void RestartDownload();
    void RestartDownloadMultiple();
}
