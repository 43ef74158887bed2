/*
 * Drives VideoPlayerActivity end to end under Robolectric: adding files through the picker
 * dialogs, the category tabs and the grid/list switch, playback and remote keys, lifecycle
 * rebuilds of the player, row edits and deletes, and downloads from the online list. Test data
 * goes straight into the app's database through DatabaseHelper. Results are read back both from
 * its rows and from the texts visible in videoRecycler. The helpers follow one pattern: act, then
 * idle the main looper so posted UI work lands before asserting. Work the player and the downloads
 * do off the main thread is waited for with await, which polls a condition between short sleeps.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.LoadingDialogs;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.exoplayer2.C;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * The video catalog and player. Media are 30 s silent WAV clips under video names: ExoPlayer reads their
 * length, and nothing needs decoding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerActivityTest {

    /** A custom build (R.bool.iscustom true). */
    public static class CustomBuild extends VideoPlayerActivity {
        /**
         * Built on first use and then kept, so every caller sees the same wrapped Resources with
         * the flag forced on.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = new FlagResources(super.getResources(), Collections.singleton(R.bool.iscustom));
            }
            return resources;
        }
    }

    /**
     * A fresh folder for each test, deleted afterwards, so clip names never collide between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Granted in the shadow application, so the activity's storage permission checks find it
        // already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // copies run at once
    }

    /**
     * Writes a minimal RIFF/WAVE file: a 44-byte header followed by zero-filled data bytes from
     * allocate.
     */
    private static File clip(File file) throws Exception {
        // 8000 one-byte samples per second times 30 s gives 240000 data bytes, which ExoPlayer
        // later reports as a 30000 ms duration.
        int samples = 8000 * 30;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + data), followed by the 16-byte fmt chunk:
        // format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        // Needed for nested names such as usb/Linked.webm and the firebase-storage tree.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private File clip(String name) throws Exception {
        return clip(new File(temp.getRoot(), name));
    }

    private static void store(String category, String title, File file) {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertVideo(0, category, file.getName(), title,
                file.getName(), "", Uri.fromFile(file).toString(), null, 0);
    }

    /**
     * The tests read the cursor's order as insertion order, and callers close it with
     * try-with-resources.
     */
    private static Cursor rows() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).queryVideos();
    }

    /**
     * Runs everything queued on the paused main looper, including adapter updates and dialog
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending adapter changes are bound; each row contributes its title, any
     * description, then its "⋮" text.
     */
    private static List<String> shown(VideoPlayerActivity videos) {
        idle();
        return StartApp.visibleTexts(videos.videoRecycler);
    }

    /**
     * Sends a full down/up pair as a remote would, so handlers on either action fire.
     */
    private static void key(VideoPlayerActivity videos, int keyCode) {
        videos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        videos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Clicks a button of the newest dialog and throws ClassCastException if that dialog is not an
     * AlertDialog.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static View row(VideoPlayerActivity videos, int position) {
        idle();
        // findViewHolderForAdapterPosition returns null for an unbound position, so the idle above
        // is needed after any list change.
        return videos.videoRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's options and picks a popup item (0 edit, 1 delete). */
    private static void options(VideoPlayerActivity videos, int position, int item) {
        row(videos, position).findViewById(R.id.textViewOptions).performClick();
        // The popup's list is found by type inside its content view, and performItemClick passes
        // the item index as both position and id.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        menu.performItemClick(null, item, item);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add((T) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static <T extends View> List<T> inDialog(Class<T> type) {
        // Searches only the newest dialog, so call it right after the dialog it targets has
        // opened.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /** Picks the storage, then the file in the file chooser; returns the chooser. */
    private static FilePickerDialog pick(VideoPlayerActivity videos, File file) {
        videos.findViewById(R.id.addnewvideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // markFiles selects by path directly, without navigating the picker's own list.
        picker.markFiles(Collections.singletonList(file.getPath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        return picker;
    }

    /** Lets background work (the player, downloads) report, up to tries times 5 ms. */
    private static void await(int tries, BooleanSupplier done) throws InterruptedException {
        // Stops as soon as done holds; 500 tries allow at most about 2.5 s. Each round idles the
        // main looper so results posted from background threads are delivered.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
    }

    /** Waits until the player knows the clip's length. */
    private static void prepared(VideoPlayerActivity videos) throws InterruptedException {
        // The duration stays TIME_UNSET until ExoPlayer has read the media, and becomes 30000 for
        // these clips.
        await(500, () -> videos.player.getDuration() != C.TIME_UNSET);
    }

    @Test
    public void addCopiesThePickedVideoAsCodeAndNameLinksItOrAddsItsWholeFolder() throws Exception {
        // Only names with a video extension count: notes.txt and c.mp4.bak share the folder and
        // must be skipped by the folder add.
        File picked = clip("Eye Exam.mp4");
        File other = clip("b.MKV");
        clip("notes.txt");
        clip("c.mp4.bak");
        File linked = clip(new File(temp.getRoot(), "usb/Linked.webm"));
        VideoPlayerActivity videos = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();

        FilePickerDialog picker = pick(videos, picked);
        assertEquals(new File("/sdcard"), picker.getProperties().root);
        assertArrayEquals(new String[]{"mp4", "m4a", "mkv", "webm", "3gp", "avi", "flv"}, picker.getProperties().extensions);
        // The title field is prefilled with the file name minus its extension.
        assertEquals("Eye Exam", inDialog(EditText.class).get(0).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE); // copied by default
        pick(videos, other);
        inDialog(CheckBox.class).get(1).setChecked(true); // every video of the folder, copied
        press(DialogInterface.BUTTON_POSITIVE);
        pick(videos, linked);
        inDialog(CheckBox.class).get(0).setChecked(false); // only linked
        press(DialogInterface.BUTTON_POSITIVE);

        try (Cursor cursor = rows()) {
            assertEquals(3, cursor.getCount()); // the folder adds b.MKV; Eye Exam.mp4 is there already
            String[] names = {"Eye Exam.mp4", "b.MKV", "Linked.webm"};
            for (int i = 0; i < 3; i++) {
                cursor.moveToPosition(i);
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                // Rows 0 and 1 are copies inside the app's files directory, while row 2 points at
                // the picked file where it lies.
                File stored = i < 2 ? new File(videos.getFilesDir(), fileName) : linked;
                // A copy's name gets a four-digit number from 1000 to 9999 and an underscore
                // before the original name, e.g. 4821_b.MKV; the linked file keeps its bare name.
                assertTrue(fileName, fileName.matches((i < 2 ? "[1-9][0-9]{3}_" : "") + Pattern.quote(names[i])));
                assertEquals(Uri.fromFile(stored).toString(), cursor.getString(cursor.getColumnIndex("uri")));
                assertTrue(stored.isFile());
            }
        }
        // Titles lose the extension, as prefilled in the add dialog, and no row has a description.
        assertEquals(Arrays.asList("Eye Exam", "⋮", "b", "⋮", "Linked", "⋮"), shown(videos));
    }

    @Test
    public void theCatalogListsEachTabsVideosTheThirdTabOpensTheGalleryAndTheViewSwitchesGridAndList() throws Exception {
        store("surical", "Cataract", clip("a.mp4"));
        store("surical", "Glaucoma", clip("b.mp4"));
        store("child", "Cartoon", clip("c.mp4"));
        VideoPlayerActivity videos = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        // The first tab is the surical category, so only its two rows appear.
        assertEquals(Arrays.asList("Cataract", "⋮", "Glaucoma", "⋮"), shown(videos));

        videos.categoryTabs.getTabAt(1).select();
        assertEquals(Arrays.asList("Cartoon", "⋮"), shown(videos));
        assertEquals("child", videos.category);
        videos.categoryTabs.getTabAt(2).select();
        // Selecting the third tab starts ImageGalleryActivity and selects the previous tab again
        // instead of staying on the third.
        assertEquals(ImageGalleryActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, videos.categoryTabs.getSelectedTabPosition());

        videos.findViewById(R.id.gridstyle).performClick();
        assertEquals(2, ((GridLayoutManager) videos.videoRecycler.getLayoutManager()).getSpanCount()); // 320 px wide
        assertEquals(Arrays.asList("Cartoon", "⋮"), shown(videos));
        // The menu key switches from the grid back to a plain list with the same rows.
        key(videos, KeyEvent.KEYCODE_MENU);
        assertFalse(videos.videoRecycler.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Cartoon", "⋮"), shown(videos));
    }

    @Test
    public void playPlaysTheTappedVideoTheRemoteControlsItAndItsDigitsGoBackToTheChart() throws Exception {
        File first = clip("a.mp4");
        File second = clip("b.mp4");
        store("surical", "A", first);
        store("surical", "B", second);
        VideoPlayerActivity videos = Robolectric.buildActivity(CustomBuild.class).setup().get();

        // Tapping the row swaps the catalog for the player and starts playing that row's uri.
        row(videos, 0).findViewById(R.id.listitem).performClick();
        assertEquals(View.VISIBLE, videos.findViewById(R.id.videoplayer).getVisibility());
        assertEquals(Uri.fromFile(first), videos.player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(videos.isPlaying && videos.player.getPlayWhenReady());
        // Pausing clears both the activity's isPlaying flag and the player's playWhenReady.
        key(videos, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(videos.isPlaying || videos.player.getPlayWhenReady());
        prepared(videos);
        assertEquals(30000, videos.player.getDuration());
        key(videos, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(videos, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(videos, KeyEvent.KEYCODE_DPAD_LEFT);
        // Each seek moves 10 s: right, right, left from 0 gives 0 + 10000 + 10000 − 10000 = 10000.
        assertEquals(10000, videos.player.getCurrentPosition());
        key(videos, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(videos.isPlaying && videos.player.getPlayWhenReady());
        key(videos, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast-forward doubles the speed, and the pause that follows restores normal speed 1.
        assertEquals(2f, videos.player.getPlaybackParameters().speed, 0f);
        key(videos, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(videos.isPlaying || videos.player.getPlayWhenReady());
        assertEquals(1f, videos.player.getPlaybackParameters().speed, 0f);
        key(videos, KeyEvent.KEYCODE_F3);
        // F3 mutes by setting the player's volume to 0.
        assertEquals(0f, videos.player.getVolume(), 0f);

        key(videos, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, videos.currentIndex);
        assertEquals(Uri.fromFile(second), videos.player.getCurrentMediaItem().localConfiguration.uri);
        key(videos, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next at the last item shows the playlist_end toast; the previous key that follows lands
        // on 0, so the index stayed at 1.
        assertEquals(videos.getString(R.string.playlist_end), ShadowToast.getTextOfLatestToast());
        key(videos, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, videos.currentIndex);
        assertEquals(Uri.fromFile(first), videos.player.getCurrentMediaItem().localConfiguration.uri);

        key(videos, KeyEvent.KEYCODE_NUMPAD_3);
        Intent chart = shadowOf(videos).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        // A digit key hands off to ChartActivity, with the raw keycode as the clicked extra.
        assertEquals(KeyEvent.KEYCODE_NUMPAD_3, chart.getIntExtra("clicked", 0));
        key(videos, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, videos.findViewById(R.id.videoscatalog).getVisibility());
        // Back from the player shows the catalog again and releases the player, leaving the field
        // null.
        assertNull(videos.player);
    }

    @Test
    public void aPausedScreenRebuildsItsReleasedPlayerAtTheSamePlaceAndACatalogStaysACatalog() throws Exception {
        File file = clip("a.mp4");
        store("surical", "A", file);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        VideoPlayerActivity videos = controller.get();
        row(videos, 0).findViewById(R.id.listitem).performClick();
        key(videos, KeyEvent.KEYCODE_DPAD_CENTER);
        prepared(videos);
        key(videos, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Kept to show that resume makes a new player rather than reusing the paused one.
        Object released = videos.player;

        // Pause releases the player; resume builds a new one on the same item at the saved 10000
        // ms.
        controller.pause().resume();
        assertNotSame(released, videos.player);
        assertEquals(Uri.fromFile(file), videos.player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(10000, videos.player.getCurrentPosition());

        videos.onBackPressed();
        controller.pause().resume();
        // While the catalog is showing, resume builds no player at all.
        assertNull(videos.player);
        assertEquals(View.GONE, videos.findViewById(R.id.videoplayer).getVisibility());
    }

    @Test
    public void editAndDeleteFromTheRowsPopupChangeTheRowAndDeleteACopiedFile() throws Exception {
        // Placed in the app's files directory with a copy-style name, like an added copy, while
        // the linked clip lives in the temp folder.
        File copied = clip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "4821_eye.mp4"));
        File linked = clip("linked.mp4");
        store("surical", "Eye", copied);
        store("surical", "Linked", linked);
        VideoPlayerActivity videos = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();

        options(videos, 0, 0);
        // The edit dialog's first field is the title and its second the description, which then
        // shows under the title in the row.
        List<EditText> inputs = inDialog(EditText.class);
        inputs.get(0).setText("Eye test");
        inputs.get(1).setText("Left eye");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Eye test", "Left eye", "⋮", "Linked", "⋮"), shown(videos));
        try (Cursor cursor = rows()) {
            cursor.moveToFirst();
            assertEquals("Eye test", cursor.getString(cursor.getColumnIndex("title")));
            assertEquals("Left eye", cursor.getString(cursor.getColumnIndex("description")));
        }

        // Delete asks for confirmation, and confirming removes the row and the copied file.
        options(videos, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(copied.exists());
        options(videos, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // A linked file's row goes away, but the file it points at stays.
        assertTrue(linked.exists());
        assertEquals(Collections.emptyList(), shown(videos));
        try (Cursor cursor = rows()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aCustomBuildsPageKeysEditOrDeleteTheFocusedRow() throws Exception {
        store("surical", "A", clip("a.mp4"));
        store("surical", "B", clip("b.mp4"));
        VideoPlayerActivity videos = Robolectric.buildActivity(CustomBuild.class).setup().get();
        View second = row(videos, 1).findViewById(R.id.listitem);
        // Calls the row's focus listener directly, which is how the activity learns which row the
        // page keys act on.
        second.getOnFocusChangeListener().onFocusChange(second, true);

        key(videos, KeyEvent.KEYCODE_PAGE_UP);
        // The edit dialog's first visible text is its title with the row's title appended, as in
        // "<edit_video>: B".
        assertEquals(videos.getString(R.string.edit_video) + ": B", StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        // Negative cancels the edit and leaves the rows unchanged.
        press(DialogInterface.BUTTON_NEGATIVE);
        // Page down asks to delete the focused row B, and confirming leaves only A.
        key(videos, KeyEvent.KEYCODE_PAGE_DOWN);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A", "⋮"), shown(videos));
    }

    @Test
    public void theOnlineListIsReadBehindTheEntitlementCheckAndDownloadsWithProgressUntilCancelled() throws Exception {
        store("surical", "Known", clip("known.mp4"));
        // Writes the online catalog under SharedData in the Firebase database: three entries in
        // Videos and one in Kids.
        FirebaseDatabase.getInstance().getReference("SharedData").updateChildren(Map.of(
                "Videos/1/title", "Cataract", "Videos/1/name", "cat.mp4", "Videos/1/desc", "Phaco",
                "Videos/2/title", "Known", "Videos/2/name", "Known.mp4", "Videos/3/title", "Lens", "Videos/3/name", "lens.mp4",
                "Kids/1/title", "Cartoon", "Kids/1/name", "toon.mp4"));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // The files under firebase-storage/SharedData/Videos are what the downloads read; cat.mp4
        // is overwritten with 32 << 20 = 33554432 bytes.
        Files.write(clip(new File(filesDir, "firebase-storage/SharedData/Videos/cat.mp4")).toPath(),
                new byte[32 << 20]); // long enough to be cancelled while it loads
        clip(new File(filesDir, "firebase-storage/SharedData/Videos/lens.mp4"));
        VideoPlayerActivity videos = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        idle();
        View online = videos.findViewById(R.id.addnewvideoOnline);
        assertNull(videos.onlineSuricalVideos); // unpaid and signed out: no online list
        assertEquals(View.GONE, online.getVisibility());

        videos.fetchOnlineVideos(); // tries begin behind the check
        idle();
        assertEquals(2, videos.onlineSuricalVideos.size()); // Known.mp4 is here already
        // The single Kids entry fills the child list.
        assertEquals(1, videos.onlineChildVideos.size());
        assertEquals(View.VISIBLE, online.getVisibility());
        online.performClick();
        // Kept to tell when the download code replaces LoadingDialogs.progressDialog with a new
        // dialog.
        Dialog before = LoadingDialogs.progressDialog;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask advances one queued task at a time, so the cancel below lands while the first
        // download is still running rather than after the whole chain.
        while (LoadingDialogs.progressDialog == before) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the first download starts
        }
        // The progress dialog's negative button cancels, and the remaining downloads in the chain
        // must not start.
        LoadingDialogs.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is never true makes await run all 40 rounds, about 200 ms of sleeps
        // with the main looper idled each time.
        await(40, () -> false); // the download in flight ends
        assertFalse(shown(videos).contains("Lens")); // the chain stopped

        videos.thumbnail = new byte[]{1}; // an earlier add dialog's preview
        online.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = LoadingDialogs.progressDialog;
        // This run's progress dialog closes when the chain finishes, within up to 500 rounds of 5
        // ms.
        await(500, () -> !progress.isShowing());
        // The last progress dialog ends at 100 percent.
        assertEquals(100, LoadingDialogs.progressDialog.getProgress());
        // Cataract was cancelled earlier, so this run downloads both remaining videos, and its
        // description Phaco shows under its title.
        assertEquals(Arrays.asList("Known", "⋮", "Cataract", "Phaco", "⋮", "Lens", "⋮"), shown(videos));
        try (Cursor cursor = rows()) {
            cursor.moveToLast();
            // Downloads are stored like picked copies: a four-digit prefix, an underscore and the
            // online name.
            assertTrue(cursor.getString(cursor.getColumnIndex("filename")).matches("[1-9][0-9]{3}_lens\\.mp4"));
            assertTrue(new File(filesDir, cursor.getString(cursor.getColumnIndex("filename"))).isFile());
            // The stale thumbnail bytes set above must not be saved with the downloaded row.
            assertNull(cursor.getBlob(cursor.getColumnIndex("thumb")));
        }
        // Downloaded entries leave the online list, and once it is empty the button is no longer
        // visible.
        assertEquals(0, videos.onlineSuricalVideos.size());
        assertFalse(online.getVisibility() == View.VISIBLE);
    }
}
