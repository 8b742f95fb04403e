/*
 * Draws a trim-range control for one entry of Constants.items, picked by the public position
 * field, and keeps that entry's "left", "right" and "seek" millisecond strings in step with the
 * user's drags. addViews must run first, after position is set. It reads the entry, builds two
 * gray end bars with time labels, two range pointers, a center track and a seek pointer, and
 * attaches touch listeners. Each drag turns a raw screen x into milliseconds against
 * Constants.totalWidth, writes the result back into the shared map and, for the range pointers,
 * asks Constants.preview to refresh. updateSeekBar runs the reverse path: it reads the map and
 * resizes the bars and moves the pointers to match.
 */
package com.ellaren.mashup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RangeSeekBar extends RelativeLayout {

    private RelativeLayout leftBar;
    private RelativeLayout rightBar;
    private RelativeLayout centerBar;
    private ImageView leftPointer;
    private ImageView rightPointer;
    private ImageView seekPointer;
    private TextView leftText;
    private TextView rightText;

    /**
     * Decoded only to read widths: half of a bitmap's width is subtracted so the pointer image
     * centers on a bar edge or on the finger.
     */
    private Bitmap bitmap;
    private Bitmap seekmap;
    private int left;           // [0-duration]
    private int right;        // [0-duration]
    private int seek;
    private int duration;
    /**
     * Index into Constants.items. It must be set before addViews or updateSeekBar, because both
     * read that entry.
     */
    public  int position;

    private Context context;

    public RangeSeekBar(Context _context) {
        super(_context);
        context = _context;
    }

    public RangeSeekBar(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
    }

    public void addViews() {
        // Map values are stored as strings, so each is parsed here. A missing or non-numeric value
        // throws NumberFormatException.
        left = Integer.valueOf((String)Constants.items.get(position).get("left"));
        right = Integer.valueOf((String)Constants.items.get(position).get("right"));
        duration = Integer.valueOf((String)Constants.items.get(position).get("duration"));
        seek = Integer.valueOf((String)Constants.items.get(position).get("seek"));

        // These bitmaps are never drawn; the ImageViews load the same resources themselves.
        bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pointer);
        seekmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.seek_pointer);

        RelativeLayout.LayoutParams leftTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftTextParams.leftMargin = Constants.densityPixels(15);

        leftText = new TextView(context);
        leftText.setId(View.generateViewId());
        leftText.setLayoutParams(leftTextParams);
        leftText.setBackgroundColor(Color.TRANSPARENT);
        leftText.setTextColor(Color.GRAY);
        // Milliseconds are shown as minutes:seconds with minutes uncapped, e.g. 125000 ms gives
        // 125 s and "02:05".
        leftText.setText(String.format("%02d:%02d",left/1000/60,left/1000%60));
        leftText.setPadding(0,Constants.densityPixels(10),0,0);
        leftText.setTextSize(11);

        addView(leftText);

        // The left bar starts 1dp wide and 3dp tall. Its width later grows to mark the span
        // trimmed off the start.
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(Constants.densityPixels(1), Constants.densityPixels(3));
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.BELOW,leftText.getId());
        leftParams.leftMargin = leftTextParams.leftMargin;

        leftBar = new RelativeLayout(context);
        leftBar.setId(View.generateViewId());
        leftBar.setLayoutParams(leftParams);
        leftBar.setBackgroundColor(Color.GRAY);

        addView(leftBar);

        RelativeLayout.LayoutParams leftPointerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftPointerParams.addRule(RelativeLayout.BELOW,leftBar.getId());
        leftPointerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Centers the pointer on the left bar's right edge: the bar's margin plus its 1dp width,
        // minus half the pointer image.
        leftPointerParams.leftMargin = leftParams.leftMargin + Constants.densityPixels(1) - bitmap.getWidth() / 2;

        leftPointer = new ImageView(context);
        leftPointer.setImageResource(R.drawable.pointer);
        leftPointer.setLayoutParams(leftPointerParams);
        leftPointer.setPadding(0, 0, 0, Constants.densityPixels(20));

        addView(leftPointer);

        RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightTextParams.rightMargin = leftTextParams.leftMargin;

        rightText = new TextView(context);
        rightText.setId(View.generateViewId());
        rightText.setLayoutParams(rightTextParams);
        rightText.setBackgroundColor(Color.TRANSPARENT);
        rightText.setTextColor(Color.GRAY);
        rightText.setPadding(0,Constants.densityPixels(10),0,0);
        rightText.setText(String.format("%02d:%02d",right/1000/60,right/1000%60));
        rightText.setTextSize(11);

        addView(rightText);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(Constants.densityPixels(1), Constants.densityPixels(3));
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Anchored below leftText, like the left bar, so both end bars sit on the same row.
        rightParams.addRule(RelativeLayout.BELOW, leftText.getId());
        rightParams.rightMargin = rightTextParams.rightMargin;

        rightBar = new RelativeLayout(context);
        rightBar.setId(View.generateViewId());
        rightBar.setLayoutParams(rightParams);
        rightBar.setBackgroundColor(Color.GRAY);

        addView(rightBar);

        RelativeLayout.LayoutParams rightPointerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed below leftBar so the right pointer shares the left pointer's row.
        rightPointerParams.addRule(RelativeLayout.BELOW,leftBar.getId());
        rightPointerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rightPointerParams.rightMargin = rightParams.rightMargin + Constants.densityPixels(1) - bitmap.getWidth() / 2;

        rightPointer = new ImageView(context);
        rightPointer.setImageResource(R.drawable.pointer);
        rightPointer.setLayoutParams(rightPointerParams);
        rightPointer.setPadding(0, 0, 0, Constants.densityPixels(20));
        addView(rightPointer);

        // Both sides are anchored with RIGHT_OF and LEFT_OF, so RelativeLayout sizes the track to
        // the gap between the bars instead of the fixed 1000dp.
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(Constants.densityPixels(1000), Constants.densityPixels(3));
        centerParams.addRule(RelativeLayout.RIGHT_OF, leftBar.getId());
        centerParams.addRule(RelativeLayout.LEFT_OF, rightBar.getId());
        centerParams.addRule(RelativeLayout.BELOW, leftText.getId());

        centerBar = new RelativeLayout(context);
        centerBar.setId(View.generateViewId());
        centerBar.setLayoutParams(centerParams);
        centerBar.setBackgroundResource(R.drawable.top_background);

        addView(centerBar);

        RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        seekParams.addRule(RelativeLayout.ABOVE,centerBar.getId());
        seekParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The seek pointer starts centered on the left bar's left edge, which is time zero,
        // whatever the stored seek is. Only updateSeekBar moves it to the stored value.
        seekParams.leftMargin = leftParams.leftMargin - seekmap.getWidth() / 2;

        seekPointer = new ImageView(context);
        seekPointer.setId(View.generateViewId());
        seekPointer.setLayoutParams(seekParams);
        seekPointer.setPadding(0, Constants.densityPixels(10), 0, 0);

        seekPointer.setImageResource(R.drawable.seek_pointer);

        addView(seekPointer);

        // Moves the labels above the later-added pointers in drawing order, where they overlap.
        leftText.bringToFront();
        rightText.bringToFront();

        leftPointer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging is ignored while this item or the preview is playing. Returning false
                // leaves the touch unconsumed.
                if(Constants.items.get(position).get("isPlaying") == "true") {
                    return false;
                }
                else if(Constants.preview.isPlaying) {
                    return false;
                }

                // Only ACTION_MOVE changes anything. The true returned for the other actions,
                // including ACTION_DOWN, keeps the move events of the gesture coming to this
                // pointer.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The screen x is compared directly with the bars' parent-relative x. The
                    // mapping therefore holds when this view starts at the screen's left edge.
                    int x = (int) event.getRawX();
                    if(x >= leftBar.getX() && x < rightBar.getX()) {
                        // Getting positions;
                        RelativeLayout.LayoutParams pointerParams = (RelativeLayout.LayoutParams) leftPointer.getLayoutParams(); // left pointer params
                        // Centers the pointer under the finger.
                        pointerParams.leftMargin = x - bitmap.getWidth() / 2;
                        leftPointer.setLayoutParams(pointerParams);

                        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) leftBar.getLayoutParams(); // left bar params
                        // The bar stretches from its fixed left edge to the finger, so its width
                        // is the trimmed-off start in pixels.
                        barParams.width = x - (int)leftBar.getX();
                        leftBar.setLayoutParams(barParams);

                        // Move seek pointer
                        RelativeLayout.LayoutParams seekParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams(); //seek pointer params
                        // The seek pointer follows the new left bound.
                        seekParams.leftMargin = x - seekmap.getWidth()/2;
                        seekPointer.setLayoutParams(seekParams);

                        // Getting left value
                        left = (int) ((float)barParams.width / (Constants.totalWidth - barParams.leftMargin * 2) * duration);

                        // Setting texts;
                        Constants.items.get(position).put("left","" + left);
                        // left is the bar width over the usable track (totalWidth minus both side
                        // margins) times duration. For example, 150 px of a 600 px track with
                        // duration 240000 ms gives 60000 ms, shown as "01:00".
                        leftText.setText(String.format("%02d:%02d",left/1000/60,left/1000%60));

                        // Setting seek value
                        Constants.items.get(position).put("seek",Constants.items.get(position).get("left"));

                        // The seek value has just been reset to the new left, so the preview
                        // refreshes with both.
                        Constants.preview.updateViews();
                    }
                }
                return true;
            }
        });

        rightPointer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Constants.items.get(position).get("isPlaying") == "true") {
                    return false;
                }
                else if(Constants.preview.isPlaying) {
                    return false;
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = (int) event.getRawX();
                    // The finger must stay between the left bar's right edge and the right bar's
                    // right edge, so the right pointer cannot cross the left one.
                    if(x <= rightBar.getX() + rightBar.getWidth() && x > leftBar.getX() + leftBar.getWidth()) {
                        RelativeLayout.LayoutParams pointerParams = (RelativeLayout.LayoutParams) rightPointer.getLayoutParams(); // right pointer params
                        // The margin is measured from Constants.totalWidth, which stands in for
                        // the parent's width here.
                        pointerParams.rightMargin = Constants.totalWidth - x -bitmap.getWidth() / 2;
                        rightPointer.setLayoutParams(pointerParams);

                        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) rightBar.getLayoutParams(); // right bar params
                        // The bar spans from the finger to its own fixed right edge, so its width
                        // is the trimmed-off end in pixels.
                        barParams.width = (int)(rightBar.getX() + rightBar.getWidth()) - x;
                        rightBar.setLayoutParams(barParams);

                        //Move seek pointer
                        RelativeLayout.LayoutParams seekParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams(); // set seek pointer params
                        // centerBar's x from the last layout is the left bar's right edge, so the
                        // seek pointer snaps back to the left bound. The stored seek is reset to
                        // left to match.
                        seekParams.leftMargin = (int)centerBar.getX() - seekmap.getWidth()/2;
                        seekPointer.setLayoutParams(seekParams);

                        // Setting seek value
                        Constants.items.get(position).put("seek",Constants.items.get(position).get("left"));

                        // Getting right value
                        right = (int) (duration - (float)barParams.width / (Constants.totalWidth - barParams.rightMargin * 2) * duration);

                        // Setting texts;
                        Constants.items.get(position).put("right","" + right);
                        // right is duration minus the right bar's share of the track. For example,
                        // 150 px of 600 px with duration 240000 ms gives 180000 ms, shown as
                        // "03:00".
                        rightText.setText(String.format("%02d:%02d",right/1000/60,right/1000%60));
                        // Unlike left and right, a seek drag below does not trigger this refresh.
                        Constants.preview.updateViews();
                    }
                }
                return true;
            }
        });

        seekPointer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(Constants.items.get(position).get("isPlaying") == "true") {
                    return false;
                }
                else if(Constants.preview.isPlaying) {
                    return false;
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = (int)event.getRawX();

                    // Seek is confined between the left bar's right edge and the right bar's left
                    // edge.
                    if(x <= rightBar.getX() && x > leftBar.getX() + leftBar.getWidth()) {
                        RelativeLayout.LayoutParams pointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams(); // seek pointer params
                        pointerParams.leftMargin = x - seekmap.getWidth() / 2;
                        seekPointer.setLayoutParams(pointerParams);

                        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) leftBar.getLayoutParams(); // left bar params
                        // The offset is measured from the left bar's left edge, not its right, so
                        // seek uses the same time scale as left. For example, 300 px into a 600 px
                        // track with duration 240000 ms gives 120000 ms.
                        seek = (int) ((x - leftBar.getX()) / (Constants.totalWidth - barParams.leftMargin * 2) * duration);
                        Constants.items.get(position).put("seek","" + seek);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Redraws from the shared map, for example after another part of the program changes the
     * entry. It needs addViews to have run, because it reuses the views it created. Float division
     * keeps a zero duration from throwing: 0/0 casts to 0 and n/0 casts to Integer.MAX_VALUE.
     */
    public void updateSeekBar() {
        left = Integer.valueOf((String)Constants.items.get(position).get("left"));
        right = Integer.valueOf((String)Constants.items.get(position).get("right"));
        duration = Integer.valueOf((String)Constants.items.get(position).get("duration"));
        seek = Integer.valueOf((String)Constants.items.get(position).get("seek"));

        rightText.setText(String.format("%02d:%02d", right/1000/60, right/1000%60));
        leftText.setText(String.format("%02d:%02d", left/1000/60, left/1000%60));

        RelativeLayout.LayoutParams leftBarParams = (RelativeLayout.LayoutParams)leftBar.getLayoutParams();
        // The inverse of the drag formula. For example, 60000 ms of 240000 ms on a 600 px track
        // gives a 150 px bar.
        leftBarParams.width = (int)((float)left/duration * (Constants.totalWidth - leftBarParams.leftMargin * 2));
        leftBar.setLayoutParams(leftBarParams);

        RelativeLayout.LayoutParams leftPointerParams = (RelativeLayout.LayoutParams) leftPointer.getLayoutParams();
        // Recenters the pointer on the bar's new right edge.
        leftPointerParams.leftMargin = leftBarParams.leftMargin + leftBarParams.width - bitmap.getWidth() / 2;
        leftPointer.setLayoutParams(leftPointerParams);

        RelativeLayout.LayoutParams seekPointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams();
        // Places the pointer at seek's share of the track, offset from the left bar's left edge
        // and centered by half the image width.
        seekPointerParams.leftMargin = leftBarParams.leftMargin - seekmap.getWidth()/2 + (int)((float)seek/duration * (Constants.totalWidth - leftBarParams.leftMargin * 2));
        seekPointer.setLayoutParams(seekPointerParams);

        RelativeLayout.LayoutParams rightBarParams = (RelativeLayout.LayoutParams)rightBar.getLayoutParams();
        // The right bar takes the share of the track after right. For example, right 180000 of
        // 240000 ms on 600 px gives 150 px.
        rightBarParams.width = (int)((float)(duration - right)/duration * (Constants.totalWidth - rightBarParams.rightMargin * 2));
        rightBar.setLayoutParams(rightBarParams);

        RelativeLayout.LayoutParams rightPointerParams = (RelativeLayout.LayoutParams) rightPointer.getLayoutParams();
        // Mirrors the left pointer, measuring from the right: the bar's margin plus its width,
        // minus half the pointer image.
        rightPointerParams.rightMargin = rightBarParams.rightMargin + rightBarParams.width - bitmap.getWidth() / 2;
        rightPointer.setLayoutParams(rightPointerParams);
    }
}
