/*
 * Builds the main screen once its size is known: a TrackPreview at the top, the track ListView
 * below it and an add button at the bottom right. addViews also creates Constants.items and the
 * adapter around it, and the Constants playback and export methods depend on both. addTrackWithUri
 * turns a picked content URI into a track map and appends it, and the adapter binds each map to a
 * SongCellView.
 */
package com.ellaren.mashup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainView extends RelativeLayout {

    private Context context;
    private TrackPreview preview;

    /**
     * Set by MainActivity; the add button forwards taps to it.
     */
    public Delegate delegate;

    private SongsListAdapter itemsAdapter;

    public void setDelegate(Delegate _delegate) {
        delegate = _delegate;
    }

    public MainView(Context _context) {
        super(_context);
        context = _context;
    }

    public MainView(Context _context, AttributeSet attrs) {
        super(_context , attrs );
        context = _context;
    }

    /**
     * Called once after layout, since it reads getWidth and getHeight. The preview is added and
     * filled before the list, whose height is this view's height minus the preview's height at
     * that moment.
     */
    public void addViews() {
        Constants.totalWidth = getWidth();
        Constants.totalHeight = getHeight();

        setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topParams.addRule(ALIGN_PARENT_LEFT);
        topParams.addRule(ALIGN_PARENT_TOP);

        preview = new TrackPreview(context);
        preview.setLayoutParams(topParams);
        preview.setId(View.generateViewId());
        addView(preview);
        preview.addViews();

        Constants.preview = preview;

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(getHeight()-preview.getHeight()));
        listParams.addRule(RelativeLayout.BELOW, preview.getId());

        ListView trackList = new ListView(context);
        trackList.setLayoutParams(listParams);
        trackList.setBackgroundColor(Color.WHITE);
        trackList.setLongClickable(true);
        // Bottom padding of 100 dp with clipping off lets the last rows scroll up past the add
        // button in the bottom-right corner.
        trackList.setPadding(0, 0, 0, Constants.densityPixels(100));
        trackList.setClipToPadding(false);


        // Returning true consumes the long press, so no click follows it.
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("long click", ""+position );
                return true;
            }
        });

        addView(trackList);

        // A fresh list is published in Constants, and the adapter wraps that same list, so changes
        // made through Constants show after notifyDataSetChanged.
        Constants.items = new ArrayList<Map>();

        Map map = new HashMap<String, String>();
        map.put("name", "Hello (Adele)");
        map.put("length", "05:34");
        map.put("uri", "");
        map.put("duration", "334524");
        map.put("left", "12345");
        map.put("right", "224524");

        itemsAdapter = new SongsListAdapter(context, Constants.items);
        Constants.adapter = itemsAdapter;
        trackList.setAdapter(itemsAdapter);


        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ImageButton addButton = new ImageButton(context);
        addButton.setImageResource(R.drawable.add_button);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setId(View.generateViewId());
        addButton.setLayoutParams(addParams);
        addView(addButton);

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a delegate is set are ignored.
                if (delegate != null) {
                    delegate.addButtonPressed();
                }
            }
        });

    }

    /**
     * Reads the display name from the content resolver and the duration from a short-lived
     * MediaPlayer. It stores a map whose trim range is the whole track (left 0, right equal to the
     * duration), with seek 0 and not playing. Length is mm:ss from whole seconds, e.g. 334524 ms
     * gives 334 s and "05:34".
     */
    public void addTrackWithUri(Uri _uri) {

        Cursor returnCursor =
                context.getContentResolver().query(_uri, null, null, null, null);

        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();

        MediaPlayer mPlayer = MediaPlayer.create(context, _uri);
        int tSec = mPlayer.getDuration() / 1000;


        int min = tSec / 60;
        int sec = tSec % 60;

        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        String length = String.format("%02d:%02d", min, sec);

        Map map = new HashMap<String, String>();
        map.put("name", name);
        map.put("length", length);
        map.put("uri", _uri.toString());
        map.put("duration", "" + mPlayer.getDuration());
        map.put("left", "0");
        map.put("right", "" + mPlayer.getDuration());
        mPlayer.release();
        map.put("isPlaying", "false");
        map.put("seek", "0");

        // Stays empty when the MediaStore lookup below finds no row.
        String filePath = "";
        Log.d("uri", _uri.getPath());
        // Media id is the part after ':' or, failing that, the last path segment
        String wholeID;
        // For example, a path ending "audio:42" gives "42", and "/external/audio/media/42" gives
        // "42".
        if (_uri.getPath().split(":").length > 1) {
            wholeID = _uri.getPath().split(":")[1];
        } else {
            wholeID = _uri.getPath().split("/")[_uri.getPath().split("/").length-1];
        }

        String column[] = { MediaStore.Audio.Media.DATA };
        String sel = MediaStore.Audio.Media._ID + "=?";

        // Looks up that id in the external audio table for its DATA column, the file path that
        // checkFormats and writeFromTrack open.
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ wholeID }, null);
        int columnIndex = cursor.getColumnIndex(column[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();

        map.put("filePath", filePath);

        // Appended last; the preview and the list are then refreshed.
        Constants.items.add(map);
        preview.updateViews();
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are SongCellViews. A cell is built and given its subviews only when none is recycled.
     * Text and position are set on every bind, because a recycled cell may have shown another row.
     */
    private class SongsListAdapter extends ArrayAdapter<Map> {
        public SongsListAdapter(Context context, ArrayList<Map> items) {
            super(context, 0, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SongCellView cellView = (SongCellView)convertView;
            if (cellView == null) {
                cellView = new SongCellView(context);
                RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                cellView.setLayoutParams(cellParams);
                cellView.position = position;
                cellView.addViews();
            }
            cellView.trackName.setText((String)Constants.items.get(position).get("name"));
            cellView.length.setText((String)Constants.items.get(position).get("length"));
            cellView.position = position;
            cellView.updateCellView();
            return cellView;
        }
    }
}
