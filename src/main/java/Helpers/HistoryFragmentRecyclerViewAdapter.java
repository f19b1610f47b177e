/*
 * Binds a list of App.HistoryItem to rows that show a thumbnail, a hashtag-aware title, and either
 * an options button or a selection checkbox, and turns taps into a gallery view, a sheet of
 * actions or deletions. A tap on the row itself goes from HistoryRecyclerHolder to
 * RecyclerViewListClicked. Taps on child views reach onClick, which reads the bound item from the
 * view's tag. A single delete takes the item out of the list at once but deletes its HISTORY row
 * only when the undo snackbar closes without UNDO. The bulk delete through SelectedList removes
 * rows right away. The list given to the constructor is held by reference and changed in place.
 */
package Helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberix.insta_download.GalleryView;
import com.ixberix.insta_download.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Adapter For History Fragments
//Multiple Select
//Delete All
//Show Options
//Show GalleryView
//Show Snackbar To Undo Recently Removed
//Post Title

public class HistoryFragmentRecyclerViewAdapter extends RecyclerView.Adapter implements View.OnClickListener, IRecyclerViewClickListener
{
    /**
     * Holds the views of one row. A tap on the row itself is passed to the listener with the row's
     * adapter position, while the child buttons get their listeners in onBindViewHolder.
     */
    public class HistoryRecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView VideoThumb,VideoPlayIcon,MultiplePhotos;
        public TextView VideoTitle,PlayVideo,DeleteVideo;
        public ImageView VideoOptions;
        public CheckBox VideoChkBox;

        /**
         * This is the adapter itself, passed in by onCreateViewHolder, so row taps end in
         * RecyclerViewListClicked.
         */
        IRecyclerViewClickListener OnClick;

        public HistoryRecyclerHolder(View view, HistoryFragmentRecyclerViewAdapter Adap,IRecyclerViewClickListener  Listener)
        {
            super(view);
            VideoThumb = view.findViewById(R.id.VideoThumb);
            VideoPlayIcon = view.findViewById(R.id.VideoPlayIcon);
            MultiplePhotos = view.findViewById(R.id.MultiplePhotos);
            VideoTitle = view.findViewById(R.id.VideoTitle);
            VideoOptions = view.findViewById(R.id.VideoOptions);
            VideoChkBox = view.findViewById(R.id.VideoChkBox);
            PlayVideo = view.findViewById(R.id.PlayVideo);
            DeleteVideo = view.findViewById(R.id.DeleteVideo);

            OnClick = Listener;

            // Runs once for each created holder rather than on each bind; onBindViewHolder later
            // only sets the text of this view.
            Adap.SetPost(VideoTitle);

            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View view)
        {
            // Adapter position is read at tap time, so rows shifted by earlier removals still map
            // to the right item; a row being removed has none and opens nothing.
            if(this.getAdapterPosition() != RecyclerView.NO_POSITION)
                OnClick.RecyclerViewListClicked(view,this.getAdapterPosition());
        }
    }

    /**
     * Looks up the item at the position the holder reports and opens it in the gallery, the same
     * path the play buttons take.
     */
    @Override
    public void RecyclerViewListClicked(View view, int Position)
    {
        App.HistoryItem HistoryItem = HistoryItemList.get(Position);
        OpenItems(HistoryItem);
    }

    /**
     * Must be an Activity rather than a plain Context, because the snackbar anchor needs
     * findViewById and the bottom sheet needs getLayoutInflater.
     */
    Activity CurrentContext;
    /**
     * This is the caller's own list object. Deletes and undo add to it and remove from it
     * directly, so the caller sees the same changes.
     */
    List<App.HistoryItem> HistoryItemList;
    /**
     * Rebuilt only by OnDataChanged from the IsSelected flags. The bulk DeleteItem() acts on it as
     * it was last rebuilt.
     */
    List<App.HistoryItem> SelectedList;
    HashTagHelper.IOnHashTagClickListener HashTagClick;
    /**
     * Holds the most recently opened sheet; every option handler dismisses through this field.
     */
    BottomSheetDialog BottomSheetDialog;


    public HistoryFragmentRecyclerViewAdapter(Activity context, List<App.HistoryItem> VideoList, HashTagHelper.IOnHashTagClickListener HashClick)
    {
        CurrentContext = context;
        HistoryItemList = VideoList;

        SelectedList = new ArrayList<>();


        HashTagClick = HashClick;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_history, parent, false);
        return new HistoryRecyclerHolder(v,this,this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        App.HistoryItem HistoryItem = HistoryItemList.get(position);

        HistoryRecyclerHolder HistoryHolder = (HistoryRecyclerHolder)holder;

        Glide.with(CurrentContext).load(HistoryItem.VideoThumbnail).into(HistoryHolder.VideoThumb);
        HistoryHolder.VideoTitle.setText(HistoryItem.VideoTitle);

        // Each state is set in both branches because holders are recycled; a branch left unset
        // would keep the look of the item the row showed last.
        if(HistoryItem.IsSelected)
        {
            HistoryHolder.VideoChkBox.setChecked(true);
        }
        else
        {
            HistoryHolder.VideoChkBox.setChecked(false);
        }

        if(HistoryItem.IsVideo)
        {
            HistoryHolder.VideoPlayIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            HistoryHolder.VideoPlayIcon.setVisibility(View.GONE);
        }

        if(HistoryItem.IsMultipleImage)
        {
            HistoryHolder.MultiplePhotos.setVisibility(View.VISIBLE);
        }
        else
        {
            HistoryHolder.MultiplePhotos.setVisibility(View.GONE);
        }

        // Selection mode shows the checkbox in place of the options button, so a row offers
        // exactly one of the two.
        if(HistoryItem.IsCheckBox)
        {
            HistoryHolder.VideoOptions.setVisibility(View.GONE);
            HistoryHolder.VideoChkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            HistoryHolder.VideoOptions.setVisibility(View.VISIBLE);
            HistoryHolder.VideoChkBox.setVisibility(View.GONE);
        }

        // Each tag is the bound item, keyed by the view's own id; onClick reads it back with
        // view.getId(), so key and id must match.
        HistoryHolder.VideoOptions.setTag(R.id.VideoOptions,HistoryItem);
        HistoryHolder.PlayVideo.setTag(R.id.PlayVideo,HistoryItem);
        HistoryHolder.DeleteVideo.setTag(R.id.DeleteVideo,HistoryItem);
        HistoryHolder.VideoPlayIcon.setTag(R.id.VideoPlayIcon,HistoryItem);
        HistoryHolder.VideoChkBox.setTag(R.id.VideoChkBox,HistoryItem);

        // All child taps go to the adapter's onClick, which tells them apart by view id.
        HistoryHolder.VideoOptions.setOnClickListener(this);
        HistoryHolder.PlayVideo.setOnClickListener(this);
        HistoryHolder.DeleteVideo.setOnClickListener(this);
        HistoryHolder.VideoPlayIcon.setOnClickListener(this);
        HistoryHolder.VideoChkBox.setOnClickListener(this);
    }

    @Override
    public int getItemCount()
    {
        return HistoryItemList.size();
    }

    @Override
    public void onClick(View view)
    {
        App.HistoryItem HisItem;
        int Position;
        switch (view.getId())
        {
            case R.id.DeleteVideo:
                // The index is looked up at tap time, so a row not yet bound again after a removal
                // still deletes its own item; a row already removed deletes nothing.
                HisItem = (App.HistoryItem) view.getTag(view.getId());
                Position = HistoryItemList.indexOf(HisItem);
                if(Position >= 0)
                    DeleteItem(HisItem,Position);
                break;
            // Opens the action sheet for the item bound to this row.
            case R.id.VideoOptions:
                HisItem = (App.HistoryItem) view.getTag(view.getId());
                OpenBottomSheet(HisItem);
                break;
            // The checkbox's new checked state becomes the item's IsSelected flag. OnDataChanged
            // then rebuilds SelectedList, so a later bulk delete sees this change.
            case R.id.VideoChkBox:
                HisItem = (App.HistoryItem) view.getTag(view.getId());
                CheckBox SelectedItem = (CheckBox)view;
                if(SelectedItem.isChecked())
                    HisItem.IsSelected = true;
                else
                    HisItem.IsSelected = false;

                notifyDataSetChanged();
                OnDataChanged();
                break;
            // The text button and the play icon both open the item in the gallery.
            case R.id.PlayVideo:
            case R.id.VideoPlayIcon:
                HisItem = (App.HistoryItem) view.getTag(view.getId());
                OpenItems(HisItem);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds SelectedList in list order from the items' flags. For items A (selected), B, C
     * (selected) it becomes [A, C]; with nothing selected it ends up empty.
     */
    void OnDataChanged()
    {
        SelectedList.clear();
        for(App.HistoryItem HistoryItem : HistoryItemList)
        {
            if(HistoryItem.IsSelected)
                SelectedList.add(HistoryItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets every item's flag to Select. After OnDataChanged, SelectedList holds the whole list for
     * true and nothing for false.
     */
    public void SelectAllItem(boolean Select)
    {
        for(App.HistoryItem HistoryItem : HistoryItemList)
        {
            HistoryItem.IsSelected = Select;
        }
        notifyDataSetChanged();
        OnDataChanged();
    }

    /**
     * Turns selection mode on or off for every row by setting IsCheckBox. The IsSelected flags and
     * SelectedList are left as they are.
     */
    public void DeleteSweepItem(boolean DeleteSweep)
    {
        for(App.HistoryItem HistoryItem : HistoryItemList)
        {
            HistoryItem.IsCheckBox = DeleteSweep;
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the selected items from the list and deletes their database rows.
     */
    public  void DeleteItem()
    {
        // Each selected item is deleted at once, with no undo. Removing items from HistoryItemList
        // leaves SelectedList untouched, so this loop is not disturbed.
        for(App.HistoryItem HistoryItem : SelectedList)
        {
            DeleteItem(HistoryItem);
        }
    }

    /**
     * Deletes the item's HISTORY rows immediately, then drops the item from the list by object
     * match and refreshes every row.
     */
    public void DeleteItem(App.HistoryItem HisItem)
    {
        // VideoId is passed as a bound argument rather than joined into the SQL text.
        App.SqDb.execSQL("DELETE FROM HISTORY WHERE VideoId = ?", new Object[]{HisItem.VideoId});
        HistoryItemList.remove(HisItem);
        notifyDataSetChanged();
    }

    /**
     * A single slot for the last single delete, read by UndoDelete and by ShowUndoSnackbar when it
     * builds its callback.
     */
    App.HistoryItem RecentlyDeletedItem;
    int RecentlyDeletedPosition;
    //Remove From List And Wait For Confirmation Before Deleting From Db
    public void DeleteItem(App.HistoryItem HisItem,int Position)
    {
        // Saved before removal so UndoDelete can put the item back at the same index.
        RecentlyDeletedItem = HisItem;
        RecentlyDeletedPosition = Position;

        // Removal is by index, so Position must be the item's current index in HistoryItemList.
        HistoryItemList.remove(Position);
        notifyItemRemoved(Position);
        // Rebinds the rows after the gap with their new positions. With five items and Position 1,
        // four remain and the range covers indices 1 to 3.
        notifyItemRangeChanged(Position, HistoryItemList.size() - Position);
        // The database row is not touched here; it is deleted only when the snackbar closes
        // without UNDO.
        ShowUndoSnackbar();
    }

    //After Confirmation Delete From Db.
    public void ConfirmDelete(App.HistoryItem HisItem)
    {
        // Deletes the item that the dismissed snackbar was shown for.
        App.SqDb.execSQL("DELETE FROM HISTORY WHERE VideoId = ?", new Object[]{HisItem.VideoId});
    }

    /**
     * Leaves selection mode and clears the selection on every item. It does not restore deleted
     * items or rebuild SelectedList.
     */
    public void UndoItem()
    {
        for(App.HistoryItem HistoryItem : HistoryItemList)
        {
            HistoryItem.IsCheckBox = false;
            HistoryItem.IsSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Attaches a HashTagHelper to the given title view, using the primary theme colour and the
     * click listener passed to the constructor.
     */
    void SetPost(TextView MyPost)
    {
        HashTagHelper HashTag = HashTagHelper.Creator.Create(ContextCompat.getColor(CurrentContext, R.color.colorPrimary),HashTagClick);
        HashTag.Handle(MyPost);
    }

    /**
     * Builds a fresh bottom sheet for the item on every call. Each option acts on HisItem and then
     * dismisses the sheet.
     */
    void OpenBottomSheet(final App.HistoryItem HisItem)
    {
        BottomSheetDialog = new BottomSheetDialog(CurrentContext);
        // Inflated with no parent, because the dialog supplies one through setContentView.
        View sheetView = CurrentContext.getLayoutInflater().inflate(R.layout.content_bottomsheet_options, null);

        LinearLayout Open = (LinearLayout) sheetView.findViewById(R.id.Open);
        Open.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                OpenItems(HisItem);
                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout CopyUrl = (LinearLayout) sheetView.findViewById(R.id.CopyUrl);
        CopyUrl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ClipboardManager clipboard = (ClipboardManager) CurrentContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the same for all three copy options; only the text differs:
                // the link here, then the title, then the hashtags.
                ClipData clip = ClipData.newPlainText("Instagram Link", HisItem.VideoLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(CurrentContext, "Link Copied To Clipboard.", Toast.LENGTH_SHORT).show();

                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout CopyCaption = (LinearLayout) sheetView.findViewById(R.id.CopyCaption);
        CopyCaption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ClipboardManager clipboard = (ClipboardManager) CurrentContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Instagram Link", HisItem.VideoTitle);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(CurrentContext, "Caption Copied To Clipboard.", Toast.LENGTH_SHORT).show();
                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout CopyHash = (LinearLayout) sheetView.findViewById(R.id.CopyHash);
        CopyHash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The caption's tags are found as the title's are coloured.
                TextView Caption = new TextView(CurrentContext);
                Caption.setText(HisItem.VideoTitle);
                // No click listener is given, because this TextView is never added to a layout and
                // only serves to collect the tags.
                HashTagHelper HashTag = HashTagHelper.Creator.Create(ContextCompat.getColor(CurrentContext, R.color.colorPrimary), null);
                HashTag.Handle(Caption);
                ClipboardManager clipboard = (ClipboardManager) CurrentContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The tags are joined with single spaces: tags x and y give the clip text "x y",
                // and no tags give an empty clip.
                ClipData clip = ClipData.newPlainText("Instagram Link", TextUtils.join(" ", HashTag.GetAllHashTags(true)));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(CurrentContext, "Hashtags Copied To Clipboard.", Toast.LENGTH_SHORT).show();
                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout OpenInstagram = (LinearLayout) sheetView.findViewById(R.id.OpenInstagram);
        OpenInstagram.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the stored link with whatever app handles ACTION_VIEW for it.
                Intent Open = new Intent(Intent.ACTION_VIEW,Uri.parse(HisItem.VideoLink));
                CurrentContext.startActivity(Open);
                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout DeleteLink = (LinearLayout) sheetView.findViewById(R.id.DeleteLink);
        DeleteLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // The item's current index, as rows may have shifted since it was bound.
                int Position = HistoryItemList.indexOf(HisItem);
                // indexOf returns -1 once the item is already gone from the list; then nothing is
                // deleted, though the sheet still closes.
                if(Position >= 0)
                    DeleteItem(HisItem,Position);
                BottomSheetDialog.dismiss();
            }
        });

        LinearLayout ShareLink = (LinearLayout) sheetView.findViewById(R.id.ShareLink);
        ShareLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(HisItem.IsMultipleImage)
                {
                    // Multi-image items keep their paths in one string separated by '|'. The bar
                    // is escaped because split takes a regex, so "a|b" gives [a, b].
                    String[] VideoPaths = HisItem.VideoFileNameOnLocalDevice.split("\\|");
                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                    List<Uri> Photos = new ArrayList<>();
                    for (String path : VideoPaths) {
                        // Each path is parsed as a Uri and passed through
                        // FilesProvider.GetPhotoUri before sharing.
                        Photos.add(FilesProvider.GetPhotoUri(CurrentContext,Uri.parse(path)));
                    }

                    // The cast holds because Photos was created as an ArrayList.
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) Photos);
                    sendIntent.setType("image/*");
                    CurrentContext.startActivity(sendIntent);
                }
                else
                {
                    File MediaFile = new File(HisItem.VideoFileNameOnLocalDevice);
                    // Only the single-file branch checks that the file exists; a missing file
                    // gives a toast instead of a share.
                    if(MediaFile.exists())
                    {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FilesProvider.GetPhotoUri(CurrentContext,MediaFile));
                        CurrentContext.startActivity(shareIntent);
                    }
                    else
                    {
                        Toast.makeText(CurrentContext,"Files Has Been Deleted.",Toast.LENGTH_SHORT).show();
                    }
                }
                BottomSheetDialog.dismiss();
            }
        });

        BottomSheetDialog.setContentView(sheetView);
        BottomSheetDialog.show();
    }

    /**
     * Replaces App.ItemImage with one entry per stored path, then starts GalleryView.
     */
    void OpenItems(App.HistoryItem HisItem)
    {
        String[] stringList = HisItem.VideoFileNameOnLocalDevice.split("\\|");
        // String.split returns at least one element, so an empty path string still yields one
        // empty entry and the gallery still opens.
        if(stringList.length>0)
        {
            App.ItemImage = new ArrayList<>();
            for (String s : stringList)
            {
                App.ImageParam IM = new App.ImageParam();
                IM.ImgUrl = s;
                // Any path containing ".mp4" counts as a video: clip.mp4 does, photo.jpg does not.
                IM.IsVideo = s.contains(".mp4");
                // Every entry carries the item's link.
                IM.InstagramUrl = HisItem.VideoLink;
                App.ItemImage.add(IM);
            }
            CurrentContext.startActivity(new Intent(CurrentContext, GalleryView.class));
        }
    }

    private void ShowUndoSnackbar()
    {
        // The snackbar is anchored on the activity's HistoryRecyclerView.
        Snackbar snackbar = Snackbar.make(CurrentContext.findViewById(R.id.HistoryRecyclerView), "Message Deleted.", Snackbar.LENGTH_INDEFINITE);

        // Tapping UNDO dismisses with DISMISS_EVENT_ACTION, which SnacksDismissed skips, so the
        // row stays in the database.
        snackbar.setAction("UNDO", view -> UndoDelete());
        // The custom duration replaces LENGTH_INDEFINITE, so the bar times out after 5000 ms, and
        // that timeout deletes the row.
        snackbar.setDuration(5000);
        // The callback takes RecentlyDeletedItem as it is now, so a later delete that changes the
        // field does not change which row this snackbar deletes.
        snackbar.addCallback(new SnacksDismissed(this, RecentlyDeletedItem));
        snackbar.show();
    }

    /**
     * Puts the item back at its saved index. With five items and a delete at index 2, four remain;
     * the item returns to index 2 and rows 2 to 4 are rebound.
     */
    private void UndoDelete()
    {
        HistoryItemList.add(RecentlyDeletedPosition,RecentlyDeletedItem);
        notifyItemInserted (RecentlyDeletedPosition);
        notifyItemRangeChanged(RecentlyDeletedPosition, HistoryItemList.size() - RecentlyDeletedPosition);
    }

    //Deletes From Db Once The Undo Snackbar Closes Without Undo
    public class SnacksDismissed extends Snackbar.Callback
    {
        private HistoryFragmentRecyclerViewAdapter Adapter;
        private App.HistoryItem Item;

        public SnacksDismissed(HistoryFragmentRecyclerViewAdapter adapter, App.HistoryItem item)
        {
            Adapter = adapter;
            Item = item;
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event)
        {
            // Every way of closing but the UNDO action commits the database delete.
            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
                Adapter.ConfirmDelete(Item);
        }

    }


}
