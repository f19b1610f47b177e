/*
 * Shows a list of App.OtherImages in a RecyclerView laid out by a StaggeredGridLayoutManager. Each
 * cell is a square a third of the screen wide, with a video badge and a scale-in animation. The
 * adapter watches scrolling and asks an IOnLoadMoreListener for more items near the end, then asks
 * nothing more until SetLoaded is called. Cell clicks go from the holder back to the adapter
 * itself, which opens GalleryView for that one photo; long presses open an ImagePreviewer instead.
 */
package Helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixberix.insta_download.GalleryView;
import com.ixberix.insta_download.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class UserProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IOnClickListner
{
    /**
     * Base start delay in milliseconds for each cell's scale-in; AnimatePhoto adds 30 ms per
     * position.
     */
    private static final int PhotoAnimationDelay = 600;
    private static final Interpolator Interpolator = new DecelerateInterpolator();
    /**
     * Each holder reports clicks to the adapter that created it.
     */
    private IOnClickListner OnClickListener;

    /**
     * Once this is true AnimatePhoto does nothing. LastAnimatedItem holds the highest position
     * bound so far, and is -1 before any bind.
     */
    private boolean LockedAnimations = false;
    private int LastAnimatedItem = -1;
    /**
     * How many positions short of the end the scroll listener starts asking for a load.
     */
    private int VisibleThreshold = 5;

    private final List<App.OtherImages> Photos;
    private final Context CurrentContext;
    private final int CellSize;
    private RecyclerView RecyclerViews;
    private int TotalItemCount;
    private int LastVisibleItem;
    private boolean IsLoading;
    private IOnLoadMoreListener OnLoadMoreListener;

    public UserProfileAdapter(Context context,List<App.OtherImages> photos, RecyclerView recyclerView)
    {
        CurrentContext = context;
        // Integer third of the value from Utils.GetScreenWidth, used for both sides of every cell;
        // e.g. 1080 gives 360.
        CellSize = Utils.GetScreenWidth(context) / 3;
        Photos = photos;
        RecyclerViews = recyclerView;
        OnClickListener = this;

        // The cast needs the RecyclerView to have a StaggeredGridLayoutManager already set before
        // this adapter is built.
        final StaggeredGridLayoutManager LayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                TotalItemCount = LayoutManager.getItemCount();
                // Only the first span's last visible position is read. With 30 items and a value
                // of 25, the test is 30 <= 25 + 5, so a load is requested.
                LastVisibleItem = LayoutManager
                        .findLastVisibleItemPositions(null)[0];
                if (!IsLoading
                        && TotalItemCount <= (LastVisibleItem + VisibleThreshold)) {
                    // End has been reached
                    if (OnLoadMoreListener != null) {
                        OnLoadMoreListener.OnLoadMore();
                    }
                    // This is set even when no listener is registered, so no further request is
                    // made until SetLoaded clears it.
                    IsLoading = true;
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(CurrentContext).inflate(R.layout.item_photo, parent, false);
        // The cast works because inflating against the parent yields params made by the staggered
        // grid manager. Turning full span off keeps each cell to one column.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.width = layoutParams.height = CellSize;
        layoutParams.setFullSpan(false);
        view.setLayoutParams(layoutParams);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        BindPhoto((PhotoViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        return Photos.size();
    }

    private void BindPhoto(final PhotoViewHolder holder, int position)
    {
        Glide.with(CurrentContext).load(Photos.get(position).ImgUrl).centerCrop().into(holder.Photo);
        if (Photos.get(position).IsVideo)
            holder.IsVideo.setVisibility(View.VISIBLE);
        else
            holder.IsVideo.setVisibility(View.GONE);
        AnimatePhoto(holder);
        // This runs after AnimatePhoto, so the lock check there compares only against earlier
        // binds.
        if (LastAnimatedItem < position) LastAnimatedItem = position;
    }

    private void AnimatePhoto(PhotoViewHolder holder)
    {
        if (!LockedAnimations)
        {
            // Rebinding the holder at the highest position bound so far locks animations until
            // SetLockedAnimations(false) is called. That holder still animates this one time.
            if (LastAnimatedItem == holder.getPosition())
                SetLockedAnimations(true);

            // Later positions wait longer. For example, position 8 starts after 600 + 8 * 30 = 840
            // ms, then scales from 0 to 1 over 200 ms.
            long AnimationDelay = PhotoAnimationDelay + holder.getPosition() * 30;

            holder.PhotoRoot.setScaleY(0);
            holder.PhotoRoot.setScaleX(0);
            holder.PhotoRoot.animate().scaleY(1).scaleX(1).setDuration(200)
                    .setInterpolator(Interpolator).setStartDelay(AnimationDelay).start();
        }
    }

    public void SetLockedAnimations(boolean LockedAnimations)
    {
        this.LockedAnimations = LockedAnimations;
    }

    public void SetOnLoadMoreListener(IOnLoadMoreListener mOnLoadMoreListener) {
        this.OnLoadMoreListener = mOnLoadMoreListener;
    }

    public void SetLoaded() {
        IsLoading = false;
    }

    @Override
    public void OnItemClick(int Position, View v) {
        App.OtherImages otherImages = Photos.get(Position);
        List<App.ImageParam> imageItem = new ArrayList<>();
        App.ImageParam imageParam = new App.ImageParam();
        imageParam.ImgUrl = otherImages.ImgUrl;
        imageParam.IsVideo = otherImages.IsVideo;
        imageParam.InstagramUrl = otherImages.InstagramAppUrl;
        imageItem.add(imageParam);
        // The photo reaches GalleryView through the static App.ItemImage, so it must be set before
        // the activity starts.
        App.ItemImage = imageItem;
        CurrentContext.startActivity(new Intent(CurrentContext,GalleryView.class));

    }

    @Override
    public void OnLongItemClick(int position, View v, ImageView photo) {
        new ImagePreviewer().Show(CurrentContext,photo);
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        FrameLayout PhotoRoot;
        ImageView Photo;
        ImageView IsVideo;

        public PhotoViewHolder(final View itemView)
        {
            super(itemView);
            PhotoRoot = (FrameLayout) itemView.findViewById(R.id.PhotoRoot);
            Photo = (ImageView) itemView.findViewById(R.id.Photo);
            IsVideo = (ImageView) itemView.findViewById(R.id.IsVideo);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A cell being removed or rebound has no adapter position, and opens nothing.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                OnClickListener.OnItemClick(getAdapterPosition(),v);
        }

        @Override
        public boolean onLongClick(View v) {
            OnClickListener.OnLongItemClick(getAdapterPosition(),v,Photo);
            // Returning false leaves the long press unconsumed, so the view can still deliver its
            // ordinary click when released.
            return false;
        }
    }

}
