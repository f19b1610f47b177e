/*
 * Pages through the shared App.ItemImage list in a pinch-to-zoom pager and keeps an "n/total"
 * counter in step with the selected page. The menu shares the current item, reposts it toward
 * Instagram, or opens its InstagramUrl. Sharing first treats the item's ImgUrl as a local file. If
 * no file is there, DownloadImages shows a progress bar and fetches the same string as a URL on
 * the Download task. FileDownloadCompleted then hides the bar and sends the share intent for the
 * saved file. CurrentPage is set by onPageSelected and read by every menu action.
 */
package com.ixberix.insta_download;

import Helpers.App;
import Helpers.FilesProvider;
import Helpers.IOnDownloadCompleted;
import Helpers.ImagePagerAdapter;
import Helpers.PinchToZoomViewPager;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GalleryView extends AppCompatActivity implements ViewPager.OnPageChangeListener, IOnDownloadCompleted  {


    private PinchToZoomViewPager ImageViewPager;
    private TextView ImageViewPagerCounter;
    private ProgressBar DownloadProgress;
    /**
     * Zero-based index into App.ItemImage; it starts at 0 because the pager opens on its first
     * page.
     */
    private int CurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageViewPager = (PinchToZoomViewPager)findViewById(R.id.ImageViewPager);
        ImageViewPagerCounter = (TextView) findViewById(R.id.ImageViewPagerConter);
        DownloadProgress = (ProgressBar) findViewById(R.id.DownloadProgress);

        // The adapter and the counter both read App.ItemImage, so the page count and the total
        // shown come from the same list.
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(GalleryView.this, App.ItemImage);
        ImageViewPager.setAdapter(imagePagerAdapter);

        // The counter is set by hand for the opening page because onPageSelected only fires on a
        // change; with 5 items it reads 1/5.
        ImageViewPagerCounter.setText(1 + "/" + App.ItemImage.size());
        ImageViewPager.addOnPageChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //do nothing

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so position 2 of 5 items shows 3/5.
        ImageViewPagerCounter.setText((position + 1) + "/" + App.ItemImage.size() );
        CurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //do nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            finish();
        else if(item.getItemId() == R.id.item_share){
            // ImgUrl is tried as a local path first; when no file exists there, the same string is
            // downloaded as a URL below.
            File imageFile = new File(App.ItemImage.get(CurrentPage).ImgUrl);
            if (imageFile.exists() ) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, FilesProvider.GetPhotoUri(GalleryView.this, imageFile));
                startActivity(intent);
            } else {
                // An empty share target sends the completion callback to its plain-share branch,
                // which lets the user pick any app.
                DownloadImages(App.ItemImage.get(CurrentPage).ImgUrl, App.ItemImage.get(CurrentPage).IsVideo,"");
            }

        }else if(item.getItemId() == R.id.item_open_in){

            // Any app that handles ACTION_VIEW for this URI can take it, such as a browser.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.ItemImage.get(CurrentPage).InstagramUrl));
            startActivity(viewIntent);

        } else if (item.getItemId() == R.id.item_repost) {
            File imageFile = new File(App.ItemImage.get(CurrentPage).ImgUrl);
            if (imageFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, FilesProvider.GetPhotoUri(GalleryView.this, imageFile));
                // The intent is pinned to Instagram only when that package has a launch intent;
                // otherwise the system offers every app that takes images.
                if (getPackageManager().getLaunchIntentForPackage(App.InstagramPackage) != null) {
                    intent.setPackage(App.InstagramPackage);
                }
                startActivity(intent);
            } else {
                // The "Instagram" target travels through the Download task to
                // FileDownloadCompleted, which repeats the pinned repost once the file is saved.
                DownloadImages(App.ItemImage.get(CurrentPage).ImgUrl, App.ItemImage.get(CurrentPage).IsVideo,"Instagram");
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress bar shown here is hidden only in FileDownloadCompleted, which the Download task
     * calls when it finishes, whatever the outcome.
     */
    void DownloadImages(String Url, boolean IsVideo, String ShareLocation) {
        DownloadProgress.setVisibility(View.VISIBLE);
        String FileSavePath = GetFileName(Url, IsVideo);
        new Download(Url, FileSavePath,ShareLocation, GalleryView.this).execute();
    }

    private String GetFileName(String Url, boolean IsVideo) {
        String FileLocation = "";
        if (!TextUtils.isEmpty(Url)) {
            if (IsVideo)
                FileLocation =  App.CombinePath(App.VideoPath , Uri.parse(Url).getLastPathSegment());
            else
                FileLocation = App.CombinePath(App.ImagePath,  Uri.parse(Url).getLastPathSegment());
        }
        return FileLocation;
    }

    @Override
    public void FileDownloadCompleted(String FileName, String ShareLocation) {
        // The bar is hidden before the file check, so a failed download still clears it.
        DownloadProgress.setVisibility(View.GONE);
        // Only the "Instagram" target pins the package; any other target falls through to a plain
        // share.
        if(ShareLocation == "Instagram"){
            File imageFile = new File(FileName);
            if (imageFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, FilesProvider.GetPhotoUri(GalleryView.this, imageFile));
                if (getPackageManager().getLaunchIntentForPackage(App.InstagramPackage) != null) {
                    intent.setPackage(App.InstagramPackage);
                }
                startActivity(intent);
            }
        }else{
            File imgFile = new  File(FileName);

            // A failed download leaves no file, so nothing is shared and only the bar disappears.
            if(imgFile.exists()){
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FilesProvider.GetPhotoUri(GalleryView.this, imgFile));
                startActivity(shareIntent);
            }
        }
    }

    /**
     * Copies DownloadUrl to SaveLocation on a worker thread. It then reports SaveLocation and
     * ShareWhere to the callback whether or not the copy succeeded; a failed copy leaves no file,
     * and the callback checks that the file exists.
     */
    public class Download extends AsyncTask{

        String DownloadUrl,SaveLocation,ShareWhere;
        /**
         * Called from onPostExecute, so FileDownloadCompleted runs on the UI thread and can start
         * activities.
         */
        IOnDownloadCompleted OnDownloaded;

        public Download(String downloadUrl, String saveLocation,String shareWhere, IOnDownloadCompleted onDownloaded) {
            DownloadUrl = downloadUrl;
            SaveLocation = saveLocation;
            ShareWhere = shareWhere;
            OnDownloaded = onDownloaded;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The connection made here is used only for its content length; url.openStream
                // below opens a second connection for the bytes.
                URL url = new URL(DownloadUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length is the denominator of the progress percentage; it is -1 when
                // the server sends none.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(SaveLocation);
                // The file is copied in 1 KB reads, and each read publishes a new percentage.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // With a content length of 2048, the second 1024-byte read gives total 2048
                    // and publishes 100.
                    publishProgress( (int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A part of a file is not kept, so the callback finds none to share.
                new File(SaveLocation).delete();
            }
            // No result is produced; onPostExecute reports SaveLocation and ShareWhere instead.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            OnDownloaded.FileDownloadCompleted(SaveLocation,ShareWhere);
        }
    }


}
