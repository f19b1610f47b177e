/*
 * Shows a list of App.ImageParam entries as swipeable pages, each a zoomable PhotoView loaded by
 * Glide, with a play button over video entries. instantiateItem inflates a page, adds it to the
 * container and returns the page view itself as its key. That is why isViewFromObject compares by
 * identity and destroyItem removes that same view. The play button stores its page index as a tag,
 * and onClick reads it back to open the entry in an external video player.
 */
package Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixberix.insta_download.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;

//Adapter For Gallery Pager
public class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
    Activity CurrentContext;
    LayoutInflater LayoutInflater;
    List<App.ImageParam> ImageList;

    public ImagePagerAdapter(Activity context, List<App.ImageParam> ImgList) {
        CurrentContext = context;
        LayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageList = ImgList;
    }

    @Override
    public int getCount() {
        return ImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The key returned by instantiateItem is the page view, so the two match only when they
        // are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = LayoutInflater.inflate(R.layout.content_photo_view, container, false);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.ImgPageView);
        ImageView VideoPlay = (ImageView) view.findViewById(R.id.VideoPreviewPlayButton);

        RequestOptions Options = new RequestOptions();
        // fitCenter scales the whole image to fit inside the page.
        Options.fitCenter();

        Glide.with(CurrentContext).load(ImageList.get(position).ImgUrl).apply(Options).into(photoView);

        if(ImageList.get(position).IsVideo)
            VideoPlay.setVisibility(View.VISIBLE);
        else
            VideoPlay.setVisibility(View.GONE);

        // The index is stored under the view's own id, so onClick can read it back with getId.
        VideoPlay.setTag(R.id.VideoPreviewPlayButton, position);
        photoView.setTag(R.id.ImgPageView, position);

        VideoPlay.setOnClickListener(this);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The cast requires the root of content_photo_view to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.VideoPreviewPlayButton:
                int Position = (int) v.getTag(v.getId());
                App.ImageParam CurrentImage = ImageList.get(Position);
                try
                {
                    // A downloaded file is handed on through the file provider, which players may
                    // read; a link is handed on as it is.
                    File Local = new File(CurrentImage.ImgUrl);
                    Uri Video = Local.exists() ? FilesProvider.GetPhotoUri(CurrentContext, Local) : Uri.parse(CurrentImage.ImgUrl);
                    Intent VideoIntent = new Intent(Intent.ACTION_VIEW, Video);
                    VideoIntent.setDataAndType(Video, "video/mp4");
                    // Lets the player read a file-provider Uri that it would otherwise be denied.
                    VideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    CurrentContext.startActivity(VideoIntent);
                }
                catch (Exception Ex)
                {
                    // Any failure, such as no installed app being able to play the video, is shown
                    // as a toast instead.
                    Toast.makeText(CurrentContext,Ex.getMessage(),Toast.LENGTH_SHORT).show();
                }
        }
    }
}
