/*
 * Drives MainActivity through clicks, touch events and picker results, then checks the shared
 * static state in Constants.items and Constants.preview along with the views, toasts and dialogs.
 * setUp clears the static track table and registers the content provider and a pass-through
 * decoder. Each test adds tracks through addTrack, which writes seeded random bytes as the file
 * and also keeps them in pcm, so an exported WAV can be rebuilt byte for byte. The app's worker
 * threads post to the main looper. idle, waitFor and waitForPost decide when those posts run, and
 * some tests depend on holding a post back.
 */
package com.ellaren.mashup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs each job as a user does, from MainActivity. The phone's content is set up through
 * Robolectric: a provider for the picked documents and MediaStore's rows, the extractor's tracks,
 * a decoder that hands its input on as PCM, and each track's duration for MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Authority of the picked documents. uriOf builds URIs such as .../document/audio:1 under it,
     * and the part after ':' is the key into PhoneContent.tracks.
     */
    private static final String PICKER = "com.ellaren.mashup.test.documents";
    private static final String MIME = "audio/mpeg";
    /**
     * At 8000 Hz mono, one millisecond is 8 frames, or 16 bytes.
     */
    private static final int RATE = 8000;

    /** The picker's documents (display name) and MediaStore's "media" rows (_data path). */
    public static class PhoneContent extends ContentProvider {
        /**
         * Maps a track id string to {display name, file path}. It is static so the test can fill
         * it without reaching the provider instances that Robolectric builds.
         */
        static final Map<String, String[]> tracks = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if ("media".equals(uri.getAuthority())) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
                // For a MediaStore query, the first selection argument is the track id, and its
                // file path is returned in the _data column.
                cursor.addRow(new Object[]{tracks.get(args[0])[1]});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // For a document URI whose path is /document/audio:1, split(":")[1] is "1", which
            // yields that track's display name.
            cursor.addRow(new Object[]{tracks.get(uri.getPath().split(":")[1])[0]});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return MIME;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    /**
     * Track id to the PCM bytes generated for it. These are the expected decoder output.
     */
    private final Map<Integer, byte[]> pcm = new HashMap<>();

    @Before
    public void setUp() {
        // The table is static, so it outlives a test and must be emptied first.
        PhoneContent.tracks.clear();
        Robolectric.setupContentProvider(PhoneContent.class, PICKER);
        // The same provider also answers the "media" authority, which MediaStore URIs use, so path
        // lookups reach its first branch.
        Robolectric.setupContentProvider(PhoneContent.class, "media");
        // Input and output buffers of 4096 bytes. Each input buffer is copied unchanged to the
        // output, so SoundFile's PCM equals the bytes addTrack wrote.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    // ---- start ----

    @Test
    public void startShowsPreviewEmptyListAndAddButton() {
        // Preview children by index: 0 play, 1 save, 2 title, 3 total length.
        assertEquals("Mashed Up Track", text(Constants.preview, 2));
        assertEquals(R.drawable.play_button, imageOf(Constants.preview.getChildAt(0)));
        assertEquals(R.drawable.save_button, imageOf(Constants.preview.getChildAt(1)));
        assertEquals("00:00", text(Constants.preview, 3));
        assertEquals(0, list().getCount());
        assertEquals(R.drawable.add_button, imageOf(addButton()));
        assertTrue(addButton().isShown());
    }

    // ---- add a track, with the ad gate ----

    @Test
    public void addOpensPickerAndListsTrackThenNeedsNetwork() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 125000 ms is 2 min 5 s, hence "02:05". The player opened to read the duration has been
        // released, which puts it in END.
        addTrack(1, "First", 125000, RATE);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(1, Constants.items.size());
        assertEquals("First", row(0).trackName.getText().toString());
        assertEquals("02:05", row(0).length.getText().toString());
        assertEquals("0", Constants.items.get(0).get("left"));
        assertEquals("125000", Constants.items.get(0).get("right"));
        assertEquals("02:05", text(Constants.preview, 3));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the add button must refuse with a toast and start no picker.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        addButton().performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Connect to internet to continue", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        addButton().performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
    }

    // ---- play and stop one track ----

    @Test
    public void playAdvancesSeekStopKeepsItAndRightBoundStops() throws Exception {
        addTrack(1, "First", 3000, RATE);
        row(0).playButton.performClick();
        idle();
        assertEquals("true", Constants.items.get(0).get("isPlaying"));
        assertEquals(R.drawable.sub_pause_button, imageOf(row(0).playButton));

        // Advances the main looper's clock by one second so delayed posts run. waitFor then lets
        // the worker's tick arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> seekOf(0) >= 1000);

        row(0).playButton.performClick();
        idle();
        assertEquals("false", Constants.items.get(0).get("isPlaying"));
        // Stopping keeps the position: seek stays just past 1000 ms instead of resetting.
        assertTrue(seekOf(0) >= 1000 && seekOf(0) < 1100);
        assertEquals(R.drawable.sub_play_button, imageOf(row(0).playButton));

        // A tick that the worker posted just before a stop is dropped.
        row(0).playButton.performClick();
        // The worker's post stays queued, so the stop click below is handled before it runs.
        waitForPost();
        row(0).playButton.performClick();
        idle();

        row(0).playButton.performClick();
        // From about 1000 ms, two more seconds reach the 3000 ms right bound, where playback stops
        // with seek equal to that bound.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> "false".equals(Constants.items.get(0).get("isPlaying")));
        assertEquals("3000", Constants.items.get(0).get("seek"));
    }

    @Test
    public void rowPlayAndDeleteAreIgnoredWhileThePreviewPlays() throws Exception {
        addTrack(1, "First", 3000, RATE);
        Constants.preview.getChildAt(0).performClick();
        assertTrue(Constants.preview.isPlaying);
        row(0).playButton.performClick();
        row(0).deleteButton.performClick();
        assertEquals("false", Constants.items.get(0).get("isPlaying"));
        assertEquals(1, Constants.items.size());
        Constants.preview.getChildAt(0).performClick();
        assertFalse(Constants.preview.isPlaying);
    }

    // ---- trim and seek ----

    @Test
    public void draggingPointersSetsBoundsSeekAndPreviewLength() throws Exception {
        addTrack(1, "First", 4000, RATE);
        RangeSeekBar bar = row(0).rangeSeekBar;
        View leftPointer = bar.getChildAt(1);
        View rightPointer = bar.getChildAt(3);
        View seekPointer = bar.getChildAt(5);

        // The track spans 320 - 2 × 15 = 290 px; a quarter of it, from x = 15, is x = 88.
        drag(leftPointer, 88);
        // (88 − 15) / 290 × 4000 = 1006.9, truncated to 1006. The seek, at 0, is pulled up to the
        // new left bound.
        assertEquals("1006", Constants.items.get(0).get("left"));
        assertEquals("1006", Constants.items.get(0).get("seek"));
        assertEquals("00:01", ((TextView) bar.getChildAt(6)).getText().toString());
        // The preview length is right minus left: 4000 − 1006 = 2994 ms, shown as "00:02".
        assertEquals("00:02", text(Constants.preview, 3));

        // (232 − 15) / 290 × 4000 = 2993.1, so the right bound becomes 2993 and the preview 2993 −
        // 1006 = 1987 ms.
        drag(rightPointer, 232);
        assertEquals("2993", Constants.items.get(0).get("right"));
        assertEquals("00:02", ((TextView) bar.getChildAt(7)).getText().toString());
        assertEquals("00:01", text(Constants.preview, 3));

        drag(seekPointer, 160);
        assertEquals("2000", Constants.items.get(0).get("seek"));
        // x = 300 maps to about 3931 ms, past the right bound, so the drag is refused and not
        // clamped.
        drag(seekPointer, 300);
        assertEquals("2000", Constants.items.get(0).get("seek"));

        // While the row plays, a left-pointer drag is ignored. Below, with the preview playing, a
        // right-pointer drag is ignored too.
        row(0).playButton.performClick();
        drag(leftPointer, 40);
        assertEquals("1006", Constants.items.get(0).get("left"));
        row(0).playButton.performClick();
        Constants.preview.getChildAt(0).performClick();
        drag(rightPointer, 300);
        assertEquals("2993", Constants.items.get(0).get("right"));
    }

    // ---- delete ----

    @Test
    public void deleteStopsAndRemovesTheRowAndShortensThePreview() throws Exception {
        addTrack(1, "First", 61000, RATE);
        addTrack(2, "Second", 3000, RATE);
        // 61000 + 3000 ms = 64 s, shown as "01:04".
        assertEquals("01:04", text(Constants.preview, 3));
        row(0).playButton.performClick();
        row(0).deleteButton.performClick();
        idle();
        assertEquals(1, Constants.items.size());
        assertEquals("Second", row(0).trackName.getText().toString());
        assertEquals("false", Constants.items.get(0).get("isPlaying"));
        assertEquals("00:03", text(Constants.preview, 3));
        row(0).playButton.performClick();
        assertEquals("true", Constants.items.get(0).get("isPlaying"));
    }

    // ---- preview the mashup ----

    @Test
    public void previewPlaysEachTrimmedPartInOrderThenResets() throws Exception {
        addTrack(1, "First", 2000, RATE);
        addTrack(2, "Second", 2000, RATE);
        View play = Constants.preview.getChildAt(0);
        play.performClick();
        assertEquals(R.drawable.pause_button, imageOf(play));
        assertEquals(0, Constants.preview.itemToPlay);

        // Once the first 2000 ms part is done, the preview moves to item 1 and switches its player
        // to the second track's URI. Child 6 shows the elapsed time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> Constants.preview.itemToPlay == 1);
        assertEquals("00:02", text(Constants.preview, 6));
        assertEquals(DataSource.toDataSource(activity, uriOf(2)), shadowOf(Constants.preview.mediaPlayer).getDataSource());

        // After the last part, the preview resets: play icon, seek 0, elapsed "00:00".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> !Constants.preview.isPlaying);
        assertEquals(R.drawable.play_button, imageOf(play));
        assertEquals(0, Constants.preview.seek);
        assertEquals("00:00", text(Constants.preview, 6));
    }

    @Test
    public void previewPauseAndPointerDragPickTheStartPoint() throws Exception {
        addTrack(1, "First", 2000, RATE);
        addTrack(2, "Second", 2000, RATE);
        View play = Constants.preview.getChildAt(0);
        play.performClick();
        // Makes sure the preview's worker is running and has posted before the pause click.
        waitForPost();
        play.performClick();
        idle();
        assertFalse(Constants.preview.isPlaying);
        assertEquals(R.drawable.play_button, imageOf(play));

        // x = 232 is three quarters of the 290 px bar from x = 15: 2993 ms into the 4000 ms mashup.
        drag(Constants.preview.getChildAt(4), 232);
        assertEquals(2993, Constants.preview.seek);
        assertEquals("00:02", text(Constants.preview, 6));
        play.performClick();
        idle();
        assertEquals(1, Constants.preview.itemToPlay);
        assertEquals(DataSource.toDataSource(activity, uriOf(2)), shadowOf(Constants.preview.mediaPlayer).getDataSource());
        // The first track covers 2000 ms, so 2993 ms into the mashup is 993 ms into the second
        // track.
        assertEquals(993, Constants.preview.mediaPlayer.getCurrentPosition());
        play.performClick();
    }

    // ---- export ----

    @Test
    public void saveWritesHeaderAndEachTrimmedTrackInOrder() throws Exception {
        addTrack(1, "First", 3000, RATE);
        addTrack(2, "Second", 2000, RATE);
        // (88 − 15) / 290 × 3000 gives a 755 ms left bound on the first track.
        drag(row(0).rangeSeekBar.getChildAt(1), 88);

        save("mix");
        // The export runs on a worker, so this polls until the success toast appears.
        waitFor(() -> "File located at sdcard/Music/MashUp".equals(ShadowToast.getTextOfLatestToast()));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        int first = part(0), second = part(1);
        expected.write(WAVHeader.getWAVHeader(RATE, 1, first + second));
        // 755 ms at 8000 Hz is 6040 frames, which in mono is byte offset 12080 in the first
        // track's PCM.
        int left = (int) (Float.parseFloat((String) Constants.items.get(0).get("left")) / 1000 * RATE);
        // Mono frames are 2 bytes, so the counts from part are doubled to get byte lengths.
        expected.write(pcm.get(1), left * 2, first * 2);
        expected.write(pcm.get(2), 0, second * 2);
        byte[] written = Files.readAllBytes(new File(musicDir(), "mix.wav").toPath());
        assertArrayEquals(expected.toByteArray(), written);
        assertEquals("RIFF", new String(written, 0, 4));
    }

    @Test
    public void saveRefusesMissingTracksMixedFormatsBadNamesAndAsksBeforeOverwriting() throws Exception {
        saveButton().performClick();
        assertEquals("Please add a sound track first", ShadowToast.getTextOfLatestToast());

        addTrack(1, "First", 2000, RATE);
        // The second track is 16000 Hz, which the save check rejects as a mixed format.
        addTrack(2, "Second", 2000, 2 * RATE);
        saveButton().performClick();
        assertEquals("Files are not of same sample rate or channel count", ShadowToast.getTextOfLatestToast());

        row(1).deleteButton.performClick();
        idle();
        // The space makes the name invalid, and no file may be created.
        save("my mix");
        assertEquals("File name can contain alphabets or numbers only", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(musicDir(), "my mix.wav").exists());

        musicDir().mkdirs();
        new File(musicDir(), "taken.wav").createNewFile();
        save("taken");
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File exists", shadowOf(exists).getTitle().toString());
        // Declining the overwrite reopens the name dialog and leaves the existing empty file
        // untouched.
        exists.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Enter file name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, new File(musicDir(), "taken.wav").length());

        // A track that can't be read ends the export with an error, no dialog and no partial file.
        new File((String) Constants.items.get(0).get("filePath")).delete();
        save("broken");
        waitFor(() -> "External storage error, cannot write to file".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(musicDir(), "broken.wav").exists());
    }

    // ---- helpers ----

    /** Puts a track on the phone, then picks it as a user does: add button, picker, result. */
    private void addTrack(int id, String name, int millis, int rate) throws IOException {
        // millis × rate / 1000 frames of 2 bytes each. For example, 2000 ms at 8000 Hz is 32000
        // bytes.
        byte[] data = new byte[millis * rate / 1000 * 2];
        // Seeding with the id makes each track's bytes repeatable and different from the other
        // tracks'.
        new Random(id).nextBytes(data);
        pcm.put(id, data);
        // The raw PCM is stored under an .mp3 name. The shadow extractor serves the bytes
        // registered for this path, not the file's contents.
        File file = new File(activity.getFilesDir(), id + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), MediaFormat.createAudioFormat(MIME, rate, 1), data);
        // Registers the document URI with the duration millis and no preparation delay, so
        // MediaPlayer reports the track's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uriOf(id)), new ShadowMediaPlayer.MediaInfo(millis, 0));
        // The key is the id as a string, matching what the provider extracts from the URI or
        // selection.
        PhoneContent.tracks.put("" + id, new String[]{name, file.getPath()});

        addButton().performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uriOf(id)));
        idle();
    }

    private static int seekOf(int position) {
        return Integer.parseInt((String) Constants.items.get(position).get("seek"));
    }

    private static Uri uriOf(int id) {
        return Uri.parse("content://" + PICKER + "/document/audio:" + id);
    }

    /** The frames that the header counts for the item at position. */
    private static int part(int position) {
        Map item = Constants.items.get(position);
        // Seconds apart times RATE, truncated, which is the frame count WriteWavFile writes. For
        // example, a whole 2000 ms track gives 16000 frames.
        return (int) ((Float.parseFloat((String) item.get("right")) / 1000 - Float.parseFloat((String) item.get("left")) / 1000) * RATE);
    }

    private void save(String name) {
        saveButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File musicDir() {
        // The folder the success toast names.
        return new File(Environment.getExternalStorageDirectory(), "Music/MashUp");
    }

    private static void drag(View view, float x) {
        // A press then a move to the same x, both at y 0. The idle afterwards runs whatever the
        // drag posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        idle();
    }

    /** Lets the app's worker threads post to the main thread, running what they post. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to about ten seconds, 1000 rounds of 10 ms, running main-looper work each
        // round. The final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until a worker thread has posted to the main thread, without running what it posted. */
    private static void waitForPost() throws InterruptedException {
        // Main-thread work that is already queued runs first, so the wait can only end on a new
        // post or after about ten seconds. Nothing is asserted here.
        idle();
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private MainView mainView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainView is the first child of the content view's first child. Its child 1 is the list
        // and child 2 the add button.
        return (MainView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private ListView list() {
        return (ListView) mainView().getChildAt(1);
    }

    private View addButton() {
        return mainView().getChildAt(2);
    }

    private static View saveButton() {
        return Constants.preview.getChildAt(1);
    }

    private SongCellView row(int position) {
        return (SongCellView) list().getChildAt(position);
    }

    private static String text(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }

    private static int imageOf(View button) {
        // The resource id the drawable was created from, so icons can be compared by id.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }
}
