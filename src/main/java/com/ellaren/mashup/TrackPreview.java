/*
 * A RelativeLayout that previews clips from Constants.items as one joined track, where each item
 * map holds a "uri" and "left"/"right" offsets in milliseconds stored as strings. addViews must
 * run first: it builds the buttons, labels, draggable pointer and seek bar that the other methods
 * change. updateViews sums the clip lengths into totalLength and moves the pointer back to the
 * start. play turns the shared seek value into a clip index and an offset, then starts a
 * MediaPlayer. A single-thread scheduler then posts ticks to the main looper that move the pointer
 * and chain to the next clip, until pause shuts the scheduler down and releases the player.
 */
package com.ellaren.mashup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrackPreview extends RelativeLayout
{
	private Context context;
	private ImageButton playButton;
	private TextView lengthText;
	private TextView leftText;
	private TextView rightText;
	private ImageButton saveButton;
	private RelativeLayout seekBar;
	private ImageView seekPointer;
	public boolean isPlaying;
	/**
	 * Horizontal inset in pixels of the seek bar from each side; it is also where the pointer's
	 * centre rests at position zero.
	 */
	public int margin;
	private Bitmap bitmap;
	/**
	 * Summed length in milliseconds of all clips; it stays 0 until updateViews runs, and drags are
	 * ignored while it is not positive.
	 */
	public int totalLength;
	/**
	 * Position in milliseconds on the joined timeline, set by dragging or by playback ticks and
	 * read by play to choose where to start.
	 */
	public int seek;
	/**
	 * Index into Constants.items of the clip loaded in mediaPlayer.
	 */
	public int itemToPlay;
	/**
	 * Created in play and released and set to null in pause, so it is non-null only between those
	 * calls.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * The current tick chain; posted runnables compare themselves with it to detect a replaced
	 * chain.
	 */
	private Runnable updater;
	/**
	 * Null whenever playback is not running, which posted ticks also check.
	 */
	private ScheduledExecutorService worker;
	
	/**
	 * Used for XML inflation; no child views exist until addViews is called.
	 */
	public TrackPreview(Context context, AttributeSet attr)
	{
		super(context, attr);
		this.context = context;
	}
	
	public TrackPreview(Context context)
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * Builds the children in this order because later layout rules refer to the ids of views added
	 * earlier. It also resets totalLength and seek to 0.
	 */
	public void addViews()
	{
		this.setBackgroundResource(R.drawable.top_background);
		// The bitmap is kept only for its width, which is halved to centre the pointer image on a
		// position.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.larg_seek_pointer);
		totalLength = 0;
		seek = 0;
		margin = Constants.densityPixels(15);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = Constants.densityPixels(7);
		playButton = new ImageButton(context);
		playButton.setImageResource(R.drawable.play_button);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		// Generated ids let the RIGHT_OF, LEFT_OF and BELOW rules below refer to this button.
		playButton.setId(View.generateViewId());
		playButton.setLayoutParams(params);
		this.addView(playButton);
		
		isPlaying = false;
		
		playButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(!isPlaying)
				{
					play();
				}
				else
				{
					pause();
				}
			}
		});		
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		saveButton = new ImageButton(context);
		saveButton.setImageResource(R.drawable.save_button);
		saveButton.setBackgroundColor(Color.TRANSPARENT);
		saveButton.setId(View.generateViewId());
		saveButton.setLayoutParams(params);
		this.addView(saveButton);
		
		saveButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{	
				Constants.showInputDialog();
			}
		});
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the title between the play and save buttons.
		params.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
		params.addRule(RelativeLayout.LEFT_OF, saveButton.getId());
		params.topMargin = Constants.densityPixels(22);
		TextView name = new TextView(context);
		name.setId(View.generateViewId());
		name.setLayoutParams(params);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextColor(Color.WHITE);
		name.setText("Mashed Up Track");
		name.setTextSize(18);
		this.addView(name);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
		params.addRule(RelativeLayout.BELOW, name.getId());
		lengthText = new TextView(context);
		lengthText.setId(View.generateViewId());
		lengthText.setLayoutParams(params);
		lengthText.setBackgroundColor(Color.TRANSPARENT);
		lengthText.setTextColor(Color.WHITE);
		lengthText.setText("00:00");
		lengthText.setTextSize(12);
		this.addView(lengthText);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, playButton.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Shifting left by half the pointer width puts its centre at margin, the seek bar's start;
		// with margin 45 and a 30 px bitmap, leftMargin is 30.
		params.leftMargin = margin - bitmap.getWidth()/2;
		seekPointer = new ImageView(context);
		seekPointer.setId(View.generateViewId());
		seekPointer.setLayoutParams(params);
		seekPointer.setPadding(0, Constants.densityPixels(10), 0, 0);
		seekPointer.setImageResource(R.drawable.larg_seek_pointer);
		this.addView(seekPointer);
		
		seekPointer.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false before any length is known leaves the event unhandled, so the
				// pointer cannot be dragged on an empty track.
				if(totalLength <= 0)
				{
					return false;
				}
				
				// Only moves change the position; returning true for ACTION_DOWN as well keeps the
				// move events coming to this listener.
				if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// The raw screen x is used and checked against Constants.totalWidth, so this
					// math treats the seek bar as spanning the screen width minus margin on each
					// side.
					int poinX = (int) event.getRawX();
					
					if(poinX >= margin && poinX < Constants.totalWidth - margin)
					{
						RelativeLayout.LayoutParams seekPointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams();
						seekPointerParams.leftMargin = poinX - bitmap.getWidth()/2;
						seekPointer.setLayoutParams(seekPointerParams);
						
						RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
						// Maps the finger's place on the bar to milliseconds: with totalWidth
						// 1000, leftMargin 50, poinX 275 and totalLength 60000, seek =
						// 225/900*60000 = 15000, shown as "00:15". The new value is used the next
						// time play runs.
						seek = (int) ((float)(poinX - seekBarParams.leftMargin) / (Constants.totalWidth - seekBarParams.leftMargin*2)*totalLength);
						leftText.setText(String.format("%02d:%02d", seek/1000/60, seek/1000%60));
					}
				}
				
				return true;
			}
		});
		
		// A 4 dp white strip inset by margin on both sides; its measured width scales pointer
		// movement during playback.
		params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, Constants.densityPixels(4));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.BELOW, seekPointer.getId());
		params.leftMargin = margin;
		params.rightMargin = margin;
		seekBar = new RelativeLayout(context);
		seekBar.setId(View.generateViewId());
		seekBar.setLayoutParams(params);
		seekBar.setBackgroundColor(Color.WHITE);
		this.addView(seekBar);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.BELOW, seekBar.getId());
		// Aligns the elapsed-time label with the seek bar's left edge.
		params.leftMargin = ((RelativeLayout.LayoutParams) seekBar.getLayoutParams()).leftMargin;
		leftText = new TextView(context);
		leftText.setId(View.generateViewId());
		leftText.setLayoutParams(params);
		leftText.setBackgroundColor(Color.TRANSPARENT);
		leftText.setTextColor(Color.WHITE);
		leftText.setText("00:00");
		leftText.setPadding(0, 0, 0, Constants.densityPixels(7));
		leftText.setTextSize(11);
		this.addView(leftText);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, seekBar.getId());
		params.rightMargin = ((RelativeLayout.LayoutParams) seekBar.getLayoutParams()).rightMargin;
		rightText = new TextView(context);
		rightText.setId(View.generateViewId());
		rightText.setLayoutParams(params);
		rightText.setBackgroundColor(Color.TRANSPARENT);
		rightText.setTextColor(Color.WHITE);
		rightText.setPadding(0, 0, 0, Constants.densityPixels(7));
		// Copies the total-length label, which still reads "00:00" here; updateViews refreshes
		// both.
		rightText.setText(lengthText.getText());
		rightText.setTextSize(11);
		this.addView(rightText);
	}
	
	/**
	 * Must run after addViews and whenever Constants.items changes. For clips (1000, 5000) and
	 * (2000, 3500), totalLength is 4000 + 1500 = 5500, shown as "00:05".
	 */
	public void updateViews()
	{
		RelativeLayout.LayoutParams seekPointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams();
		seekPointerParams.leftMargin = margin - bitmap.getWidth()/2;
		seekPointer.setLayoutParams(seekPointerParams);
		
		totalLength = 0;
		seek = 0;
		
		for(int i = 0; i < Constants.items.size(); i++)
		{
			// Integer.parseInt throws NumberFormatException if an offset string is not a plain
			// integer.
			totalLength += Integer.parseInt((String)Constants.items.get(i).get("right")) - 
					Integer.parseInt((String)Constants.items.get(i).get("left"));
		}

		lengthText.setText(String.format("%02d:%02d", totalLength/1000/60, totalLength/1000%60));
		rightText.setText(lengthText.getText());
		leftText.setText(String.format("%02d:%02d", seek/1000/60, seek/1000%60));
	}
	
	private void play()
	{
		// Other playing items are stopped even when the list turns out to be empty.
		Constants.stopAnyPlayingItem();
		
		if(!(Constants.items.size() >= 1))
		{
			return;
		}
		
		// pause releases the player and sets it to null, so the check below always builds a fresh,
		// idle MediaPlayer for setDataSource.
		pause();
		
		itemToPlay = 0;
		
		// find the item that contains the current seek position
		int seekCounter = 0;
		
		seekCounter += Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - 
								Integer.parseInt((String)Constants.items.get(itemToPlay).get("left"));
		
		// Walks cumulative clip ends until one reaches seek. For lengths 4000 and 1500 with seek
		// 4200, the counter goes 4000 then 5500, so itemToPlay is 1. A seek exactly on a boundary
		// stays in the earlier clip.
		while(seek>seekCounter)
		{
			itemToPlay++;
			seekCounter += Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - 
								Integer.parseInt((String)Constants.items.get(itemToPlay).get("left"));	
		}
		
		// Steps the counter back to the start of the chosen clip: 5500 - 1500 = 4000 in the
		// example.
		seekCounter -= Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - 
				Integer.parseInt((String)Constants.items.get(itemToPlay).get("left"));
		
		// Converts the timeline position to a position in the clip's source file: 4200 - 4000 +
		// 2000 = 2200 ms for a clip whose left is 2000.
		int returnStartPoint = seek - seekCounter + Integer.parseInt((String)Constants.items.get(itemToPlay).get("left"));
		
		if(mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
		}
		
		// Each failure shows a toast and returns before isPlaying is set, so the button keeps its
		// play icon.
		try
		{
			mediaPlayer.setDataSource(context, Uri.parse((String)Constants.items.get(itemToPlay).get("uri")));
		}
		catch (IllegalArgumentException e)
		{
			Constants.displayToast("File cannot be played");
			return;
		}
		catch (SecurityException e)
		{
			Constants.displayToast("File cannot be played");
			return;
		}
		catch (IllegalStateException e)
		{
			Constants.displayToast("File cannot be played");
			return;
		} 
		catch (IOException e)
		{
			Constants.displayToast("File cannot be played");
			e.printStackTrace();
			return;
		}
		
		try
		{
			mediaPlayer.prepare();
		}
		catch (IllegalStateException e)
		{
			Constants.displayToast("File cannot be played");
			return;
		}
		catch (IOException e)
		{
			Constants.displayToast("File cannot be played");
			return;
		}
		
		mediaPlayer.seekTo(returnStartPoint);
		mediaPlayer.start();
		isPlaying = true;
		playButton.setImageResource(R.drawable.pause_button);
		
		// Runs on the worker thread and only decides the branch; the view updates and the next
		// scheduling are posted to the main looper, where views must be changed.
		updater = new Runnable()
		{
			public void run()
			{	
				// A post whose chain was paused or replaced before it ran does nothing.
				final Runnable tick = this;
				// True once the player reaches the clip's right end, so this branch advances to
				// the next clip; otherwise the pointer just moves on.
				if(mediaPlayer.getCurrentPosition() >= Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")))
				{
					Handler uiHandler = new Handler(context.getMainLooper());
					Runnable myRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(updater != tick || worker == null)
							{
								return;
							}
							int seekCounter = 0;
							
							// Adds up the lengths of earlier clips so the player's file position
							// can be turned back into a timeline position.
							for(int i = 0; i<itemToPlay; i++)
							{
								seekCounter += Integer.parseInt((String)Constants.items.get(i).get("right")) - 
								Integer.parseInt((String)Constants.items.get(i).get("left"));
							}
							
							seek = mediaPlayer.getCurrentPosition() - Integer.parseInt((String)Constants.items.get(itemToPlay).get("left")) + seekCounter;

							RelativeLayout.LayoutParams seekPointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams();
							// The pointer moves by seek/totalLength of the bar's width: with seek
							// 2750, totalLength 5500 and a width of 900, it sits 450 px past its
							// start.
							seekPointerParams.leftMargin = margin - bitmap.getWidth()/2 + (int)((float) seek/totalLength * seekBar.getWidth());
							seekPointer.setLayoutParams(seekPointerParams);
							
							leftText.setText(String.format("%02d:%02d", seek/1000/60, seek/1000%60));
							itemToPlay++;
							
							if(itemToPlay<Constants.items.size())
							{
								// A used player has to be stopped and reset before a new data
								// source can be set.
								mediaPlayer.stop();
								
								try
								{
									mediaPlayer.reset();
									mediaPlayer.setDataSource(context, Uri.parse((String)Constants.items.get(itemToPlay).get("uri")));
									mediaPlayer.prepare();
								}
								catch (IOException e) { Constants.displayToast("File cannot be played"); pause(); return; }
								catch (IllegalArgumentException e) { Constants.displayToast("File cannot be played"); pause(); return; }
			
								mediaPlayer.seekTo(Integer.parseInt((String)Constants.items.get(itemToPlay).get("left")));
								mediaPlayer.start();
								
								// The next tick comes in one second, or at the clip's end if that
								// is sooner: right 5000 at position 4300 gives 700 ms.
								if(Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - mediaPlayer.getCurrentPosition() >= 1000)
								{
									worker.schedule(updater, 1, TimeUnit.SECONDS);
								}
								else
								{
									worker.schedule(updater, Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
								}
							}
							else
							{
								// After the last clip, updateViews resets seek and the pointer to
								// the start, and pause releases the player.
								updateViews();
								pause();
							}
						}
					};
					uiHandler.post(myRunnable);
				}
				else
				{
					Handler uiHandler = new Handler(context.getMainLooper());
					Runnable myRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(updater != tick || worker == null)
							{
								return;
							}
							int seekCounter = 0;

							for(int i = 0; i<itemToPlay; i++)
							{
								seekCounter += Integer.parseInt((String)Constants.items.get(i).get("right")) - 
								Integer.parseInt((String)Constants.items.get(i).get("left"));
							}
							
							seek = mediaPlayer.getCurrentPosition() - Integer.parseInt((String)Constants.items.get(itemToPlay).get("left")) + seekCounter;

							RelativeLayout.LayoutParams seekPointerParams = (RelativeLayout.LayoutParams) seekPointer.getLayoutParams();
							seekPointerParams.leftMargin = margin - bitmap.getWidth()/2 + (int)((float) seek/totalLength * seekBar.getWidth());
							seekPointer.setLayoutParams(seekPointerParams);
							
							leftText.setText(String.format("%02d:%02d", seek/1000/60, seek/1000%60));
							
							if(Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - mediaPlayer.getCurrentPosition() >= 1000)
							{
								worker.schedule(updater, 1, TimeUnit.SECONDS);
							}
							else
							{
								worker.schedule(updater, Integer.parseInt((String)Constants.items.get(itemToPlay).get("right")) - mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS);
							}
						}
					};
					uiHandler.post(myRunnable);
				}
			}
		};
		
		// Each play gets its own scheduler, because pause shuts the old one down; the first tick
		// comes 1.5 s after playback starts.
		worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(updater, 1500, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Works when worker or mediaPlayer is null, so play can call it before anything has started.
	 */
	private void pause()
	{	
		isPlaying = false;
		playButton.setImageResource(R.drawable.play_button);
		
		if (worker != null)
		{
			if(!worker.isShutdown())
			{
				// shutdownNow cancels pending ticks; runnables already posted to the main looper
				// are stopped by their worker == null check.
				worker.shutdownNow();
			}
			worker = null;
		}
		
		if(mediaPlayer != null)
		{
			// stop is called only while playing; both branches release the player and set it to
			// null, which play relies on.
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			else
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
