/*
 * Keeps the app-wide state as statics and runs playback and WAV export over it. Each entry of
 * items is a map of strings, and its times ("left", "right", "seek", "duration", in milliseconds)
 * are parsed on every use. MainActivity and MainView set context, items, adapter and preview, and
 * the methods here assume they exist. Playback uses one MediaPlayer and a single-thread scheduled
 * worker whose ticks post progress to the main thread and stop the track near its "right" point.
 * Export runs showInputDialog, checkFormats, checkFileNameAndPath, copyAudio, then writeFromTrack
 * on a background thread, sharing output, sample, channel and numSamples.
 */
package com.ellaren.mashup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Constants {

    public static int totalWidth;
    public static int totalHeight;
    /**
     * The running MainActivity, set in its onCreate. The AlertDialogs and ProgressDialog here are
     * built from it, and worker threads post UI work to its main looper.
     */
    public static Context context;

    /**
     * One map per track, filled by MainView.addTrackWithUri with "name", "length", "uri",
     * "duration", "left", "right", "isPlaying", "seek" and "filePath". The methods here read it by
     * index.
     */
    public static ArrayList<Map> items;
    public static ArrayAdapter adapter;

    /**
     * Scales a dp value by the display density and truncates, e.g. 100 at density 1.5 gives 150
     * px.
     */
    public static int densityPixels(int val) {
        float dp = context.getResources().getDisplayMetrics().density;
        return (int) (val*dp);
    }

    private static MediaPlayer mediaPlayer;
    /**
     * Runs the updater tick chain; a new one is made for each play, and stop shuts it down and
     * clears it.
     */
    private static ScheduledExecutorService worker;
    /**
     * Index in items of the playing track, or -1 when nothing plays; every lookup during playback
     * goes through it.
     */
    private static int currentPlaying = -1;
    /**
     * The current chain's runnable; posted work compares its own tick against this to detect that
     * its chain was replaced.
     */
    private static Runnable updater;

    /**
     * Plays items[position] from its saved "seek" up to its "right" trim point. Current playback
     * is stopped first, which saves that track's position, and an idle player is released, so
     * mediaPlayer is null before a new one is built. A negative position, or a "seek" that has
     * already reached "right", plays nothing.
     */
    public static void playWithPostion(int position) {

        if (position >= 0) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    stopItemAtPosition(currentPlaying);
                } else {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            // Only starts if something is left before the trim end, e.g. seek 4000 and right 5000
            // plays the last second.
            if (Integer.parseInt((String)items.get(position).get("seek")) < Integer.parseInt((String)items.get(position).get("right"))) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                try {
                    // A failure here or in prepare shows a toast and returns before
                    // currentPlaying, the isPlaying flag or the worker are touched.
                    mediaPlayer.setDataSource(context, Uri.parse((String) items.get(position).get("uri")));
                } catch (IllegalArgumentException e) {
                    displayToast("File cannot be played");
                    return;
                } catch (SecurityException e) {
                    displayToast("File cannot be played");
                    return;
                } catch (IllegalStateException e) {
                    displayToast("File cannot be played");
                    return;
                } catch (IOException e) {
                    displayToast("File cannot be played");
                    e.printStackTrace();
                    return;
                }
                try {
                    mediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    displayToast("File cannot be played");
                    return;
                } catch (IOException e) {
                    displayToast("File cannot be played");
                    return;
                }
                // This must be set before the worker starts, because the ticks reach the track
                // through currentPlaying, not through position.
                currentPlaying = position;
                mediaPlayer.seekTo(Integer.valueOf((String) items.get(position).get("seek")));
                mediaPlayer.start();
                items.get(position).put("isPlaying", "true");
                adapter.notifyDataSetChanged();

                if (worker != null) {
                    if (!worker.isShutdown()) {
                        worker.shutdownNow();
                    }
                    worker = null;
                }

                // The updater runs on the worker thread but posts all item and adapter changes to
                // the main thread. Each tick reschedules the next one, so the ticks form a chain
                // rather than a fixed-rate timer. A post whose chain was stopped or replaced
                // before it ran does nothing.
                updater = new Runnable() {
                    @Override
                    public void run() {
                        final Runnable tick = this;
                        // Coming within 10 ms of "right" counts as the end, because ticks are
                        // timed to land on it and may fire a little early. For example, right 5000
                        // stops once the position reaches 4990.
                        if (mediaPlayer.getCurrentPosition() >= (Integer.parseInt((String) items.get(currentPlaying).get("right"))-10)) {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (updater != tick || worker == null) {
                                        return;
                                    }
                                    stopItemAtPosition(currentPlaying);
                                }
                            };
                            mainHandler.post(myRunnable);
                        } else {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (updater != tick || worker == null) {
                                        return;
                                    }
                                    items.get(currentPlaying).put("seek", "" + mediaPlayer.getCurrentPosition());
                                    // The next tick comes in one second, or in the remaining time
                                    // when less is left, so the last tick lands at the trim end.
                                    // For example, right 5000 and seek 4400 give 600 ms.
                                    if ((Integer.parseInt((String) items.get(currentPlaying).get("right")) - Integer.valueOf((String) items.get(currentPlaying).get("seek"))) >= 1000) {
                                        worker.schedule(updater, 1, TimeUnit.SECONDS);
                                    } else {
                                        worker.schedule(updater, (Integer.parseInt((String) items.get(currentPlaying).get("right")) - Integer.valueOf((String) items.get(currentPlaying).get("seek"))), TimeUnit.MILLISECONDS);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                };
                worker = Executors.newSingleThreadScheduledExecutor();

                // The same delay rule applies to the first tick; currentPlaying equals position
                // here, so seek 0 and right 5000 give 1 s.
                if ((Integer.parseInt((String) items.get(currentPlaying).get("right")) - Integer.valueOf((String) items.get(position).get("seek"))) >= 1000) {
                    worker.schedule(updater, 1, TimeUnit.SECONDS);
                } else {
                    worker.schedule(updater, (Integer.parseInt((String) items.get(currentPlaying).get("right")) - Integer.valueOf((String) items.get(currentPlaying).get("seek"))), TimeUnit.MILLISECONDS);
                }

            }
        }
    }

    /**
     * Stops whatever is playing. The argument only has to be non-negative, and the track acted on
     * is always currentPlaying. It saves the player's position into "seek", clears "isPlaying",
     * releases the player and resets currentPlaying to -1. It expects worker and mediaPlayer to
     * exist.
     */
    public static void stopItemAtPosition(int position) {

        if (position >= 0) {
            // Shutting the worker down first ends the tick chain. Posts already queued on the main
            // thread then see worker as null and return.
            if (!worker.isShutdown()) {
                worker.shutdownNow();
                worker = null;
            }
            items.get(currentPlaying).put("seek", "" + mediaPlayer.getCurrentPosition());
            items.get(currentPlaying).put("isPlaying", "false");
            adapter.notifyDataSetChanged();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentPlaying = -1;
        }
    }

    public static void stopAnyPlayingItem() {
        stopItemAtPosition(currentPlaying);
    }

    /**
     * Removes a track, stopping it first when it is flagged as playing. currentPlaying moves down
     * when an earlier row is removed, so it keeps naming the same track. For example, playing
     * index 3 and deleting index 1 leaves currentPlaying at 2.
     */
    public static void deleteAtPosition(int position) {
        if (items.get(position).get("isPlaying") == "true") {
            stopItemAtPosition(position);
        }
        items.remove(position);
        if (currentPlaying > position) {
            currentPlaying--;
        }
        adapter.notifyDataSetChanged();
        preview.updateViews();
    }

    public static TrackPreview preview;

    public static boolean isShown;
    public static int backgroundColor() {
        return Color.rgb(198, 190, 177);
    }

    /**
     * True when the system reports any active network; getActiveNetworkInfo returns null when
     * there is none.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Constants.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public static void displayToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts an export. It refuses an empty list and tracks whose sample rate or channel count
     * differ, then asks for a file name. checkFormats also fills sample, channel and numSamples
     * for the WAV header that copyAudio writes.
     */
    public static void showInputDialog() {
        if (items.size() < 1) {
            displayToast("Please add a sound track first");
            return;
        }
        if (!checkFormats()) {
            displayToast("Files are not of same sample rate or channel count");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter file name");
        builder.setMessage("File name can contain alphabets or numbers only");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkFileNameAndPath(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Turns a typed name into sdcard/Music/MashUp/<name>.wav, creating the folders when they are
     * missing. A new file is created and exported at once. An existing file prompts for overwrite:
     * Yes exports over it and No reopens the name dialog.
     */
    private static void checkFileNameAndPath(String fileName) {
        boolean flag = fileName.length() > 0;

        // Only letters, digits and underscores are accepted
        for (int i = 0; i<fileName.length(); i++) {
            if ((fileName.charAt(i) >= 'a' && fileName.charAt(i) <= 'z') ||
                    (fileName.charAt(i) >= 'A' && fileName.charAt(i) <= 'Z') ||
                    (fileName.charAt(i) >= '0' && fileName.charAt(i) <= '9') ||
                    (fileName.charAt(i) == '_')) {

            } else {
                // One bad character rejects the whole name; an empty name is rejected from the start.
                flag = false;
            }
        }

        if (!flag) {
            displayToast("File name can contain alphabets or numbers only");
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            File musicFolder = new File(sdcard.getAbsolutePath(), "/Music/");
            if (!musicFolder.exists()) {
                musicFolder.mkdirs();
            }
            File dir = new File(musicFolder.getAbsolutePath() + "/MashUp/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            output = new File(dir, fileName+".wav");
            if (!output.exists()) {
                Log.d("File", "Does not exists");
                try {
                    Log.d("Output folder", dir.getAbsolutePath());
                    output.createNewFile();

                    copyAudio();
                } catch (IOException e) {
                    displayToast("Cannot create file in external storage");
                    e.printStackTrace();
                }
            } else {
                new AlertDialog.Builder(context).setTitle("File exists")
                        .setMessage("File " + fileName + ".wav" + " already exists do you want to overwrite this?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                copyAudio();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showInputDialog();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    }

    /**
     * Target of the running export. checkFileNameAndPath sets it; exportFailed deletes the file
     * and the completion post clears the field.
     */
    private static File output;

    /**
     * Writes the WAV header sized from sample, channel and numSamples, then starts a plain thread
     * that appends every track's audio in list order. Because the header comes first, numSamples
     * must already hold the total from checkFormats.
     */
    public static void copyAudio() {

        output.setWritable(true);
        output.setReadable(true);

        final FileOutputStream outputStream;
        try {
            // FileOutputStream replaces any existing content, which is how the overwrite choice
            // takes effect.
            outputStream = new FileOutputStream(output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            outputStream.write(WAVHeader.getWAVHeader(Constants.sample, Constants.channel, Constants.numSamples));
        } catch (IOException e) {
            exportFailed(outputStream);
            e.printStackTrace();
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                writeFromTrack(0, outputStream);
            }
        };

        Thread mThread = new Thread(r);
        mThread.start();
    }

    /**
     * Sample rate and channel count of the first track, which every other track must match.
     */
    public static int sample;
    public static int channel;
    /**
     * Total sample frames over all trimmed ranges, summed by checkFormats.
     */
    public static int numSamples;
    public static int track_count;

    /**
     * Opens each track's "filePath" with MediaExtractor and reads the format at index 0. The first
     * item sets sample and channel. A later mismatch zeroes all three fields and returns false,
     * and so does an IOException. The finally block releases the extractor on every path.
     */
    private static boolean checkFormats() {

        channel = 0;
        sample = 0;
        numSamples = 0;

        for (int i = 0; i<(items.size()); i++) {

            MediaExtractor extractor = new MediaExtractor();

            try {
                extractor.setDataSource((String) items.get(i).get("filePath"));

                MediaFormat format = extractor.getTrackFormat(0);
                if (i == 0) {
                    sample = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else {
                    if (sample != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                        numSamples = 0;
                        channel = 0;
                        sample = 0;
                        return false;
                    }
                    if (channel != format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                        numSamples = 0;
                        channel = 0;
                        sample = 0;
                        return false;
                    }
                }
                // Frames in the trimmed range are (right - left) in seconds times the rate,
                // truncated per track. For example, left 0 and right 5000 at 44100 Hz add 220500.
                numSamples += (int) ((Float.parseFloat((String) items.get(i).get("right"))/1000 - Float.parseFloat((String) items.get(i).get("left"))/1000)*sample);
            } catch (IOException e) {
                Log.d("File not found", "=" + items.get(0).get("filePath"));
                e.printStackTrace();
                return false;
            } finally {
                extractor.release();
            }
        }

        return true;
    }

    private static Handler mainLoopHandler;

    /**
     * Writes one track, then calls itself for the next, so every track goes to the same stream in
     * list order. For each track it posts a progress dialog, decodes with SoundFile, writes the
     * left-to-right range and posts the dismissal. After the last track it flushes and closes the
     * stream and posts the completion toast. Any caught exception ends the chain through
     * exportFailed.
     */
    private static void writeFromTrack(final int trackNumber, FileOutputStream outputStream) {
        try {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showProgressDialog((String) Constants.items.get(trackNumber).get("name"));
                }
            };
            if (mainLoopHandler == null) {
                mainLoopHandler = new Handler(context.getMainLooper());
            }
            mainLoopHandler.post(runnable);

            SoundFile soundFile = SoundFile.create((String)Constants.items.get(trackNumber).get("filePath"), new SoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    // Posts the percentage, e.g. 0.42 shows 42, and returns true for every
                    // fraction except exactly 1. Posts through mainLoopHandler run in order, so
                    // the dialog for this track is shown before these updates reach it.
                    if (fractionComplete != 1) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress((int)(100 * fractionComplete));
                            }
                        };
                        mainLoopHandler.post(runnable);
                        return true;
                    }
                    return false;
                }
            });
            // Trim points are stored in milliseconds and passed as seconds, e.g. "12345" becomes
            // 12.345.
            soundFile.WriteWavFile(outputStream, Float.parseFloat((String)Constants.items.get(trackNumber).get("left"))/1000, Float.parseFloat((String)Constants.items.get(trackNumber).get("right"))/1000);

            Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            };
            mainLoopHandler.post(runnable1);

            if ((trackNumber+1) < Constants.items.size()) {
                writeFromTrack(trackNumber+1, outputStream);
            } else {
                outputStream.flush();
                outputStream.close();
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        output = null;
                        displayToast("File located at sdcard/Music/MashUp");
                    }
                };
                mainHandler.post(myRunnable);
                Thread.currentThread().interrupt();
            }
        } catch (SoundFile.InvalidInputException e) {
            e.printStackTrace();
            exportFailed(outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            exportFailed(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            exportFailed(outputStream);
        }
    }

    /**
     * Ends a failed export on any thread: closes the stream and deletes the partial file, then, on
     * the main thread, closes the progress dialog and shows the error.
     */
    private static void exportFailed(FileOutputStream outputStream) {
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output.delete();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                displayToast("External storage error, cannot write to file");
            }
        });
    }

    private static ProgressDialog progress;

    private static ProgressDialog progressDialog;

    /**
     * Closes any previous dialog first, so at most one is open. Because it can't be cancelled, the
     * user can't close it while a track is being written.
     */
    public static void showProgressDialog(String title)
    {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage(title);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    public static void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
