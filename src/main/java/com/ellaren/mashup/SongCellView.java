/*
 * Builds one list row for the Constants.items entry at position: a play/pause button, a delete
 * button, the name and length labels, and below them a RangeSeekBar for the same entry. addViews
 * creates the children once, after position is set. updateCellView refreshes the play icon and
 * copies position into the seek bar before redrawing it, so the row follows any change to
 * position. Both buttons call Constants helpers and do nothing while Constants.preview is playing.
 */
package com.ellaren.mashup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SongCellView extends RelativeLayout {

    public TextView trackName;
    public TextView length;
    public ImageButton playButton;
    /**
     * Index into Constants.items. It must be set before addViews, which reads the entry and passes
     * the index to the seek bar.
     */
    public int position;
    public ImageButton deleteButton;
    public RangeSeekBar rangeSeekBar;

    private Context context;


    public SongCellView(Context _context) {
        super(_context);
        // Only this constructor makes the cell long-clickable.
        this.setLongClickable(true);
        context = _context;
    }

    public SongCellView(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
    }

    public void addViews() {
        setGravity(Gravity.LEFT | Gravity.TOP);

        RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        playButton = new ImageButton(context);
        // Any "isPlaying" value other than "false" shows the pause icon.
        if(Constants.items.get(position).get("isPlaying") == "false") {
            playButton.setImageResource(R.drawable.sub_play_button);
        }
        else {
            playButton.setImageResource(R.drawable.sub_pause_button);
        }
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setId(View.generateViewId());
        playButton.setLayoutParams(playParams);

        addView(playButton);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the preview plays, clicks are ignored. Otherwise the click toggles this
                // item between playing and stopped.
                if(!Constants.preview.isPlaying) {
                    if(Constants.items.get(position).get("isPlaying")=="false") {
                        Constants.playWithPostion(position);
                    }
                    else {
                        Constants.stopItemAtPosition(position);
                    }
                }

            }
        });

        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        deleteButton = new ImageButton(context);
        deleteButton.setBackgroundColor(Color.TRANSPARENT);
        deleteButton.setImageResource(R.drawable.delete_button);
        deleteButton.setId(View.generateViewId());
        deleteButton.setLayoutParams(deleteParams);

        addView(deleteButton);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Constants.preview.isPlaying) {
                    // Deletion is blocked during preview playback, like play.
                    Constants.deleteAtPosition(position);
                }
            }
        });

        // The name spans the gap between the play and delete buttons, 13dp from the top.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
        textParams.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
        textParams.topMargin = Constants.densityPixels(13);

        trackName = new TextView(context);
        trackName.setId(View.generateViewId());
        trackName.setLayoutParams(textParams);
        trackName.setBackgroundColor(Color.TRANSPARENT);
        trackName.setTextColor(Color.BLACK);
        trackName.setText((String)Constants.items.get(position).get("name"));
        trackName.setTextSize(16);

        addView(trackName);

        RelativeLayout.LayoutParams lengthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lengthParams.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
        lengthParams.addRule(RelativeLayout.BELOW, trackName.getId());


        length = new TextView(context);
        length.setId(View.generateViewId());
        length.setLayoutParams(lengthParams);
        length.setBackgroundColor(Color.TRANSPARENT);
        length.setTextColor(Color.GRAY);
        length.setText((String)Constants.items.get(position).get("length"));
        length.setTextSize(11);

        addView(length);

        RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The seek bar sits full-width under the play button.
        seekParams.addRule(RelativeLayout.BELOW, playButton.getId());

        rangeSeekBar = new RangeSeekBar(context);
        rangeSeekBar.setLayoutParams(seekParams);
        // Must precede rangeSeekBar.addViews, which reads the entry at this index.
        rangeSeekBar.position = position;

        addView(rangeSeekBar);

        rangeSeekBar.addViews();
    }

    public void updateCellView() {
        if(Constants.items.get(position).get("isPlaying") == "false") {
            playButton.setImageResource(R.drawable.sub_play_button);
        }
        else {
            playButton.setImageResource(R.drawable.sub_pause_button);
        }

        // Copied on every update so the seek bar reads the same entry as this cell.
        rangeSeekBar.position = position;

        rangeSeekBar.updateSeekBar();
    }
}
