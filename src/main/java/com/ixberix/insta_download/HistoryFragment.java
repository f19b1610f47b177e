/*
 * Lists the download history in a RecyclerView and drives the adapter's delete, select-all and
 * undo modes from the options menu. onCreateView shows an empty list at once and starts
 * LoadHistory. LoadHistory imports entries from an XML history file into the HISTORY table when
 * that file parses, and otherwise reads the table newest first. Its onPostExecute hands the list
 * to OnHistoryLoadComplete, which installs a fresh adapter. OnHistoryDataUpdated reruns the load.
 * The menu has two states: normal, with only Delete all, and selection, with Delete, Select all
 * and Undo. Arguements must be called before onCreateView, because the adapter and the hashtag
 * handler both use the context it stores.
 */
package com.ixberix.insta_download;

import Helpers.App;
import Helpers.HashTagHelper;
import Helpers.HistoryFragmentRecyclerViewAdapter;
import Helpers.IOnHistoryLoadCompleted;
import Helpers.IOnHistoryReloaded;
import Helpers.MarginItemDecoration;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryFragment extends Fragment implements HashTagHelper.IOnHashTagClickListener,
        IOnHistoryLoadCompleted, IOnHistoryReloaded {

    /**
     * Set to the newest fragment in onCreate and never cleared, so GetInstance returns null until
     * a fragment has been created.
     */
    private static HistoryFragment Instance = null;
    /**
     * Stays null unless Arguements is called before onCreateView; the adapters and OpenOnInstagram
     * receive it as given.
     */
    private Activity CurrentContext;

    HistoryFragmentRecyclerViewAdapter HistoryAdapter;
    List<App.HistoryItem> ItemList;
    RecyclerView HistoryRecyclerView;
    /**
     * Null until onCreateOptionsMenu runs; onOptionsItemSelected switches their visibility between
     * the normal and selection states.
     */
    MenuItem DeleteAll , Delete, SelectAll, Undo;
    /**
     * Select-all toggle: 0 means the next tap selects every item, and 1 means the next tap clears
     * them.
     */
    int SelectAllCount = 0;

    public HistoryFragment() {
    }

    public static HistoryFragment GetInstance() {
        return Instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Instance = this;
    }

    public void Arguements(Activity context) {
        CurrentContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        HistoryRecyclerView = (RecyclerView)rootView.findViewById(R.id.HistoryRecyclerView);

        HistoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        RecyclerView.ItemDecoration itemDecoration = new MarginItemDecoration(10);

        HistoryRecyclerView.addItemDecoration(itemDecoration);

        // This empty list only lets the view show before loading ends; OnHistoryLoadComplete
        // replaces the whole adapter rather than filling this list.
        ItemList  = new ArrayList<App.HistoryItem>();

        HistoryAdapter = new HistoryFragmentRecyclerViewAdapter(CurrentContext, ItemList, HistoryFragment.this);

        HistoryRecyclerView.setAdapter(HistoryAdapter);

        new LoadHistory(HistoryFragment.this).execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_his_options, menu);

        // Only Delete all shows at first; choosing it hides itself and reveals the other three.
        DeleteAll = menu.findItem(R.id.item_delete_all);
        DeleteAll.setVisible(true);

        Delete = menu.findItem(R.id.item_delete);
        Delete.setVisible(false);

        SelectAll = menu.findItem(R.id.item_select_all);
        SelectAll.setVisible(false);

        Undo = menu.findItem(R.id.item_undo);
        Undo.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.item_delete_all:
                // Entering selection mode swaps the menu to the three selection actions and tells
                // the adapter to start the sweep.
                DeleteAll.setVisible(false);
                Delete.setVisible(true);
                SelectAll.setVisible(true);
                Undo.setVisible(true);
                HistoryAdapter.DeleteSweepItem(true);
                break;
            case R.id.item_delete:
                // Leaving selection mode resets the toggle, as undo does.
                SelectAllCount = 0;
                DeleteAll.setVisible(true);
                Delete.setVisible(false);
                SelectAll.setVisible(false);
                Undo.setVisible(false);
                // UndoItem follows DeleteItem, the same call the Undo case makes, so both ways out
                // of selection end with the adapter in the same state.
                HistoryAdapter.DeleteItem();
                HistoryAdapter.UndoItem();
                break;
            case R.id.item_undo:
                SelectAllCount = 0;
                DeleteAll.setVisible(true);
                Delete.setVisible(false);
                SelectAll.setVisible(false);
                Undo.setVisible(false);
                HistoryAdapter.UndoItem();
                break;
            case R.id.item_select_all:
                // The first tap selects all and sets the count to 1; a second tap clears all and
                // resets it to 0.
                if(SelectAllCount == 0){
                    HistoryAdapter.SelectAllItem(true);
                    SelectAllCount++;
                }else {
                    HistoryAdapter.SelectAllItem(false);
                    SelectAllCount = 0;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnHashTagClicked(String hashTag) {
        HashTagHelper.OpenOnInstagram(CurrentContext, hashTag);
    }

    @Override
    public void OnHistoryLoadComplete(List<App.HistoryItem> InstagramItemsList) {
        // A new adapter is built around the loaded list, and HistoryAdapter is reassigned, so
        // later menu actions reach this adapter and not the one made in onCreateView.
        HistoryAdapter = new HistoryFragmentRecyclerViewAdapter(CurrentContext, InstagramItemsList, HistoryFragment.this);

        HistoryRecyclerView.setAdapter(HistoryAdapter);
    }

    @Override
    public void OnHistoryDataUpdated() {
        // A reload first checks again for a new XML file, so entries written there since the last
        // load are imported before anything is shown.
        new LoadHistory(HistoryFragment.this).execute();
    }

    public class LoadHistory extends AsyncTask {
        IOnHistoryLoadCompleted HistoryLoad;
        /**
         * This list shadows the fragment's ItemList of the same name and is the one onPostExecute
         * hands back.
         */
        List<App.HistoryItem> ItemList = new ArrayList<App.HistoryItem>();

        public LoadHistory(IOnHistoryLoadCompleted callback) {
            HistoryLoad = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // A non-empty result means the XML file held new entries. They are inserted into
                // the table and become the whole result, so rows already in the table are not
                // shown on this load.
                ItemList = ReadNewHistory();
                if (ItemList.size() > 0) {
                    for(App.HistoryItem item : ItemList){
                        ContentValues Data = new ContentValues();
                        Data.put("Url" , item.VideoLink);
                        Data.put("Title" , item.VideoTitle);
                        Data.put("VideoPlayUrl", item.VideoDownloadUrl);
                        Data.put("VideoLocalPath", item.VideoFileNameOnLocalDevice);
                        // The booleans are stored through ContentValues and read back below as
                        // integers greater than zero.
                        Data.put("IsVideo", item.IsVideo);
                        Data.put("IsMultiple", item.IsMultipleImage);
                        Data.put("ThumbnailUrl", item.VideoThumbnail);
                        App.SqDb.insert("HISTORY", null, Data);
                    }
                } else {
                    // Rows come back newest first by descending VideoId.
                    Cursor cursor = App.SqDb.rawQuery("SELECT * FROM HISTORY ORDER BY VideoId DESC" , null);
                    cursor.moveToFirst();
                    // On an empty table moveToFirst fails and the count is 0, so the loop is
                    // skipped and the list stays empty.
                    if(cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            App.HistoryItem HItem = new App.HistoryItem();
                            HItem.VideoId = cursor.getInt(cursor.getColumnIndex("VideoId"));
                            HItem.VideoLink =cursor.getString(cursor.getColumnIndex("Url"));
                            HItem.VideoTitle =cursor.getString(cursor.getColumnIndex("Title"));
                            HItem.VideoDownloadUrl = cursor.getString(cursor.getColumnIndex("VideoPlayUrl"));
                            HItem.VideoFileNameOnLocalDevice = cursor.getString(cursor.getColumnIndex("VideoLocalPath"));
                            HItem.IsVideo = cursor.getInt(cursor.getColumnIndex("IsVideo")) > 0;
                            HItem.IsMultipleImage = cursor.getInt(cursor.getColumnIndex("IsMultiple")) > 0;
                            HItem.VideoThumbnail= cursor.getString(cursor.getColumnIndex("ThumbnailUrl"));
                            ItemList.add(HItem);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        List<App.HistoryItem> ReadNewHistory() throws XmlPullParserException, IOException {
            List<App.HistoryItem> list = new ArrayList<App.HistoryItem>();
            File file = new File(App.XmlHistoryFilePath);
            if (file.exists()) {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                FileInputStream in = new FileInputStream(file);
                try {
                    // With namespaces off, every require call below matches by plain tag name with
                    // a null namespace.
                    xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser find the encoding itself.
                    xmlPullParser.setInput(in, null);
                    // This moves to the root element, which ReadDataFeed requires to be Video.
                    xmlPullParser.nextTag();
                    list = ReadDataFeed(xmlPullParser);
                    // The file is deleted only after a full parse, so its entries are imported once.
                    file.delete();
                } catch (XmlPullParserException | NumberFormatException e) {
                    // A file that can't be read gives no entries, so the table is read; the file
                    // remains.
                    e.printStackTrace();
                } finally {
                    // The stream is closed on every path, including a parse failure the catch
                    // above absorbs.
                    in.close();
                }
            }
            return list;
        }

        /**
         * Reads a root Video element whose Data children each become one history entry. Any other
         * child element is skipped whole. The loop stops at the closing Video tag, and Next throws
         * if the file ends first.
         */
        private List ReadDataFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            List HistoryList = new ArrayList();

            parser.require(XmlPullParser.START_TAG, null, "Video");
            while (Next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name.equals("Data")) {
                    HistoryList.add(ReadHistoryEntry(parser));
                } else {
                    Skip(parser);
                }
            }
            return HistoryList;
        }

        /**
         * Reads one Data element whose field elements may come in any order. A field that is
         * missing keeps whatever new App.HistoryItem() gave it. Unknown elements are skipped with
         * their contents.
         */
        private App.HistoryItem ReadHistoryEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Data");

            App.HistoryItem Item  = new App.HistoryItem();

            while (Next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("VideoId")) {
                    Item .VideoId = GetVideoId(parser);
                } else if (name.equals("Url")) {
                    Item.VideoLink = GetLink(parser);
                } else if (name.equals("Title")) {
                    Item.VideoTitle = GetTitle(parser);
                } else if (name.equals("VideoPlayUrl")) {
                    Item.VideoDownloadUrl = GetVideoDownloadUrl(parser);
                } else if (name.equals("VideoLocalPath")) {
                    Item.VideoFileNameOnLocalDevice = GetVideoLocalPath(parser);
                } else if (name.equals("IsVideo")) {
                    Item.IsVideo = GetIsVideo(parser);
                } else if (name.equals("IsMultiple")) {
                    Item.IsMultipleImage = GetIsMultiImage(parser);
                } else if (name.equals("ThumbnailUrl")) {
                    Item.VideoThumbnail = GetThumbnameUrl(parser);
                } else {
                    Skip(parser);
                }
            }
            return Item;
        }

        /**
         * An empty VideoId gives "" from ReadText, and Integer.parseInt then throws
         * NumberFormatException, which ReadNewHistory catches, leaving the file in place.
         */
        int GetVideoId(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "VideoId");
            String id = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "VideoId");

            return Integer.parseInt(id);
        }

        String GetLink(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Url");
            String link = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "Url");
            return link;
        }

        String GetTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Title");
            String Title = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "Title");
            return Title;
        }

        String GetVideoDownloadUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "VideoPlayUrl");
            String VideoPlaybackPath = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "VideoPlayUrl");
            return VideoPlaybackPath;
        }

        String GetVideoLocalPath(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "VideoLocalPath");
            String VideoLocationPath = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "VideoLocalPath");
            return VideoLocationPath;
        }

        boolean GetIsVideo(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "IsVideo");
            String isvideo = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "IsVideo");
            // "True", "true" and "TRUE" all give true; any other text, including an empty element,
            // gives false.
            return  isvideo.equalsIgnoreCase("True");
        }

        boolean GetIsMultiImage(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "IsMultiple");
            String isMulti = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "IsMultiple");
            return  isMulti.equalsIgnoreCase("True");
        }

        String GetThumbnameUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "ThumbnailUrl");
            String isMulti = ReadText(parser);
            parser.require(XmlPullParser.END_TAG, null, "ThumbnailUrl");
            return  isMulti;
        }

        /**
         * Called on a start tag. When text follows, it is returned and the parser moves to the end
         * tag. When the element is empty, next() already lands on the end tag and "" is returned.
         * Either way the caller's require(END_TAG) holds. For example, Title holding Hi gives
         * "Hi", and an empty Title gives "".
         */
        private String ReadText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Skips an element and everything inside it by counting depth, and ends on the element's
         * own end tag so the caller's loop goes on from there. For example, Extra holding one
         * empty child a goes 1, 2 at a's start, 1 at a's end, and 0 at Extra's end.
         */
        private void Skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (Next(parser)) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * The next event of a file whose tags must all close: a file cut off before its end tags
         * reaches its end, and that throws.
         */
        private int Next(XmlPullParser parser) throws XmlPullParserException, IOException {
            int Event = parser.next();
            if (Event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of file");
            return Event;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so OnHistoryLoadComplete can replace the adapter directly;
            // the list may be empty.
            HistoryLoad.OnHistoryLoadComplete(ItemList);
        }
    }
}
