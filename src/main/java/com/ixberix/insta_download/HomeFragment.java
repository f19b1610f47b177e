/*
 * Takes a post link from App.AppLink when the view is created, from the text field, or from the
 * clipboard. A PrepareUrl task fetches the post page and the owner's profile page, fills the
 * preview views, writes a HISTORY row, and then starts a DownloadSingle or DownloadMultiple task
 * that streams the file or files to local paths. The download tasks report back through
 * IProgressUpdate, which this fragment implements, so a tap on the download button while idle
 * comes back here as a restart. State is shared through static fields on App: VParam holds the
 * current post, VideoFileName the main local file, and ItemImage what the gallery shows.
 * Arguements must be called before onCreateView, which needs CurrentContext.
 */
package com.ixberix.insta_download;

import Helpers.App;
import Helpers.FilesProvider;
import Helpers.HashTagHelper;
import Helpers.IOnHistoryReloaded;
import Helpers.IProgressUpdate;
import Helpers.Instagram;

import ProgressCircle.FABProgressCircle;
import ProgressCircle.Listeners.FABProgressListener;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * One fragment object acts as the click handler, progress sink, history listener and hash tag
 * listener. That is why it is passed three times to PrepareUrl and once to each download task.
 */
public class HomeFragment extends Fragment implements View.OnClickListener ,IProgressUpdate,IOnHistoryReloaded, HashTagHelper.IOnHashTagClickListener {

    private TextView  PostCity;
    private CoordinatorLayout DownloadCordinator;
    private ImageView VideoThumbnail, VideoPreviewPlayButton,PostIdIcon,MultiplePhotos,PostVerify;
    private TextView VideoTitle, CopyLink, ProgressPercentageText,PostId;
    /**
     * Handed to PrepareUrl. That task builds its own list in doInBackground, so it never fills
     * this one.
     */
    private List<App.VideoParam> VideoListGrid;
    private ProgressBar SeekProgressBar;
    private FloatingActionButton ShareIcon,DownloadIcon;
    private FABProgressCircle FabProgressCircle;
    private Button CheckUrl,PasteUrl;
    private EditText LinkEditText;
    /**
     * Every dialog, toast, intent and clipboard call in this file goes through this activity, not
     * getActivity(). It is null until Arguements runs.
     */
    private Activity CurrentContext;
    /**
     * Built once in DisplayLoadingBar. It is shown by PrepareUrl.onPreExecute and dismissed on
     * every path of its onPostExecute.
     */
    private AlertDialog ProgressAlertDialog;
    TabLayout LayoutTabs;
    /**
     * Must run before the fragment's view is created. DisplayLoadingBar reads CurrentContext at
     * once, and LayoutTabs is handed to each PrepareUrl so it can switch tabs when a link is
     * already in history.
     */
    public void Arguements(Activity activity,TabLayout tabs) {
        CurrentContext = activity;
        LayoutTabs=tabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        DownloadCordinator = (CoordinatorLayout) v.findViewById(R.id.DownloadCordinator);
        VideoThumbnail = (ImageView) v.findViewById(R.id.VideoThumbnail);
        VideoPreviewPlayButton = (ImageView) v.findViewById(R.id.VideoPreviewPlayButton);
        PostIdIcon = (ImageView) v.findViewById(R.id.PostIdIcon);
        MultiplePhotos= (ImageView) v.findViewById(R.id.MultiplePhotos);
        PostVerify= (ImageView) v.findViewById(R.id.PostVerify);
        VideoTitle = (TextView) v.findViewById(R.id.VideoTitle);
        CopyLink = (TextView) v.findViewById(R.id.CopyLink);
        ProgressPercentageText = (TextView) v.findViewById(R.id.ProgressPercentageText);
        PostId=(TextView) v.findViewById(R.id.PostId);
        PostCity= (TextView) v.findViewById(R.id.PostCity);

        SeekProgressBar = (ProgressBar) v.findViewById(R.id.ProgressBarCycleItem);
        // The range is 0 to 100 because both download tasks publish whole percentages.
        SeekProgressBar.setMax(100);
        SeekProgressBar.setProgress(0);

        ShareIcon = (FloatingActionButton) v.findViewById(R.id.ShareIcon);
        DownloadIcon = (FloatingActionButton) v.findViewById(R.id.DownloadIcon);
        CheckUrl= (Button) v.findViewById(R.id.CheckUrl);
        PasteUrl= (Button) v.findViewById(R.id.PasteUrl);
        LinkEditText= (EditText) v.findViewById(R.id.LinkEditText);
        VideoListGrid = new ArrayList<>();
        FabProgressCircle = (FABProgressCircle) v.findViewById(R.id.FabProgressCircle);
        // Runs only after every view field is assigned, because ProcessVideo writes LinkEditText
        // and hands most of these views to PrepareUrl.
        InitializeComponents();
        return v;
    }

    /**
     * The dialog must exist before ProcessVideo, since PrepareUrl shows it in onPreExecute. If
     * App.AppLink is empty, no fetch starts.
     */
    void InitializeComponents(){
        DisplayLoadingBar();
        ProcessVideo(App.AppLink);
        SetListners();
    }
    /**
     * These listeners are set after PrepareUrl starts, but its download tasks are only built later
     * in onPostExecute. Their constructors then replace the handlers on DownloadIcon, and in the
     * multiple case on ShareIcon too, so later taps on those buttons reach the task instead of
     * this fragment.
     */
    void SetListners(){
        CopyLink.setOnClickListener(this);
        ShareIcon.setOnClickListener(this);
        DownloadIcon.setOnClickListener(this);
        CheckUrl.setOnClickListener(this);
        PasteUrl.setOnClickListener(this);
        VideoThumbnail.setOnClickListener(this);
        VideoPreviewPlayButton.setOnClickListener(this);
        PostId.setOnClickListener(this);
        PostIdIcon.setOnClickListener(this);
    }

    /**
     * Only builds the dialog. Making it non-cancelable keeps the user from dismissing it while a
     * page fetch is still running.
     */
    void DisplayLoadingBar() {
        ViewGroup viewGroup = CurrentContext.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(CurrentContext).inflate(R.layout.content_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentContext);
        builder.setView(dialogView);
        ProgressAlertDialog = builder.create();
        ProgressAlertDialog.setCancelable(false);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.PostIdIcon:
            case R.id.PostId:
                // pos gets the view's top-left screen coordinates and x is moved to its horizontal
                // centre. For example, a view at x=40 with width 100 gives x=90, while y stays at
                // the top edge.
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                pos[0] += v.getWidth() / 2;

                // Show Profile
                InstagramProfile.StartUserProfileFromLocation(pos, CurrentContext);
                break;
            case R.id.VideoThumbnail:
                // ItemImage is only set when a download task's onPostExecute runs, so the gallery
                // opens only after a completed download.
                if (App.ItemImage != null && App.ItemImage.size() > 0) {
                    CurrentContext.startActivity(new Intent(CurrentContext, GalleryView.class));
                }
                break;
            case R.id.VideoPreviewPlayButton:
                // Plays the local file from the last prepared post. The read-permission flag lets
                // the chosen player open the content URI that FilesProvider returns.
                File f = new File(App.VideoFileName);
                Uri video = FilesProvider.GetPhotoUri(CurrentContext,f);
                Intent play = new Intent(Intent.ACTION_VIEW, video);
                play.setDataAndType(video, "video/mp4");
                play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                CurrentContext.startActivity(Intent.createChooser(play,"Play With"));
                break;
            case R.id.ShareIcon:
                File file = new File(App.VideoFileName);
                // Nothing happens until the file exists on disk. IsCaptionAllowed returns false,
                // so the caption text is never attached.
                if(file.exists()) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (IsCaptionAllowed()) {
                        intent.putExtra(Intent.EXTRA_TEXT, App.VParam.VideoTitle);
                    }
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM,FilesProvider.GetPhotoUri(CurrentContext,file));
                    CurrentContext.startActivity(intent);
                }
                break;
            case R.id.CheckUrl:
                // An empty field shows the toast. Text that holds no URL gets past this check, and
                // ProcessVideo then ignores it silently.
                if(!TextUtils.isEmpty(LinkEditText.getText())) {
                    ProcessVideo(String.valueOf(LinkEditText.getText()));
                }else{
                    LinkEditText.setText("");
                    Toast.makeText(CurrentContext,"Not A Valid URL.",Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.PasteUrl:
                ClipboardManager clipboardMgr = (ClipboardManager)CurrentContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboardMgr.getPrimaryClip();
                // With no clip nothing happens. Passing true makes ProcessVideo only fill the
                // field; the user then taps CheckUrl to fetch.
                if(clip != null) {
                    String pasteData = clip.getItemAt(0).coerceToText(CurrentContext).toString();
                    ProcessVideo(pasteData,true);
                }
                break;
            case R.id.CopyLink:
                ClipboardManager clipboard = (ClipboardManager) CurrentContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // VideoId holds the URL that PrepareUrl processed, so this copies the post link
                // and not a file path.
                clipboard.setPrimaryClip(ClipData.newPlainText("Instagram Link", App.VParam.VideoId));
                Toast.makeText(CurrentContext, "Link Copied To Clipboard.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * The optional flag defaults to false when no argument is given, so a call with only a URL
     * starts a fetch.
     */
    void ProcessVideo(String UrlToProcess,boolean... paste){
        boolean IsPasted=false;
        if(paste.length>=1){
            IsPasted=paste[0];
        }
        if(!TextUtils.isEmpty(UrlToProcess)) {
            // Finds the first URL-like substring, so text around the link, such as a shared
            // caption, is dropped. Group 1 of the pattern replaces the input.
            Matcher m = Patterns.WEB_URL.matcher(UrlToProcess);
            if (m.find()) {
                UrlToProcess = m.group(1);
                LinkEditText.setText(UrlToProcess);
                // A pasted link is only placed in the field. Typed links and App.AppLink start a
                // PrepareUrl task straight away.
                if(!IsPasted) {
                    PrepareUrl purl = new PrepareUrl(CurrentContext, UrlToProcess, VideoThumbnail, PostIdIcon, VideoPreviewPlayButton, DownloadCordinator, PostId, VideoTitle,VideoListGrid, ProgressPercentageText, SeekProgressBar, ShareIcon, DownloadIcon, FabProgressCircle, ProgressAlertDialog, this,this, this,LayoutTabs,MultiplePhotos,PostVerify,PostCity);
                    purl.execute();
                }
            }
        }
    }
    /**
     * Always false, so shares from ShareIcon never carry the caption.
     */
    private boolean IsCaptionAllowed() {
        return false;
    }
    /**
     * The download tasks call these three progress hooks, but this fragment takes no action on
     * them.
     */
    @Override
    public void OnProgressTaskCancelled() {

    }

    @Override
    public void OnProgressTaskCompleted() {

    }

    @Override
    public void OnProgressTaskUpdate(int percen) {

    }

    /**
     * Called by a DownloadSingle when its button is tapped while idle. It rebuilds the task from
     * the last prepared post (App.VParam) and App.VideoFileName.
     */
    @Override
    public void RestartDownload() {
        new DownloadSingle(CurrentContext, App.VParam.VideoId, App.VParam.FullUrl, App.VideoFileName, ProgressPercentageText, SeekProgressBar, ShareIcon, DownloadIcon, FabProgressCircle, this).execute();
    }

    /**
     * The multiple-file counterpart: it downloads every item of App.VParam.UploadedImage again to
     * each item's LocalPath.
     */
    @Override
    public void RestartDownloadMultiple() {
        new DownloadMultiple(CurrentContext, App.VParam.VideoId, App.VParam.UploadedImage, ProgressPercentageText, SeekProgressBar, ShareIcon, DownloadIcon, FabProgressCircle, this).execute();
    }

    @Override
    public void ShareMultipleFiles(List<App.MapImage> mapImages,String ... fileNames) {
        // Each item's LocalPath is turned into a provider URI, and all of them go out in one
        // multi-send intent.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        List<Uri> files = new ArrayList<>();
        for(App.MapImage imgMap:mapImages){
            files.add(FilesProvider.GetPhotoUri(CurrentContext,Uri.parse(imgMap.LocalPath)));
        }
        // The cast works because files was created as an ArrayList just above.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) files);
        intent.setType("image/*");
        CurrentContext.startActivity(intent);
    }
    @Override
    public void OnHistoryDataUpdated() {
        // Forwards to the HistoryFragment instance so its list reloads after PrepareUrl inserts a
        // row.
        HistoryFragment.GetInstance().OnHistoryDataUpdated();
    }

    @Override
    public void OnHashTagClicked(String hashTag) {
        HashTagHelper.OpenOnInstagram(CurrentContext, hashTag);
    }
    /**
     * Streams one remote file to one local path on a worker thread while the UI thread shows
     * progress. IsCanceled and IsDownloadingOn are volatile because onClick writes them on the UI
     * thread and doInBackground reads them between chunks. The same button switches between pause
     * and restart depending on IsDownloadingOn.
     */
    public class DownloadSingle extends AsyncTask implements FABProgressListener, View.OnClickListener {

        Activity CurrentContext;
        String InstagramUrl, DownloadUrl, VideoFileName;
        TextView ProgressPercentageText;
        ProgressBar SeekProgressBar;
        FloatingActionButton ShareIcon,DownloadIcon;
        FABProgressCircle FabProgressCircle;
        public volatile boolean IsCanceled=false,IsDownloadingOn=false;

        private IProgressUpdate ProgressListner;
        public DownloadSingle(Activity activity, String originalUrl, String DownUrl, String filePath, TextView percenText, ProgressBar progress,FloatingActionButton share,FloatingActionButton download,FABProgressCircle circle, IProgressUpdate progressUpdate)
        {
            CurrentContext= activity;
            InstagramUrl=originalUrl;
            DownloadUrl=DownUrl;
            VideoFileName=filePath;
            ProgressPercentageText=percenText;
            SeekProgressBar=progress;
            ShareIcon=share;
            DownloadIcon=download;
            ProgressListner=progressUpdate;
            FabProgressCircle=circle;
            // Takes over the circle's animation callback and the download button's click handler,
            // replacing whatever listener was there before.
            FabProgressCircle.attachListener(this);
            DownloadIcon.setOnClickListener(this);
        }
        @Override
        protected void onPreExecute() {
            SeekProgressBar.setMax(100);
            SeekProgressBar.setProgress(0);
            IsDownloadingOn=false;
            IsCanceled=false;
            FabProgressCircle.setVisibility(View.VISIBLE);
            // onPreExecute already runs on the UI thread, so runOnUiThread runs this at once.
            CurrentContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FabProgressCircle.show();
                }
            });
            // Shows the pause icon, because a tap during the download now cancels it.
            DownloadIcon.setImageResource(R.drawable.ic_pause_white_24dp);
            ProgressPercentageText.setText("00%");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int count;
            // Set before any network work, so a tap from this point on cancels rather than
            // restarts.
            IsDownloadingOn=true;
            // Open a connection to that URL.
            try {
                URL url = new URL(DownloadUrl);

                // This connection is used only for the content length. The bytes themselves come
                // from a second stream opened with url.openStream().
                URLConnection ucon = url.openConnection();
                ucon.connect();
                int lengthOfFile = ucon.getContentLength();
                // this will be useful so that you can show a typical 0-100% progress bar
                // input stream to read file
                InputStream input = new BufferedInputStream(url.openStream());
                // Output stream to write file
                OutputStream output = new FileOutputStream(VideoFileName);
                // The file is copied in chunks of up to 1024 bytes, and the cancel flag is checked
                // once per chunk.
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    if(!IsCanceled) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress((int) ((total * 100) / lengthOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }else{
                        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                        // The partial file is deleted before the loop exits, and the streams below
                        // are still closed.
                        cancel(true);
                        File file = new File(VideoFileName);
                        if(file.exists()) {
                            file.delete();
                        }
                        break;
                    }
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download keeps no part of the file and ends as a cancelled one.
                new File(VideoFileName).delete();
                cancel(true);
            }
            return null;
        }
        // This is called when a previously created task is cancelled....
        @Override
        protected void onCancelled(Object o) {
            // Puts the icon and both flags back to idle, so the next tap on the button goes to
            // RestartDownload.
            DownloadIcon.setImageResource(R.drawable.ic_download_white_24dp);
            FabProgressCircle.hide();
            IsCanceled=false;
            IsDownloadingOn=false;
            ProgressPercentageText.setText("00%");
            ProgressListner.OnProgressTaskCancelled();
            Toast.makeText(CurrentContext, "Downloading Cancelled.",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The final animation leads to onFABProgressAnimationEnd, which shows the share
            // button. ItemImage is replaced with this one file so the gallery opens it.
            IsDownloadingOn=false;
            FabProgressCircle.beginFinalAnimation();
            List<App.ImageParam> imageParams=new ArrayList<>();
            App.ImageParam img = new App.ImageParam();
            img.ImgUrl= VideoFileName;
            // Whether the item is a video is judged by the path: a path such as ".../abc.mp4"
            // gives true, and a ".jpg" path gives false.
            img.IsVideo= VideoFileName.contains(".mp4");
            img.InstagramUrl= InstagramUrl;
            imageParams.add(img);
            App.ItemImage = imageParams;
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            // publishProgress passed a boxed Integer, which is read back as text and parsed.
            int uiProgress=Integer.parseInt(progress[0].toString());
            ProgressPercentageText.setText(uiProgress + "%");
            SeekProgressBar.setProgress(uiProgress);
            ProgressListner.OnProgressTaskUpdate(uiProgress);
        }

        @Override
        public void onFABProgressAnimationEnd() {
            // The share button appears only once the circle's closing animation has finished, not
            // when the bytes are done.
            ShareIcon.setVisibility(View.VISIBLE);
            FabProgressCircle.hide();
            ProgressListner.OnProgressTaskCompleted();
            Toast.makeText(CurrentContext, "File Saved.",Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.DownloadIcon:
                    // While a download is running, the tap only raises the flag, and the worker
                    // reacts at its next chunk. When idle, the listener builds a new task.
                    if(IsDownloadingOn) {
                        IsCanceled=true;
                    }else{
                        ProgressListner.RestartDownload();
                    }
                    break;
            }
        }
    }
    /**
     * Same flow as DownloadSingle, but over a list of items written one after another to each
     * item's LocalPath. The percentage starts from 0 again for every file. This task also takes
     * over ShareIcon so that sharing sends every item.
     */
    public class DownloadMultiple extends AsyncTask implements FABProgressListener, View.OnClickListener {

        Activity CurrentContext;
        String InstagramUrl;
        TextView ProgressPercentageText;
        ProgressBar SeekProgressBar;
        FloatingActionButton ShareIcon,DownloadIcon;
        public volatile boolean IsCanceled=false,IsDownloadingOn=false;
        FABProgressCircle FabProgressCircle;
        private IProgressUpdate ProgressListner;
        List<App.MapImage> DownloadList;

        public DownloadMultiple(Activity activity, String originalUrl, List<App.MapImage> DownUrl, TextView percenText, ProgressBar progress,FloatingActionButton share,FloatingActionButton download,FABProgressCircle circle, IProgressUpdate progressUpdate)
        {
            CurrentContext= activity;
            InstagramUrl=originalUrl;
            DownloadList=DownUrl;
            ProgressPercentageText=percenText;
            ProgressPercentageText.setText("00%");
            SeekProgressBar=progress;
            ShareIcon=share;
            DownloadIcon=download;
            ProgressListner=progressUpdate;
            FabProgressCircle=circle;
            IsDownloadingOn=false;
            IsCanceled=false;
            FabProgressCircle.attachListener(this);
            DownloadIcon.setOnClickListener(this);
            ShareIcon.setOnClickListener(this);
        }
        @Override
        protected void onPreExecute() {
            SeekProgressBar.setMax(100);
            SeekProgressBar.setProgress(0);
            IsDownloadingOn=false;
            IsCanceled=false;
            FabProgressCircle.setVisibility(View.VISIBLE);
            CurrentContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FabProgressCircle.show();
                }
            });
            DownloadIcon.setImageResource(R.drawable.ic_pause_white_24dp);
            ProgressPercentageText.setText("00%");

        }

        @Override
        protected Object doInBackground(Object[] params) {
            int DownloadCount=DownloadList.size();
            for (App.MapImage img : DownloadList) {
                int count;
                IsDownloadingOn=true;
                // Open a connection to that URL.
                try {
                    // An item with a video URL is downloaded as that video. Otherwise its image
                    // URL is used.
                    String DownloadUrl=!TextUtils.isEmpty(img.VidUrl)?img.VidUrl:img.ImgUrl;
                    URL url = new URL(DownloadUrl);

                    URLConnection ucon = url.openConnection();
                    ucon.connect();
                    int lengthOfFile = ucon.getContentLength();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    // input stream to read file
                    InputStream input = new BufferedInputStream(url.openStream());
                    // Output stream to write file
                    OutputStream output = new FileOutputStream(img.LocalPath);
                    byte data[] = new byte[1024];
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        if(!IsCanceled) {
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress((int) ((total * 100) / lengthOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }else{
                            // IsCanceled stays true after this break, so each remaining item in
                            // the list also stops at its first chunk and has its file deleted.
                            cancel(true);
                            File file = new File(img.LocalPath);
                            if(file.exists()) {
                                file.delete();
                            }
                            break;
                        }
                    }
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                }  catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed file keeps no part and ends the whole download as a cancelled one.
                    new File(img.LocalPath).delete();
                    cancel(true);
                    break;
                }
            }
            return null;
        }
        // This is called when a previously created task is cancelled....
        @Override
        protected void onCancelled(Object o) {
            DownloadIcon.setImageResource(R.drawable.ic_download_white_24dp);
            FabProgressCircle.hide();
            IsCanceled=false;
            IsDownloadingOn=false;
            ProgressPercentageText.setText("00%");
            ProgressListner.OnProgressTaskCancelled();
            Toast.makeText(CurrentContext, "Downloading Cancelled.",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Object obj) {
            IsDownloadingOn=false;
            FabProgressCircle.beginFinalAnimation();
            List<App.ImageParam> imageParams=new ArrayList<>();
            // One gallery entry per item. An item counts as a video when its VidUrl is not empty,
            // the same rule used to pick its download URL.
            for (App.MapImage img : DownloadList) {
                App.ImageParam imageParam = new App.ImageParam();
                imageParam.ImgUrl= img.LocalPath;
                imageParam.IsVideo= !TextUtils.isEmpty(img.VidUrl);
                imageParam.InstagramUrl= InstagramUrl;
                imageParams.add(imageParam);
            }
            App.ItemImage = imageParams;
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            int uiProgress= Integer.parseInt(progress[0].toString());
            ProgressPercentageText.setText(uiProgress + "%");
            SeekProgressBar.setProgress(uiProgress);
            ProgressListner.OnProgressTaskUpdate(uiProgress);
        }

        @Override
        public void onFABProgressAnimationEnd() {
            ShareIcon.setVisibility(View.VISIBLE);
            FabProgressCircle.hide();
            ProgressListner.OnProgressTaskCompleted();
            Toast.makeText(CurrentContext, "File Saved.",Toast.LENGTH_SHORT).show();

        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.DownloadIcon:
                    if(IsDownloadingOn) {
                        IsCanceled=true;
                    }else{
                        // Rebuilds the task for the whole list from App.VParam, not only for the
                        // items that were not finished.
                        ProgressListner.RestartDownloadMultiple();
                    }
                    break;
                case R.id.ShareIcon:
                    // Shares every item's LocalPath, whether or not that file was fully written.
                    ProgressListner.ShareMultipleFiles(DownloadList);
                    break;
            }
        }
    }
    /**
     * Fetches the post page, fills App.VParam through the Instagram parser and a profile page
     * fetch, then on the UI thread shows the preview, writes history and starts the matching
     * download task. The history check runs in onPreExecute and the network work runs in
     * doInBackground. onPostExecute decides between downloading, a failure toast and an "already
     * downloaded" jump to another tab.
     */
    public class PrepareUrl extends AsyncTask {

        Activity CurrentContext;
        String UrlToProcess;
        ImageView VideoThumbnail,PostIdIcon, VideoPreviewPlayButton;
        CoordinatorLayout DownloadCordinator;
        TextView VideoTitle,PostId;
        TextView ProgressPercentageText;
        ProgressBar SeekProgressBar;
        FloatingActionButton ShareIcon,DownloadIcon;
        FABProgressCircle FabProgressCircle;
        AlertDialog ProgressAlertDialog;
        List<App.VideoParam> VideoListGrid;
        String VideoThumUrl="";
        /**
         * Set on the UI thread in onPreExecute, before doInBackground starts, and read in
         * onPostExecute.
         */
        boolean IsAlreadyDownloaded = false;
        private IProgressUpdate ProgressListner;
        IOnHistoryReloaded OnHistoryUpdate;
        HashTagHelper.IOnHashTagClickListener HashTagClick;
        TabLayout LayoutTabs;
        ImageView MultiplePhotos,PostVerify;
        TextView PostCity;
        public PrepareUrl(Activity activity, String url, ImageView videoThumbnail, ImageView postIdIcon, ImageView PreviewPlay, CoordinatorLayout cordinator, TextView InstaPostId, TextView Title,List<App.VideoParam> vdoList, TextView perTxt, ProgressBar prog, FloatingActionButton shareIcon,FloatingActionButton DownloadIcon ,FABProgressCircle circle,AlertDialog progressAlertDialog, IProgressUpdate progressUpdate, IOnHistoryReloaded onHistoryUpdate, HashTagHelper.IOnHashTagClickListener hashTagClick,TabLayout tabs,ImageView multiplePhotos,ImageView postVerify,TextView postCity)
        {
            CurrentContext= activity;
            UrlToProcess=url;
            VideoThumbnail=videoThumbnail;
            PostIdIcon=postIdIcon;
            VideoPreviewPlayButton=PreviewPlay;
            DownloadCordinator=cordinator;
            PostId=InstaPostId;
            VideoTitle=Title;
            VideoListGrid=vdoList;
            ProgressPercentageText=perTxt;
            SeekProgressBar=prog;
            ShareIcon=shareIcon;
            this.DownloadIcon=DownloadIcon;
            FabProgressCircle=circle;
            ProgressAlertDialog=progressAlertDialog;
            ProgressListner=progressUpdate;
            OnHistoryUpdate=onHistoryUpdate;
            HashTagClick=hashTagClick;
            LayoutTabs=tabs;
            MultiplePhotos=multiplePhotos;
            PostVerify=postVerify;
            PostCity=postCity;
        }

        @Override
        protected void onPreExecute() {
            ProgressAlertDialog.show();
            ShareIcon.setVisibility(View.GONE);
            DownloadIcon.setVisibility(View.VISIBLE);
            IsAlreadyDownloaded =IsUrlAlreadyDownloaded();
        }
        private boolean IsUrlAlreadyDownloaded() {
            // A parameterised exact match on the Url column. The same post with a different query
            // string counts as a new link.
            Cursor curCount = App.SqDb.rawQuery("SELECT * FROM HISTORY WHERE Url = ?", new String[]{String.valueOf(UrlToProcess)});
            curCount.moveToFirst();
            boolean Downloaded= (curCount.getCount() > 0);
            curCount.close();
            return Downloaded;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // Replaces this task's reference only; the list passed in by the fragment is left as
            // it was.
            VideoListGrid= new ArrayList<>();
            // Open a connection to that URL.
            try {
                // Only links containing "instagram" are fetched. Any other link leaves
                // VideoThumUrl empty, which onPostExecute reports as a failure.
                if(UrlToProcess.contains("instagram")) {
                    URL aURL = new URL(UrlToProcess);
                    InputStream is = aURL.openStream();
                    BufferedReader bufferedReader;
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String str = null;
                    String inputStr = null;
                    // Lines are joined without separators, so the parser gets the whole page as
                    // one string.
                    while ((inputStr = bufferedReader.readLine()) != null) {
                        str += inputStr;
                    }
                    bufferedReader.close();
                    is.close();
                    Instagram ig = new Instagram(str);

                    App.VideoParam videoParam = new App.VideoParam();
                    videoParam.UserPostId = ig.UserId;
                    videoParam.VideoId = UrlToProcess;
                    // The first uploaded item supplies the thumbnail, the video URL and the local
                    // file names. More than one item marks the post as multiple.
                    videoParam.ThumbnailOnlineUrl = ig.UploadedImage.get(0).ImgUrl;
                    videoParam.IsMultipleImage =ig.UploadedImage.size()>1;
                    videoParam.UploadedImage=ig.UploadedImage;
                    videoParam.VideoTitle = ig.Caption;
                    videoParam.InstaVideoUrl = ig.UploadedImage.get(0).VidUrl;
                    videoParam.InstaPostBy = ig.OwnerName;
                    videoParam.InstaPostByName = ig.OwnerFullName;
                    videoParam.InstagramIcon = ig.OwnerPic;
                    // GetFileName also sets App.VideoFileName as a side effect, and the video call
                    // runs last. For a video post, VideoFileName ends on the video path. With an
                    // empty VidUrl, the second call returns the image path set by the first.
                    videoParam.InstagramLocalImagePath =GetFileName(ig.UploadedImage.get(0).ImgUrl,false);
                    videoParam.InstagramLocalVideoPath =GetFileName(ig.UploadedImage.get(0).VidUrl,true);
                    videoParam.InstaPostVerfied=ig.OwnerVerified;
                    videoParam.InstaPostCity=ig.OwnerCity;

                    // A second request loads the owner's profile page by user name, to fill the
                    // biography, counts and other posts.
                    aURL = new URL("https://instagram.com/"+videoParam.InstaPostBy);
                    is = aURL.openStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    str = null;
                    inputStr = null;
                    while ((inputStr = bufferedReader.readLine()) != null) {
                        str += inputStr;
                    }
                    bufferedReader.close();
                    is.close();

                    // Named with its package to tell it apart from the InstagramProfile used in
                    // onClick, which resolves from this file's own package.
                    Helpers.InstagramProfile prof= new Helpers.InstagramProfile(str,false);
                    videoParam.Biography=prof.Biography;
                    videoParam.FollowCount=prof.FollowCount;
                    videoParam.FollowerCount=prof.FollowerCount;
                    videoParam.ProfilePhotoHd=prof.ProfilePhotoHd;
                    videoParam.OtherPost=prof.LandingPageImages;
                    videoParam.PostCount=prof.TotalPost;
                    videoParam.Hash=prof.NextPageHash;
                    videoParam.HashNext=prof.IsNextPageHash;

                    VideoListGrid.add(videoParam);
                    // App.VParam and VideoThumUrl change only when both fetches succeed. After an
                    // exception, VParam keeps the previous post and VideoThumUrl stays empty.
                    App.VParam = VideoListGrid.get(0);
                    VideoThumUrl=App.VParam.ThumbnailOnlineUrl;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Goes on only for a link not in history whose fetch failed or whose local file is
            // missing. A new link with a good fetch starts a download. A new link with an empty
            // VideoThumUrl gets the failure toast. A link found in history, or a fetched post
            // whose file already exists, goes to the else branch.
            if(!IsAlreadyDownloaded && (TextUtils.isEmpty(VideoThumUrl) || !new File(App.VideoFileName).exists())) {
                if(!TextUtils.isEmpty(VideoThumUrl)) {
                    // onPostExecute already runs on the UI thread, so both image loads start at
                    // once.
                    CurrentContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(CurrentContext).load(VideoThumUrl).apply(new RequestOptions().centerCrop()).into(VideoThumbnail);
                            Glide.with(CurrentContext).load(App.VParam.InstagramIcon).apply(new RequestOptions().circleCrop()).into(PostIdIcon);
                        }
                    });
                    //Set URL DownloadUI
                    DownloadCordinator.setVisibility(View.VISIBLE);
                    VideoTitle.setText(App.VParam.VideoTitle);
                    if(App.VParam.IsMultipleImage){
                        MultiplePhotos.setVisibility(View.VISIBLE);
                    }else{
                        MultiplePhotos.setVisibility(View.GONE);
                    }
                    SetPost(VideoTitle);
                    PostId.setText(App.VParam.InstaPostBy);
                    if(App.VParam.InstaPostVerfied){
                        PostVerify.setVisibility(View.VISIBLE);
                    }else{
                        PostVerify.setVisibility(View.GONE);
                    }
                    PostCity.setText(App.VParam.InstaPostCity);
                    // The city view is hidden when empty, but it is never made visible again, so a
                    // later post with a city stays hidden after one without.
                    if(TextUtils.isEmpty(App.VParam.InstaPostCity)){
                        PostCity.setVisibility(View.GONE);
                    }
                    String URLFile;
                    String LocalFile;
                    // A non-empty video URL makes the post a video, and its local video path
                    // becomes the file. Otherwise the thumbnail image URL and local image path are
                    // used.
                    if (!TextUtils.isEmpty(App.VParam.InstaVideoUrl)) {
                        VideoPreviewPlayButton.setVisibility(View.VISIBLE);
                        URLFile=App.VParam.InstaVideoUrl;
                        LocalFile=App.VParam.InstagramLocalVideoPath;
                        App.VParam.IsVideo=true;
                    } else {
                        VideoPreviewPlayButton.setVisibility(View.GONE);
                        URLFile=App.VParam.ThumbnailOnlineUrl;
                        LocalFile=App.VParam.InstagramLocalImagePath;
                        App.VParam.IsVideo=false;
                    }
                    App.VParam.FullUrl=URLFile;
                    // For several items, PathOnDisk joins every LocalPath with '|', for example
                    // "/a.jpg|/b.jpg", and the substring removes the trailing bar. IsMultipleImage
                    // needs more than one item, so the string is never empty here.
                    if(App.VParam.IsMultipleImage){
                        App.VParam.PathOnDisk="";
                        for(App.MapImage img:App.VParam.UploadedImage){
                            App.VParam.PathOnDisk+=img.LocalPath+"|";
                        }
                        App.VParam.PathOnDisk=App.VParam.PathOnDisk.substring(0,App.VParam.PathOnDisk.length()-1);
                    }else{
                        App.VParam.PathOnDisk=LocalFile;
                    }
                    // Play, share and RestartDownload all read this path later.
                    App.VideoFileName=LocalFile;
                    // The history row is written before the download starts, so checking the same
                    // link again is refused even if this download is cancelled or fails.
                    WriteHistory(App.VParam);

                    // Multiple posts fetch every item's own URL. Single posts fetch URLFile into
                    // LocalFile.
                    if(App.VParam.IsMultipleImage){
                        DownloadMultiple downloadMultiple= new DownloadMultiple(CurrentContext, UrlToProcess, App.VParam.UploadedImage, ProgressPercentageText, SeekProgressBar,ShareIcon,DownloadIcon,FabProgressCircle,ProgressListner);
                        downloadMultiple.execute();
                    }else {
                        DownloadSingle downloadSingle= new DownloadSingle(CurrentContext, UrlToProcess, URLFile, LocalFile, ProgressPercentageText, SeekProgressBar,ShareIcon,DownloadIcon,FabProgressCircle,ProgressListner);
                        downloadSingle.execute();
                    }
                }else{
                    Toast.makeText(CurrentContext, "Failed To Download URL.", Toast.LENGTH_SHORT).show();
                }
                ProgressAlertDialog.dismiss();
            }else{
                ProgressAlertDialog.dismiss();
                // Selects the tab at index 1, so getTabAt(1) requires the layout to have at least
                // two tabs.
                LayoutTabs.getTabAt(1).select();
                Toast.makeText(CurrentContext, "Already Downloaded.", Toast.LENGTH_SHORT).show();
            }
        }
        void SetPost(TextView preview){
            // Hash tags are coloured with colorPrimary, and taps on them go to the fragment's
            // OnHashTagClicked.
            HashTagHelper mTextHashTagHelper = HashTagHelper.Creator.Create(ContextCompat.getColor(CurrentContext, R.color.colorPrimary),HashTagClick);
            mTextHashTagHelper.Handle(preview);
        }
        /**
         * Builds the target path from the last path segment of the URL, without its query string,
         * under App.VideoPath for videos or App.ImagePath for images. For example,
         * ".../v/abc.mp4?x=1" gives "abc.mp4". An empty URL leaves App.VideoFileName unchanged and
         * returns its previous value.
         */
        private String GetFileName(String ImgUrl,boolean IsMp4) {
            if(!TextUtils.isEmpty(ImgUrl)) {
                if (IsMp4) {
                    App.VideoFileName = App.CombinePath(App.VideoPath, Uri.parse(ImgUrl).getLastPathSegment());
                } else {
                    App.VideoFileName = App.CombinePath(App.ImagePath,Uri.parse(ImgUrl).getLastPathSegment());
                }
            }
            return App.VideoFileName;
        }
        private void WriteHistory(App.VideoParam param) {
            // Creating content values
            ContentValues values = new ContentValues();

            // Url stores the processed link, and this column is what IsUrlAlreadyDownloaded
            // matches on. VideoLocalPath holds the single path or the '|'-joined list.
            values.put("Url", param.VideoId);
            values.put("Title", param.VideoTitle);
            values.put("VideoPlayUrl", param.FullUrl);
            values.put("VideoLocalPath", param.PathOnDisk);
            values.put("IsVideo", param.IsVideo);
            values.put("IsMultiple", param.IsMultipleImage);
            values.put("ThumbnailUrl", param.ThumbnailOnlineUrl);
            // Inserting Row
            App.SqDb.insert("HISTORY", null, values);
            // The listener is told only after the insert, so the history screen reloads with the
            // new row included.
            OnHistoryUpdate.OnHistoryDataUpdated();

        }
    }
}
