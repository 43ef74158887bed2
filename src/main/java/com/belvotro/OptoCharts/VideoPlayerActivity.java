/*
 * Keeps a local catalog of videos in two categories, shows it in a RecyclerView as a list or a
 * grid, and plays a chosen entry with ExoPlayer in a player layout that replaces the catalog.
 * reloadVideos reads the SQLite videos table into per-category item lists and title lists, and the
 * adapters, playback by index, edit and delete all address those lists by position. Videos come
 * from a file picker, registered in place or copied into app storage by AsyncTasks, or from
 * Firebase Storage one file at a time. dispatchKeyEvent maps remote keys to playback, seeking,
 * speed, navigation, edit and delete.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.ChartItem;
import com.belvotro.optochartsplus.help.LoadingDialogs;
import com.belvotro.optochartsplus.help.VideoListAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class VideoPlayerActivity extends AppCompatActivity {

    public static final int ZERO = 0b0;
    public ExoPlayer player;
    /**
     * Every player built in preparePlayer gets this listener. Only the playback-state callback
     * changes anything; the other callbacks log or do nothing.
     */
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onShuffleModeEnabledChanged(boolean z) {

        }

        @Override
        public void onRepeatModeChanged(int i) {

        }

        @Override
        public void onIsLoadingChanged(boolean z) {
            Log.i("MainActivity", "onLoadingChanged");
        }

        @Override
        public void onPlayerStateChanged(boolean z, int i) {
            Log.i("MainActivity", "onPlayerStateChanged: playWhenReady = " + String.valueOf(z)
                    + " playbackState = " + i);
            // The numbers are Player's state constants: 1 idle, 2 buffering, 3 ready, 4 ended.
            switch (i) {
                case 2:
                    Log.i("MainActivity", "Playback buffering!");
                    break;
                case 4:
                    Log.i("MainActivity", "Playback ended!");
                    // Going through setPlayingState keeps isPlaying, play-when-ready and the
                    // button icon in step. The seek that follows leaves the paused player at the
                    // start, so the next play begins from zero.
                    setPlayingState(VideoPlayerActivity.this, false);
                    //Stop playback and return to start position
                    player.seekTo(ZERO);
                    break;
                case 3:
                    Log.i("MainActivity", "ExoPlayer ready! pos: " + player.getCurrentPosition()
                            + " max: " + formatTime((int) player.getDuration()));
                    // On reaching ready the duration is available, so the seek bar range and both
                    // time labels are refreshed and the once-a-second refresh loop is started.
                    startProgressUpdates();
                    break;
                case 1:
                    Log.i("MainActivity", "ExoPlayer idle!");
                    break;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onPositionDiscontinuity(int i) {

        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Log.i("MainActivity", "onTracksChanged");
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.i("MainActivity", "onPlaybackError: " + error.getMessage());
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.i("MainActivity", "Playback Parameters Changed");
        }
    };
    public MediaSource mediaSource;
    public RecyclerView videoRecycler;
    public Handler progressHandler;
    public TextView currentTimeText;
    public TextView endTimeText;
    /**
     * Raw lists of ChartItem. List positions double as adapter positions and as currentIndex, so
     * reloadVideos rebuilds both lists and their title lists together.
     */
    public ArrayList suricalVideos;
    /**
     * Holds the child category's items in table order, as reloadVideos built them.
     */
    public ArrayList childVideos;
    public ImageButton playButton;
    public SeekBar progressSeekBar;
    public boolean isPlaying = false;
    public boolean isSurical = true;
    public String category = "surical";
    public DatabaseHelper databaseHelper;
    public TabLayout categoryTabs;
    /**
     * Holds the names used to tell whether a video is already in the catalog. Each entry is the
     * row's stored original name, or else the lowercase file name with everything up to the first
     * underscore removed. fetchOnlineVideos and the add-all loop in showAddDialog compare names
     * against these lists.
     */
    public ArrayList<String> suricalTitles;
    public ArrayList<String> childTitles;
    /**
     * Holds remote entries not yet present locally. The value stays null until a fetch finds
     * children under that category's node, and the online button treats null (gone) differently
     * from empty (invisible).
     */
    public ArrayList onlineSuricalVideos;
    public ArrayList onlineChildVideos;
    public VideoListAdapter videoAdapter;
    public boolean copyFile;
    /**
     * Holds the position of the playing item in the active category list. In the catalog on custom
     * builds it is overwritten on each key with the adapter's focused position, which can be
     * negative.
     */
    public int currentIndex;
    public boolean gridMode;
    /**
     * Holds the last selected category tab. It is restored from saved state, and forceReload then
     * makes the tab listener rebuild the view even though the restored tab equals lastTab.
     */
    public int lastTab;
    public boolean forceReload;
    /**
     * True while a batch download runs. The progress dialog's dismiss listener clears it, after
     * which a download that finishes skips its database insert and downloadPending ends the chain.
     */
    public boolean isDownloading;
    public FileDownloadTask downloadTask;
    /**
     * Holds the index into the online list being downloaded; it is -1 before the first batch and 0
     * at the start of each batch.
     */
    public int downloadIndex = -1;
    /**
     * Stays empty, or holds a separator plus error text once any file in the batch fails. It is
     * appended to every later progress message and shown as a toast when the batch ends.
     */
    public String downloadErrorSuffix = "";
    /**
     * Records the category of the running batch, captured when the user confirms the download. It
     * is compared with the shown tab to stop the chain after a tab change.
     */
    public boolean downloadSurical = false;
    public boolean isChild;
    /**
     * Holds a position in milliseconds, set by seeking or saved by onPause; onResume seeks back to
     * it.
     */
    public long seekPosition = ZERO;
    /**
     * Set from a boolean resource in onCreate. It enables numpad chart shortcuts, the catalog key
     * actions, the F3 and mute keys, and remote settings.
     */
    public boolean isCustom;
    /**
     * Holds the image bytes for the file in the add dialog. showAddDialog resets it to null, and
     * it is passed to insertVideo whenever that dialog or CopySingleFileTask saves a single file.
     */
    public byte[] thumbnail;
    public FirebaseRemoteConfig remoteConfig;

    /**
     * Kept static so anonymous listeners can pass the activity in. It needs player and playButton
     * to be set, which preparePlayer does before its own call here. Turning playback on also
     * restarts the progress loop.
     */
    public static void setPlayingState(VideoPlayerActivity playerActivity,
                                       boolean isPlaying) {
        playerActivity.isPlaying = isPlaying;
        playerActivity.player.setPlayWhenReady(playerActivity.isPlaying);
        if (!playerActivity.isPlaying) {
            playerActivity.playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            playerActivity.startProgressUpdates();
            playerActivity.playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss once an hour is reached; hours are not wrapped.
     * Example: 3725000 ms is 3725 s, so 5 s, 62 % 60 = 2 min and 1 h, giving 1:02:05. 65000 ms
     * gives 01:05.
     */
    public static String formatTime(int position) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        int totalSeconds = position / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
                seconds).toString() : formatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    /**
     * Plays the item at index in the active category. Any current player is stopped, reset to 1x
     * and released first, because preparePlayer always builds a new player and does not touch the
     * old one. index must be valid for the chosen list.
     */
    public final void playItem(int index) {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            isPlaying = false;
            player.setPlaybackParameters(new PlaybackParameters(1.0f));
            player.release();
            player = null;
        }
        // Only isSurical picks the list, so every other state plays from childVideos.
        if (isSurical) {
            preparePlayer(((ChartItem) suricalVideos.get(index)).getUri());
        } else {
            preparePlayer(((ChartItem) childVideos.get(index)).getUri());
        }
        currentIndex = index;
        // Playback takes over the screen: the catalog layout is hidden and the player layout
        // shown.
        LinearLayout videosCatalogLayout = findViewById(R.id.videoscatalog);
        RelativeLayout videoPlayerLayout = findViewById(R.id.videoplayer);
        videosCatalogLayout.setVisibility(View.GONE);
        videoPlayerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads the online entry at downloadIndex. On success or failure it advances the index and
     * calls itself again, so a batch runs strictly one file at a time. The chain ends, closing the
     * progress dialog and refetching the online lists, once the index passes the list end,
     * downloading has been cleared, or the tab shown no longer matches the batch category.
     */
    public final void downloadPending() {
        // The list size is read once per step and reused in the progress text below.
        final int count = (downloadSurical ? onlineSuricalVideos : onlineChildVideos).size();
        // The two negated terms end the batch when the user has switched to the tab of the other
        // category while it runs.
        if (downloadIndex < count && isDownloading && !(isSurical && !downloadSurical)
                && !(isChild && downloadSurical)) {
            StorageReference dataRef = FirebaseStorage.getInstance().getReference()
                    .child("SharedData").child(downloadSurical ? "Videos" : "Kids");
            final ChartItem item = (ChartItem) (downloadSurical ? onlineSuricalVideos : onlineChildVideos)
                    .get(downloadIndex);
            // The item's getDescription value names both the remote object and the local file.
            StorageReference fileRef = dataRef.child(item.getDescription());
            // The local name gets a random prefix from 1000 to 9999 plus an underscore, e.g.
            // 4821_clip.mp4. This is the same pattern the copy tasks use and the one reloadVideos
            // strips when it derives a title.
            final File target = new File(getFilesDir(),
                    String.valueOf(new Random().nextInt(9000) + 1000) + "_" + item.getDescription());
            // The remote name is joined straight into a path, so separators or .. parts could
            // resolve outside app storage. Such an entry is marked as an error and skipped without
            // downloading, and the chain moves on.
            if (!isInsideFilesDir(target)) {
                downloadErrorSuffix = " - " + getString(R.string.videos_error_message);
                downloadIndex++;
                downloadPending();
                return;
            }
            final FileDownloadTask task = fileRef.getFile(target);
            // The task is kept in a field so the cancel button, dialog dismissal, onStop and the
            // end of the chain can cancel it.
            this.downloadTask = task;
            task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    final String category = item.getTitle(),
                            originalName = item.getDescription(),
                            title = item.getName(),
                            fileName = target.getName(),
                            description = item.getCaption(),
                            uri = Uri.fromFile(target).toString();
                    // This is checked again because the progress dialog may have been dismissed
                    // while this file was downloading; in that case no row is inserted for it.
                    if (isDownloading) {
                        if (databaseHelper.insertVideo(0, category, originalName, title, fileName, description, uri,
                                null, 0)) {
                            //Refresh catalog after adding a new file
                            reloadVideos();
                        }
                    }
                    // The index advances whether or not the insert succeeded, so one bad row does
                    // not stall the batch.
                    downloadIndex++;
                    downloadPending();
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // A failed file only records the error text. The chain continues with the next
                    // entry and the error is shown once at the end.
                    downloadErrorSuffix = " - " + getString(R.string.videos_error_message);
                    downloadIndex++;
                    downloadPending();
                }
            });
            task.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    //Downloaded bytes against the total size of the running download
                    int progress = (int) (taskSnapshot.getBytesTransferred() * 100L / taskSnapshot.getTotalByteCount());
                    // The percent covers the current file only, e.g. 3 MB of 12 MB gives 25.
                    LoadingDialogs.progressDialog.setProgress(progress);
                    // The message reads like "2/5", or "2/5 - error text" once an error has
                    // occurred, and counts files within the batch.
                    String progressText = String.valueOf(downloadIndex + 1) + "/"
                            + String.valueOf(count) + downloadErrorSuffix;
                    LoadingDialogs.setMessage(progressText);
                }
            });
        } else {
            // This is the ending path: cancel any leftover task, close the dialog, report
            // accumulated errors once, then refetch so entries just downloaded drop out of the
            // online lists.
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }
            LoadingDialogs.dismissProgress();
            if (!downloadErrorSuffix.isEmpty()) {
                AppUtils.showToast(VideoPlayerActivity.this, downloadErrorSuffix);
            }
            //Fetch online videos when dialog is canceled or downloading finished
            fetchOnlineVideos();
        }
    }

    /**
     * Resolves both paths canonically, following .. parts and links, and requires the file to lie
     * under the files directory. The trailing separator keeps a sibling directory whose name
     * merely starts with the same text from matching. A resolution error counts as outside.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies three remote-config values into the savedsettings preferences, where onCreate reads
     * educationvideos on its next run. It stores whatever the config returns at the moment of the
     * call.
     */
    public final void saveRemoteSettings() {
        SharedPreferences dataStorage = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEditor = dataStorage.edit();
        dataEditor.putString("payments", remoteConfig.getString("payments"));
        dataEditor.putString("promocodes", remoteConfig.getString("promocodes"));
        dataEditor.putString("educationvideos", remoteConfig.getString("educationvideos"));
        dataEditor.apply();
    }

    /**
     * Rebuilds both category lists and both title lists from the whole videos table, then installs
     * a new adapter for the active category and switches to the catalog view. The add, copy,
     * download and delete paths call it after changing the table.
     */
    public final void reloadVideos() {
        suricalVideos = new ArrayList();
        childVideos = new ArrayList();
        suricalTitles = new ArrayList<>();
        childTitles = new ArrayList<>();
        SQLiteDatabase sqDb = databaseHelper.getWritableDatabase();
        Cursor fileCursor = sqDb.rawQuery("select * from videos_table", null);
        if (fileCursor.moveToFirst()) {
            // Rows are visited by position; moveToFirst only guards the empty-table case.
            for (int i = 0; i < fileCursor.getCount(); i++) {
                fileCursor.moveToPosition(i);
                int id = fileCursor.getColumnIndex("id");
                int fileId = fileCursor.getColumnIndex("fileid");
                int mainCategory = fileCursor.getColumnIndex("maincategory");
                int subCategory = fileCursor.getColumnIndex("subcategory");
                int title = fileCursor.getColumnIndex("title");
                int fileName = fileCursor.getColumnIndex("filename");
                int originalName = fileCursor.getColumnIndex("originalname");
                int description = fileCursor.getColumnIndex("description");
                int uri = fileCursor.getColumnIndex("uri");
                int thumb = fileCursor.getColumnIndex("thumb");
                // A row is skipped unless each required column exists. The originalname column is
                // optional and is checked separately below.
                if (id >= 0 && fileId >= 0 && mainCategory >= 0 && subCategory >= 0 && title >= 0
                        && fileName >= 0 && description >= 0 && uri >= 0 && thumb >= 0) {
                    String catItem = fileCursor.getString(mainCategory);
                    String original = null;
                    int item = fileCursor.getInt(id);
                    fileCursor.getInt(fileId);
                    String itemTitle = fileCursor.getString(title);
                    String itemFileName = fileCursor.getString(fileName);
                    String itemDescription = fileCursor.getString(description);
                    String itemUri = fileCursor.getString(uri);
                    byte[] itemThumb = fileCursor.getBlob(thumb);
                    ChartItem videoItem = new ChartItem(item, 0, catItem, "", itemTitle, itemFileName, itemDescription,
                            itemUri, itemThumb, 0);
                    // A stored, non-empty original name becomes the title entry as it is.
                    if (originalName >= 0 && fileCursor.getString(originalName) != null
                            && !fileCursor.getString(originalName).isEmpty()) {
                        if (catItem.equals("surical")) {
                            suricalTitles.add(fileCursor.getString(originalName));
                        } else if (catItem.equals("child")) {
                            childTitles.add(fileCursor.getString(originalName));
                        }
                    } else {
                        // Otherwise the entry is derived from the stored file name, lowercased,
                        // with everything up to the first underscore dropped: 4821_Clip.MP4
                        // becomes clip.mp4. With no underscore, indexOf gives -1 and substring(0)
                        // keeps the whole name. An underscore as the last character leaves the
                        // name unchanged.
                        original = fileCursor.getString(fileName).toLowerCase();
                        if (original.indexOf("_") < original.length() - 1) {
                            original = original.substring(original.indexOf("_") + 1);
                        }
                        if (catItem.equals("surical")) {
                            suricalTitles.add(original);
                        } else if (catItem.equals("child")) {
                            childTitles.add(original);
                        }
                    }
                    // A row whose category is neither value lands in no list but stays in the
                    // table.
                    if (catItem.equals("child")) {
                        childVideos.add(videoItem);
                    } else if (catItem.equals("surical")) {
                        suricalVideos.add(videoItem);
                    }
                }
            }
        }
        // isChild is tested before isSurical. If neither is set, the previous adapter, if any, is
        // kept.
        if (isChild) {
            videoAdapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
        } else if (isSurical) {
            videoAdapter = new VideoListAdapter(suricalVideos, VideoPlayerActivity.this, gridMode);
        }
        if (videoAdapter != null) {
            videoRecycler.setAdapter(videoAdapter);
        }
        // showCatalog also hides the player layout and stops a playing player, so a reload during
        // playback returns to the catalog.
        showCatalog();
    }

    /**
     * Reads the SharedData node once and rebuilds the online lists from remote entries whose name
     * is not in the matching local title list. It then sets the online button's visibility and
     * wires the button to start a batch download. The result arrives later on the listener, so the
     * lists keep their old values until then.
     */
    public final void fetchOnlineVideos() {
        final Button onlineButton = findViewById(R.id.addnewvideoOnline);
        //Hide Online Button when needed
        if ((isSurical && onlineSuricalVideos != null) ||
                (isChild && onlineChildVideos != null)) {
            // While the fetch runs, the button for a category that has had results is made
            // invisible and keeps its layout space. Otherwise it is removed from the layout.
            onlineButton.setVisibility(View.INVISIBLE);
        } else {
            onlineButton.setVisibility(View.GONE);
        }
        //Fetch available online videos
        FirebaseDatabase.getInstance().getReference("SharedData")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // Nothing is done on a cancelled read, so the button keeps the state set
                        // above.
                        if (dataSnapshot != null) {
                            if (dataSnapshot.hasChild("Videos")) {
                                DataSnapshot surical = dataSnapshot.child("Videos");
                                if (surical.exists()
                                        && surical.hasChildren()) {
                                    // A list is replaced only when its node has children. If the
                                    // node vanishes remotely, the previous list is kept.
                                    onlineSuricalVideos = new ArrayList();
                                    Iterator iterator = surical.getChildren().iterator();
                                    while (iterator.hasNext()) {
                                        //Build a snapshot for each child node
                                        DataSnapshot snapshot = (DataSnapshot) iterator.next();
                                        // Each entry needs both a title and a name. The name is
                                        // lowercased before the lookup, so it matches a local
                                        // title only if that title is also lowercase, as derived
                                        // titles are.
                                        if (snapshot.hasChild("title")
                                                && snapshot.hasChild("name")) {
                                            final String name = (String) snapshot.child("name").getValue(),
                                                    title = (String) snapshot.child("title").getValue();
                                            if (suricalTitles != null && name != null && !suricalTitles.contains(name.toLowerCase())) {
                                                // The item is built with ZERO as its index; a desc
                                                // child, if present, becomes its caption.
                                                ChartItem onlineVideoItem = new ChartItem(ZERO, 0,
                                                        "surical", "", title, name, "", null, null, 0);
                                                if (snapshot.hasChild("desc")) {
                                                    onlineVideoItem.setCaption((String) snapshot.child("desc").getValue());
                                                }
                                                onlineSuricalVideos.add(onlineVideoItem);
                                            }
                                        }
                                    }
                                }
                            }
                            // The Kids node goes through the same filtering, checked against
                            // childTitles.
                            if (dataSnapshot.hasChild("Kids")) {
                                DataSnapshot kids = dataSnapshot.child("Kids");
                                if (kids.exists()
                                        && kids.hasChildren()) {
                                    onlineChildVideos = new ArrayList();
                                    Iterator iterator = kids.getChildren().iterator();
                                    while (iterator.hasNext()) {
                                        //Build a snapshot for each child node
                                        DataSnapshot snapshot = (DataSnapshot) iterator.next();
                                        if (snapshot.hasChild("title")
                                                && snapshot.hasChild("name")) {
                                            final String name = (String) snapshot.child("name").getValue(),
                                                    title = (String) snapshot.child("title").getValue();
                                            if (childTitles != null && name != null && !childTitles.contains(name.toLowerCase())) {
                                                ChartItem onlineVideoItem = new ChartItem(ZERO, 0,
                                                        "child", "", title, name, "", null, null, 0);
                                                if (snapshot.hasChild("desc")) {
                                                    onlineVideoItem.setCaption((String) snapshot.child("desc").getValue());
                                                }
                                                onlineChildVideos.add(onlineVideoItem);
                                            }
                                        }
                                    }
                                }
                            }
                            //Show Online Button when needed
                            if ((isSurical && onlineSuricalVideos != null && onlineSuricalVideos.size() > 0)
                                    || (isChild && onlineChildVideos != null && onlineChildVideos.size() > 0)) {
                                // The button becomes visible only when the active category has
                                // something new. Otherwise the visibility set before the fetch
                                // stays.
                                onlineButton.setVisibility(View.VISIBLE);
                            }
                            // The click handler is replaced on each fetch and asks for
                            // confirmation before a batch starts.
                            onlineButton.setOnClickListener(view -> {
                                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
                                downloadDialog.setCancelable(true);
                                downloadDialog.setMessage(R.string.videos_download_confirm);
                                downloadDialog.setPositiveButton(R.string.continue_, (dialog, id) -> {
                                    // Any previous batch task is stopped before a new batch starts
                                    // over from the first entry.
                                    if (downloadTask != null) {
                                        downloadTask.cancel();
                                        downloadTask = null;
                                    }
                                    // The batch category is fixed here. In the check below &&
                                    // binds tighter than ||, so it reads: surical with a non-empty
                                    // surical list, or child with a non-empty child list.
                                    downloadSurical = isSurical;
                                    //Don't continue if selected category is empty
                                    if ((downloadSurical
                                            && (onlineSuricalVideos != null && onlineSuricalVideos.size() != 0))
                                            || !downloadSurical
                                            && (onlineChildVideos != null && onlineChildVideos.size() != 0)) {
                                        downloadIndex = 0;
                                        downloadErrorSuffix = "";
                                        isDownloading = true;
                                        // Both the dialog's cancel button and its dismiss listener
                                        // stop the running task and refetch. Only the dismiss
                                        // listener clears isDownloading, the flag downloadPending
                                        // tests.
                                        LoadingDialogs.initProgressDialog(VideoPlayerActivity.this);
                                        LoadingDialogs.progressDialog.setButton(
                                                DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                                (dialogC, id2) -> {
                                                    if (downloadTask != null) {
                                                        downloadTask.cancel();
                                                        downloadTask = null;
                                                    }
                                                    LoadingDialogs.dismissProgress();
                                                    fetchOnlineVideos();
                                                });
                                        LoadingDialogs.progressDialog.setOnDismissListener(dialog1 -> {
                                            isDownloading = false;
                                            if (downloadTask != null) {
                                                downloadTask.cancel();
                                                downloadTask = null;
                                            }
                                            LoadingDialogs.dismissProgress();
                                            fetchOnlineVideos();
                                        });
                                        LoadingDialogs.progressDialog.show();
                                        // Starts the chain at index 0; each step calls the next
                                        // from its listeners.
                                        downloadPending();
                                    }
                                });
                                downloadDialog.setNegativeButton(R.string.cancel, new CancelDialogListener());
                                downloadDialog.show();
                            });
                        }
                    }
                });
    }

    /**
     * Builds a new player for a local URI, opens the file through a FileDataSource before the
     * player sees it, then binds the player, control view, play button and seek bar. It assumes no
     * other player is held; playItem and onBackPressed release the old one. It ends by starting
     * playback through setPlayingState.
     */
    public final void preparePlayer(Uri mediaUri) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player.addListener(playerListener);
        FileDataSource dataSource = new FileDataSource();
        //Open the local file as the data source of the player
        try {
            // Opening here makes dataSource.getUri() available; that URI becomes the media item
            // below. An IOException is wrapped and logged, and a NullPointerException shows a
            // generic error toast.
            try {
                dataSource.open(new DataSpec(mediaUri));
            } catch (IOException e) {
                throw new FileDataSource.FileDataSourceException(e);
            }
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            AppUtils.showToast(VideoPlayerActivity.this,
                    getString(R.string.error));
        }
        // The factory hands this already opened source to the progressive media source.
        DataSource.Factory dataSourceFactory = new PlayerListenerWrapper(dataSource);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(dataSource.getUri()));
        // Play-when-ready is set before prepare, so playback starts as soon as the player reaches
        // ready.
        player.setPlayWhenReady(true);
        player.setMediaSource(mediaSource);
        player.prepare();
        PlayerView viewGroupPlayer = findViewById(R.id.playerview);
        viewGroupPlayer.setPlayer(player);
        PlayerControlView controlView = findViewById(R.id.controlview);
        controlView.setPlayer(player);
        playButton = findViewById(R.id.btnPlay);
        playButton.requestFocus();
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isPlaying) {
                            setPlayingState(VideoPlayerActivity.this, false);
                        } else {
                            setPlayingState(VideoPlayerActivity.this, true);
                        }
                    }
                }
        );
        progressSeekBar = findViewById(R.id.mediacontroller_progress);
        progressSeekBar.requestFocus();
        progressSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Set by the first user drag and kept for every later touch release.
                    boolean userChanged = false;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            userChanged = true;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (userChanged) {
                            // The bar counts whole seconds, so progress 90 seeks to 90000 ms.
                            seekPosition = seekBar.getProgress() * 1000;
                            player.seekTo(seekPosition);
                        }
                    }
                }
        );
        // The duration may not be known yet right after prepare. startProgressUpdates sizes the
        // bar again when the ready state arrives.
        progressSeekBar.setMax(ZERO);
        progressSeekBar.setMax((int) player.getDuration() / 1000);
        currentTimeText = findViewById(R.id.time_current);
        endTimeText = findViewById(R.id.player_end_time);
        setPlayingState(this, true);
    }

    /**
     * Switches the catalog to a grid with a new adapter for the active category. The column count
     * is the view width divided by 200 dp in pixels, rounded, and at least 1. Example: a 1080 px
     * width at density 2.625 gives 200 dp = 525 px, and 1080 / 525 ≈ 2.06 rounds to 2 columns. A
     * width of 0 before layout gives 1.
     */
    public final void switchToGrid() {
        gridMode = true;
        if (isSurical) {
            videoAdapter = new VideoListAdapter(
                    suricalVideos,
                    VideoPlayerActivity.this,
                    true);
        } else if (isChild) {
            videoAdapter = new VideoListAdapter(
                    childVideos,
                    VideoPlayerActivity.this,
                    true);
        }
        int spanCount = Math.round((float) videoRecycler.getWidth() /
                Math.round(200 * getResources().getDisplayMetrics().density));
        videoRecycler.setLayoutManager(
                new GridLayoutManager(this, Math.max(1, spanCount)));
        videoRecycler.setAdapter(videoAdapter);
    }

    /**
     * Resets the seek bar to 0, sets its range in seconds and fills both time labels. It then
     * posts a runnable that refreshes them every 1000 ms while a player exists and isPlaying is
     * true. Once playback is paused the runnable stops reposting, so setPlayingState(true) or the
     * ready state must start it again. The Handler is created once, bound to the calling thread's
     * looper.
     */
    public final void startProgressUpdates() {
        progressSeekBar.setProgress(ZERO);
        progressSeekBar.setMax((int) player.getDuration() / 1000);
        currentTimeText.setText(formatTime((int) player.getCurrentPosition()));
        endTimeText.setText(formatTime((int) player.getDuration()));
        if (progressHandler == null) {
            progressHandler = new Handler();
        }
        progressHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (player != null && isPlaying) {
                            progressSeekBar.setMax((int) player.getDuration() / 1000);
                            // The cast binds before the division, so this is whole seconds, e.g.
                            // 125400 ms gives 125.
                            int progress = (int) player.getCurrentPosition() / 1000;
                            progressSeekBar.setProgress(progress);
                            currentTimeText.setText(formatTime((int) player.getCurrentPosition()));
                            endTimeText.setText(formatTime((int) player.getDuration()));
                            progressHandler.postDelayed(this, 1000);
                        }
                    }
                }
        );
    }

    /**
     * Goes back to a one-column linear layout with a fresh adapter for the active category.
     */
    public final void switchToList() {
        gridMode = false;
        if (isSurical) {
            videoAdapter = new VideoListAdapter(
                    suricalVideos,
                    VideoPlayerActivity.this,
                    false);
        } else if (isChild) {
            videoAdapter = new VideoListAdapter(
                    childVideos,
                    VideoPlayerActivity.this,
                    false);
        }
        videoRecycler.setLayoutManager(
                new LinearLayoutManager(this));
        videoRecycler.setAdapter(videoAdapter);
    }

    /**
     * Asks for confirmation, deletes the app-storage copy when the item's URI points into the
     * files directory, and only if that succeeds deletes the database row and the list entry at
     * position. An item registered in place keeps its source file.
     */
    public final void confirmDelete(final ChartItem itemDelete, final int position) {
        final int id = itemDelete.getIndex();
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
        deleteDialog.setTitle(getString(R.string.delete_video) + ": " + itemDelete.getName());
        deleteDialog.setMessage(R.string.delete_video_message);
        deleteDialog.setPositiveButton(R.string.delete, (dialog, id1) -> {
            //Delete file if it used from local directory
            boolean deleted = true;
            // Copies and downloads live under the files directory. A URI elsewhere refers to the
            // user's own file, which is left untouched.
            if (itemDelete.getUriString().contains(getFilesDir().getAbsolutePath())) {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.deleting_file));
                // The file is looked up by the item's description value within the files
                // directory. A missing file counts as a failed delete, so the row is kept and an
                // error toast appears.
                File fileDelete = new File(getFilesDir(), itemDelete.getDescription());
                if (fileDelete.exists()) {
                    deleted = fileDelete.delete();
                } else {
                    deleted = false;
                }
            }
            if (!deleted) {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.unable_delete));
                return;
            }
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // The item's index is used as the row id.
            deleted = (db.delete("videos_table", "ID = ?",
                    new String[]{String.valueOf(id)}) > 0);
            if (deleted) {
                // The list entry is removed and the adapter updated right away. reloadVideos then
                // rebuilds the lists and adapter from the table.
                if (isSurical) {
                    suricalVideos.remove(position);
                    videoAdapter.setVideos(suricalVideos);
                } else if (isChild) {
                    childVideos.remove(position);
                    videoAdapter.setVideos(childVideos);
                }
                Toast.makeText(VideoPlayerActivity.this, R.string.deleted,
                        Toast.LENGTH_SHORT).show();
                //Refresh catalog after deleting a file
                reloadVideos();
            }
        });
        deleteDialog.setNegativeButton(R.string.cancel, new DismissOnClickListener());
        deleteDialog.show();
    }

    /**
     * Lets the user change an item's name and caption, writes the change through updateVideo, and
     * puts the edited object back at position in the active list. Pressing Done on the description
     * field and pressing Save run the same steps.
     */
    public final void showEditDialog(final ChartItem itemEdit, final int position) {
        AlertDialog.Builder editDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
        editDialog.setTitle(getString(R.string.edit_video) + ": " + itemEdit.getName());
        LinearLayout linearInput = new LinearLayout(VideoPlayerActivity.this);
        linearInput.setOrientation(LinearLayout.VERTICAL);
        final EditText titleInput = new EditText(VideoPlayerActivity.this);
        final EditText descriptionInput = new EditText(VideoPlayerActivity.this);
        titleInput.setHint(R.string.title);
        titleInput.setText(itemEdit.getName());
        titleInput.setNextFocusDownId(descriptionInput.getId());
        titleInput.setNextFocusRightId(descriptionInput.getId());
        titleInput.setMaxLines(1);
        titleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        linearInput.addView(titleInput);
        descriptionInput.setHint(R.string.description);
        descriptionInput.setText(itemEdit.getCaption());
        descriptionInput.setMaxLines(1);
        descriptionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done on the description saves without closing the dialog.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            final String editedTitle = titleInput.getText().toString().trim();
                            final ChartItem editedItem = itemEdit;
                            editedItem.setName(editedTitle);
                            editedItem.setCaption(descriptionInput.getText().toString().trim());
                            if (databaseHelper.updateVideo(editedItem)) {
                                if (isSurical) {
                                    suricalVideos.remove(position);
                                    suricalVideos.add(position, editedItem);
                                    videoAdapter.setVideos(suricalVideos);
                                } else if (isChild) {
                                    childVideos.remove(position);
                                    childVideos.add(position, editedItem);
                                    videoAdapter.setVideos(childVideos);
                                }
                                Toast.makeText(VideoPlayerActivity.this,
                                        R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Returning false leaves the action to the editor's default handling even
                        // after a save.
                        return false;
                    }
                }
        );
        linearInput.addView(descriptionInput);
        editDialog.setView(linearInput);
        editDialog.setPositiveButton(
                getString(R.string.save),
                (dialog, whichButton) -> {
                    final String editedTitle = titleInput.getText().toString().trim();
                    final ChartItem editedItem = itemEdit;
                    editedItem.setName(editedTitle);
                    editedItem.setCaption(descriptionInput.getText().toString().trim());
                    if (databaseHelper.updateVideo(editedItem)) {
                        if (isSurical) {
                            suricalVideos.remove(position);
                            suricalVideos.add(position, editedItem);
                            videoAdapter.setVideos(suricalVideos);
                        } else if (isChild) {
                            childVideos.remove(position);
                            childVideos.add(position, editedItem);
                            videoAdapter.setVideos(childVideos);
                        }
                        Toast.makeText(VideoPlayerActivity.this,
                                R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                    }
                });
        editDialog.setNegativeButton(getString(R.string.cancel), new DismissDialogListener());
        editDialog.show();
    }

    /**
     * Routes keys in this order: the menu key, a vendor-specific key, numpad chart shortcuts, then
     * player keys while the player layout is visible or catalog keys otherwise. verticalMovement
     * is set for every key handled below, not only up and down, and makes the method return true.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean verticalMovement = false;
        RelativeLayout videoPlayerLayout = findViewById(
                R.id.videoplayer);
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (action == KeyEvent.ACTION_DOWN) {
                // On devices whose manufacturer string matches one vendor the menu key acts as
                // Back. Elsewhere it toggles between list and grid.
                if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                    onBackPressed();
                    return true;
                }
                if (gridMode) {
                    switchToList();
                } else {
                    switchToGrid();
                }
            }
            // Both the down and up events are consumed, so the menu key never reaches default
            // handling.
            return true;
        }
        // On custom builds whose agent string is Public, an unknown key code on that same vendor's
        // devices also acts as Back.
        if (getResources().getBoolean(R.bool.iscustom)
                && getString(R.string.agent).equals("Public")
                && keyCode == KeyEvent.KEYCODE_UNKNOWN
                && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            onBackPressed();
            return true;
        }
        // On custom builds numpad 0 to 9 open ChartActivity on key up, passing the raw key code as
        // the clicked extra. CLEAR_TOP brings an existing instance forward and drops the
        // activities above it. The down event is consumed too.
        if (isCustom && keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Intent openChartIntent = new Intent(VideoPlayerActivity.this,
                        ChartActivity.class);
                openChartIntent.putExtra("clicked", keyCode);
                openChartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(openChartIntent);
            }
            return true;
        }
        if (videoPlayerLayout.getVisibility() == View.VISIBLE && player != null) {
            switch (keyCode) {
                // An unknown key is treated as play/pause here. This toggle also resets speed to
                // 1x, which Enter and center do not. These keys flip isPlaying and play-when-ready
                // directly rather than through setPlayingState.
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isPlaying) {
                            isPlaying = false;
                            player.setPlayWhenReady(false);
                        } else {
                            isPlaying = true;
                            player.setPlayWhenReady(true);
                        }
                        //Reset playback speed
                        player.setPlaybackParameters(new PlaybackParameters(1.0f));
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isPlaying) {
                            isPlaying = false;
                            player.setPlayWhenReady(false);
                        } else {
                            isPlaying = true;
                            player.setPlayWhenReady(true);
                        }
                    }
                    verticalMovement = true;
                    break;
                // Up and down are swallowed during playback, so focus does not move off the
                // player.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Left seeks back 10 s, clamped at 0: from 6000 ms it goes to 0.
                        seekPosition = Math.max(player.getCurrentPosition() - 10000, 0);
                        player.seekTo(seekPosition);
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Right seeks ahead 10 s, clamped at the duration: from 95000 ms in a
                        // 100000 ms clip it goes to 100000.
                        seekPosition = Math.min(player.getCurrentPosition() + 10000, player.getDuration());
                        player.seekTo(seekPosition);
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (action == KeyEvent.ACTION_DOWN) {
                        // In the surical tab the bounds come from suricalVideos, otherwise from
                        // childVideos. At either end a toast is shown and playback does not wrap
                        // around.
                        if (isSurical && (currentIndex + 1) < suricalVideos.size()) {
                            playItem(currentIndex + 1);
                        } else if (isSurical && (currentIndex + 1) >= suricalVideos.size()) {
                            AppUtils.showToast(VideoPlayerActivity.this,
                                    getString(R.string.playlist_end));
                        } else if ((currentIndex + 1) < childVideos.size()) {
                            playItem(currentIndex + 1);
                        } else if ((currentIndex + 1) >= childVideos.size()) {
                            AppUtils.showToast(VideoPlayerActivity.this,
                                    getString(R.string.playlist_end));
                        }
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if ((isSurical && currentIndex > 0)) {
                            playItem(currentIndex - 1);
                        } else if (isSurical && currentIndex <= 0) {
                            AppUtils.showToast(VideoPlayerActivity.this,
                                    getString(R.string.playlist_first));
                        } else if (currentIndex > 0) {
                            playItem(currentIndex - 1);
                        } else if (currentIndex <= 0) {
                            AppUtils.showToast(VideoPlayerActivity.this,
                                    getString(R.string.playlist_first));
                        }
                    }
                    verticalMovement = true;
                    break;
                // F3 is consumed only on custom builds; elsewhere it falls through to default
                // handling.
                case KeyEvent.KEYCODE_F3:
                    if (isCustom) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            //Send a zero volume message to every audio renderer
                            player.setVolume(0.0f);
                        }
                        verticalMovement = true;
                    }
                    break;
                // Rewind halves the speed down to 1x and fast forward doubles it up to 8x, so the
                // steps are 1, 2, 4, 8 and back. The toast shows the rounded speed, e.g. X4.
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (action == KeyEvent.ACTION_DOWN) {
                        float speed = player.getPlaybackParameters().speed;
                        if (speed > 1.0f) {
                            speed = speed / 2.0f;
                            player.setPlaybackParameters(new PlaybackParameters(speed));
                            AppUtils.showToast(VideoPlayerActivity.this, "X" + String.valueOf(Math.round(speed)));
                        }
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (action == KeyEvent.ACTION_DOWN) {
                        float speed = player.getPlaybackParameters().speed;
                        if (speed < 8.0f) {
                            speed = speed * 2.0f;
                            player.setPlaybackParameters(new PlaybackParameters(speed));
                            AppUtils.showToast(VideoPlayerActivity.this, "X" + String.valueOf(Math.round(speed)));
                        }
                    }
                    verticalMovement = true;
                    break;
                // Mute is swallowed on custom builds and passed on otherwise.
                case KeyEvent.KEYCODE_MUTE:
                    if (isCustom) {
                        verticalMovement = true;
                    }
                    break;
                // Key 0 and page down return to the catalog, stop the player and ask to delete the
                // item that was playing. Page up does the same with the edit dialog. The explicit
                // stop covers a paused player, which showCatalog leaves alone.
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        showCatalog();
                        if (player != null) {
                            player.setPlayWhenReady(false);
                            player.stop();
                            isPlaying = false;
                        }
                        if (isSurical) {
                            confirmDelete((ChartItem) suricalVideos.get(currentIndex), currentIndex);
                        } else {
                            confirmDelete((ChartItem) childVideos.get(currentIndex), currentIndex);
                        }
                    }
                    verticalMovement = true;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        showCatalog();
                        if (player != null) {
                            player.setPlayWhenReady(false);
                            player.stop();
                            isPlaying = false;
                        }
                        if (isSurical) {
                            showEditDialog((ChartItem) suricalVideos.get(currentIndex), currentIndex);
                        } else {
                            showEditDialog((ChartItem) childVideos.get(currentIndex), currentIndex);
                        }
                    }
                    verticalMovement = true;
                    break;
            }
            if (verticalMovement) {
                return true;
            }
        } else {
            // In list mode, left and right are left to default handling, so they move focus. In
            // grid mode they go to the switch below, which has no case for them.
            boolean listSideKey = (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                    && !gridMode)
                    || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    && !gridMode);
            if (!listSideKey && isCustom) {
                if (videoAdapter != null) {
                    // The focused adapter position decides what edit and delete act on. A negative
                    // value means nothing is focused, and those keys then go to default handling.
                    currentIndex = videoAdapter.getFocusedPosition();
                }
                switch (event.getKeyCode()) {
                    // Volume up opens the directory picker; volume down and mute are swallowed in
                    // the catalog.
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (action == KeyEvent.ACTION_DOWN) {
                            showDirectoryDialog();
                        }
                        verticalMovement = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_MUTE:
                        verticalMovement = true;
                        break;
                    case KeyEvent.KEYCODE_PAGE_UP:
                        if (action == KeyEvent.ACTION_DOWN) {
                            if (currentIndex < 0) {
                                return super.dispatchKeyEvent(event);
                            }
                            if (isSurical) {
                                showEditDialog((ChartItem) suricalVideos.get(currentIndex), currentIndex);
                            } else {
                                showEditDialog((ChartItem) childVideos.get(currentIndex), currentIndex);
                            }
                        }
                        verticalMovement = true;
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        if (action == KeyEvent.ACTION_DOWN) {
                            if (currentIndex < 0) {
                                return super.dispatchKeyEvent(event);
                            }
                            if (isSurical) {
                                confirmDelete((ChartItem) suricalVideos.get(currentIndex), currentIndex);
                            } else {
                                confirmDelete((ChartItem) childVideos.get(currentIndex), currentIndex);
                            }
                        }
                        verticalMovement = true;
                        break;
                }
            }
            if (verticalMovement) {
                return true;
            }
        }
        // Play/pause and play are consumed even when nothing above handled them, such as in the
        // catalog on builds without the custom flag.
        return event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ?
                true : super.dispatchKeyEvent(event);
    }

    /**
     * Runs a two-step picker: choose a storage root, then pick a file in a FilePickerDialog
     * limited to common video and audio extensions. The first chosen path opens the add dialog. A
     * menu key press dismisses either dialog.
     */
    public final void showDirectoryDialog() {
        AlertDialog.Builder addDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
        addDialog.setTitle(R.string.select_directory);
        addDialog.setItems(new String[]{getString(R.string.default_storage),
                        getString(R.string.external_storage)},
                (dialog, action) -> {
                    dialog.dismiss();
                    DialogProperties configs;
                    // Index 0 is the default storage entry, browsed from /sdcard; index 1 is
                    // external storage, browsed from /mnt.
                    if (action == 0) {
                        configs = new DialogProperties();
                        configs.root = new File("/sdcard");
                        configs.offset = new File("/sdcard");
                    } else {
                        configs = new DialogProperties();
                        configs.root = new File("/mnt");
                        configs.offset = new File("/mnt");
                    }
                    configs.selection_mode = 0;
                    configs.selection_type = 0;
                    configs.extensions = new String[]{"mp4", "m4a", "mkv", "webm", "3gp", "avi", "flv"};
                    FilePickerDialog dialog2 = new FilePickerDialog(VideoPlayerActivity.this,
                            configs);
                    dialog2.setTitle(getResources().getString(R.string.add_video));
                    dialog2.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            // Only the first selected path is used.
                            if (files[ZERO] != null) {
                                showAddDialog(new File(files[ZERO]));
                            }
                        }
                    });
                    dialog2.setOnKeyListener(new AddDialogMenuKeyListener());
                    dialog2.show();
                }
        );
        addDialog.setOnKeyListener(new MenuKeyDismissListener());
        AlertDialog dialog = addDialog.create();
        dialog.show();
    }

    /**
     * Switches the layouts back to the catalog and stops a playing player without releasing it;
     * callers that leave playback for good release it themselves. It also installs a fresh adapter
     * and, in the surical tab with items, scrolls to the top.
     */
    public final void showCatalog() {
        LinearLayout videosCatalogLayout =
                findViewById(R.id.videoscatalog);
        RelativeLayout videoPlayerLayout =
                findViewById(R.id.videoplayer);
        videoPlayerLayout.setVisibility(View.GONE);
        videosCatalogLayout.setVisibility(View.VISIBLE);
        if (player != null && isPlaying) {
            player.stop();
        }
        if (isChild) {
            videoAdapter = new VideoListAdapter(
                    childVideos,
                    VideoPlayerActivity.this, gridMode);
        } else if (isSurical) {
            videoAdapter = new VideoListAdapter(
                    suricalVideos,
                    VideoPlayerActivity.this, gridMode);
            if (suricalVideos.size() > 0) {
                videoRecycler.scrollToPosition(ZERO);
                videoAdapter.notifyDataSetChanged();
            }
        }
        videoRecycler.setAdapter(videoAdapter);
    }

    /**
     * Offers title, description, copy and add-all options for a chosen file. Saving a single file
     * either starts CopySingleFileTask, when copy is checked (the default), or inserts a row that
     * points at the original location. With add-all checked, the same choice applies to every
     * matching media file in the same folder that is not already listed.
     */
    public final void showAddDialog(final File selectedFile) {
        // The field is cleared so a previous dialog's image is not stored with this file. Glide
        // then loads the file as a bitmap with a 0.3-size thumbnail request, and ThumbnailListener
        // receives the result later.
        thumbnail = null;
        final Uri selectedUri = Uri.fromFile(selectedFile);
        //Load a bitmap preview of the selected video
        RequestBuilder<Bitmap> glideRequest
                = Glide.with(VideoPlayerActivity.this)
                .asBitmap()
                .load(selectedUri).thumbnail(0.3f);
        ThumbnailListener thumbnailListener = new ThumbnailListener(this);
        glideRequest.listener(thumbnailListener).submit();
        final AlertDialog.Builder addDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
        addDialog.setTitle(getString(R.string.add_video) + ": " + selectedFile.getName());
        //Set views
        LinearLayout linearInput = new LinearLayout(VideoPlayerActivity.this);
        linearInput.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(VideoPlayerActivity.this);
        final EditText description = new EditText(VideoPlayerActivity.this);
        final CheckBox isCopy = new CheckBox(VideoPlayerActivity.this);
        final CheckBox single = new CheckBox(VideoPlayerActivity.this);
        title.setHint(R.string.title);
        // The default title is the name before the last dot, trimmed: "My clip.mp4" becomes "My
        // clip". A name like ".mp4" would give an empty title, so it falls back to the full name.
        String defaultTitle = selectedFile.getName();
        if (defaultTitle.contains(".")) {
            defaultTitle = defaultTitle.substring(0, defaultTitle.lastIndexOf(".")).trim();
            if (defaultTitle.length() == 0) {
                defaultTitle = selectedFile.getName();
            }
        }
        title.setText(defaultTitle);
        title.setSelection(defaultTitle.length());
        title.setNextFocusDownId(description.getId());
        title.setNextFocusRightId(description.getId());
        title.setMaxLines(1);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        title.setOnEditorActionListener(new FocusNextEditorListener(description));
        linearInput.addView(title);
        description.setHint(R.string.description);
        description.setMaxLines(1);
        description.setImeOptions(EditorInfo.IME_ACTION_DONE);
        description.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Done on the description saves a single file at once, with the same
                            // copy choice as Save. It ignores the add-all box and does not dismiss
                            // the dialog itself.
                            if (isCopy.isChecked()) {
                                //Copy file
                                new CopySingleFileTask(title.getText().toString().trim(),
                                        description.getText().toString().trim()).execute(selectedFile);
                            } else {
                                //Don't copy, but save location
                                if (databaseHelper.insertVideo(0, category,
                                        selectedFile.getName(), title.getText().toString().trim(),
                                        selectedFile.getName(), description.getText().toString().trim(), selectedUri.toString(), thumbnail, 0)) {
                                    //Refresh catalog after adding a new file
                                    reloadVideos();
                                } else {
                                    AppUtils.showToast(VideoPlayerActivity.this,
                                            getString(R.string.not_saved));
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                }
        );
        linearInput.addView(description);
        // By default a single file is copied into app storage, and the add-all option starts
        // unchecked.
        isCopy.setChecked(true);
        isCopy.setText(R.string.copy_file);
        linearInput.addView(isCopy);
        single.setChecked(false);
        single.setText(R.string.add_all_files);
        linearInput.addView(single);
        addDialog.setView(linearInput);
        addDialog.setPositiveButton(R.string.save,
                (dialog, which) -> {
                            copyFile = isCopy.isChecked();
                            if (single.isChecked()) {
                                // Scans the selected file's folder. A name matches when its
                                // lowercase form ends with one of the extensions and has text
                                // before it: clip.MP4 matches .mp4, but a bare ".mp4" fails the
                                // indexOf > 0 test.
                                File[] files = selectedFile.getParentFile().listFiles();
                                ArrayList<File> filesList = new ArrayList<File>();
                                ArrayList<String> titleList = new ArrayList<String>();
                                ArrayList<String> descriptionList = new ArrayList<String>();
                                String allowedExt = (".mp4;.m4a;.mkv;.webm;.3gp;.avi;.flv");
                                String[] extensions = allowedExt.split(";");
                                String filename;
                                for (File mediafile : files) {
                                    filename = mediafile.getName().toLowerCase();
                                    boolean result = false;
                                    for (String extension : extensions) {
                                        if (filename.indexOf(extension) > 0
                                                && filename.indexOf(extension) == filename.length() - extension.length()) {
                                            result = true;
                                        }
                                    }
                                    if (result) {
                                        boolean added;
                                        if (isSurical) {
                                            // A file whose lowercase name is already a title in
                                            // the active category is skipped. With neither
                                            // category flag set, nothing is added.
                                            added = ((suricalTitles == null) || (suricalTitles != null && !suricalTitles.contains(filename)));
                                        } else if (isChild) {
                                            added = ((childTitles == null) || (childTitles != null && !childTitles.contains(filename)));
                                        } else {
                                            added = false;
                                        }
                                        if (added) {
                                            filesList.add(mediafile);
                                            String fileTitle = mediafile.getName();
                                            if (fileTitle.contains(".")) {
                                                fileTitle = fileTitle.substring(0, fileTitle.lastIndexOf(".")).trim();
                                                if (fileTitle.length() == 0) {
                                                    fileTitle = mediafile.getName();
                                                }
                                            }
                                            titleList.add(fileTitle);
                                            String defaultDescription = "";
                                            descriptionList.add(defaultDescription);
                                        }
                                    }
                                }
                                // Copying runs as one CopyFilesTask over all collected files, with
                                // titles taken from the names and empty descriptions.
                                if (copyFile) {
                                    //Copy files
                                    File[] resultingFilesList = filesList.toArray(new File[filesList.size()]);
                                    String[] resultingTitleList = titleList.toArray(new String[titleList.size()]);
                                    String[] resultingDescriptionList = descriptionList.toArray(new String[titleList.size()]);
                                    new CopyFilesTask(resultingFilesList,
                                            resultingTitleList,
                                            resultingDescriptionList).execute();
                                } else {
                                    //Don't copy, but save location
                                    int added = 0;
                                    // When files are not copied, each one is inserted in place.
                                    // reloadVideos runs after every insert that succeeds.
                                    for (int i = 0; i < filesList.size(); i++) {
                                        File imageFile = filesList.get(i);
                                        if (databaseHelper.insertVideo(0, category, imageFile.getName(),
                                                titleList.get(i), imageFile.getName(),
                                                descriptionList.get(i), Uri.fromFile(imageFile).toString(), null, 0)) {
                                            //Refresh catalog after adding a new file
                                            reloadVideos();
                                        }
                                        added++;
                                    }
                                    // The toast reports all saved, partly saved or nothing saved,
                                    // comparing the count with the number of files collected.
                                    if (added > 0) {
                                        if (added == filesList.size()) {
                                            AppUtils.showToast(VideoPlayerActivity.this,
                                                    getString(R.string.saved_files, added));
                                        } else {
                                            String infoString = getString(R.string.saved_files, added) + "." +
                                                    getString(R.string.files_not_saved);
                                            AppUtils.showToast(VideoPlayerActivity.this, infoString);
                                        }
                                    } else {
                                        AppUtils.showToast(VideoPlayerActivity.this,
                                                getString(R.string.not_saved));
                                    }
                                }
                            } else {
                                if (copyFile) {
                                    //Copy file
                                    new CopySingleFileTask(title.getText().toString().trim(),
                                            description.getText().toString().trim()).execute(selectedFile);
                                } else {
                                    //Don't copy, but save location
                                    if (databaseHelper.insertVideo(0, category, selectedFile.getName(),
                                            title.getText().toString().trim(), selectedFile.getName(),
                                            description.getText().toString().trim(), selectedUri.toString(), thumbnail, 0)) {
                                        //Refresh catalog after adding a new file
                                        reloadVideos();
                                    } else {
                                        AppUtils.showToast(VideoPlayerActivity.this,
                                                getString(R.string.not_saved));
                                    }
                                }
                            }
                        }
                );
        addDialog.setNegativeButton(R.string.cancel, new CloseDialogListener());
        addDialog.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 carries a URI whose string form is used directly as a file path for the
        // add dialog.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    Uri selectedFile = data.getData();
                    showAddDialog(new File(selectedFile.toString()));
                    break;
            }
        }
    }

    /**
     * From the player, Back returns to the catalog and fully releases the player, so the next
     * playItem builds a new one. From the catalog it falls through to the normal Back handling.
     */
    @Override
    public final void onBackPressed() {
        RelativeLayout videoPlayerLayout =
                findViewById(R.id.videoplayer);
        if (videoPlayerLayout.getVisibility() == View.VISIBLE) {
            showCatalog();
            if (player != null) {
                player.setPlayWhenReady(false);
                player.stop();
                isPlaying = false;
                player.setPlaybackParameters(new PlaybackParameters(1.0f));
                player.release();
                player = null;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Without read permission this asks for it, or shows a toast before Android M, and returns
        // before any view setup. onRequestPermissionsResult recreates the activity once permission
        // is granted, which runs this method again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        isCustom = getResources().getBoolean(R.bool.iscustom);
        if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.permission_error));
            }
            return;
        }
        categoryTabs = findViewById(R.id.categoriestabs);
        // Tab 2 opens the image gallery and reselects the previous tab. Tabs 0 and 1 set the
        // category and flags, the online button state and a new adapter. Selecting the tab already
        // in lastTab does nothing unless forceReload is set.
        categoryTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (categoryTabs.getSelectedTabPosition() ==
                        2) {
                    startActivity(new Intent(VideoPlayerActivity.this,
                            ImageGalleryActivity.class));
                    categoryTabs.getTabAt(lastTab).select();
                } else {
                    final int newTab = categoryTabs.getSelectedTabPosition();
                    if (newTab != lastTab || forceReload) {
                        forceReload = false;
                        lastTab = newTab;
                        switch (newTab) {
                            case 0:
                                category = "surical";
                                isSurical = true;
                                isChild = false;
                                // The online button is invisible when the last fetch found nothing
                                // new, visible when it found entries, and gone before any fetch.
                                if (onlineSuricalVideos != null && onlineSuricalVideos.size() == 0) {
                                    findViewById(R.id.addnewvideoOnline).setVisibility(View.INVISIBLE);
                                } else if (onlineSuricalVideos != null) {
                                    Button onlineButton = findViewById(R.id.addnewvideoOnline);
                                    onlineButton.setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.addnewvideoOnline).setVisibility(View.GONE);
                                }
                                videoAdapter = new VideoListAdapter(suricalVideos, VideoPlayerActivity.this, gridMode);
                                videoRecycler.setAdapter(videoAdapter);
                                videoAdapter.notifyDataSetChanged();
                                break;
                            case 1:
                                category = "child";
                                isSurical = false;
                                isChild = true;
                                if (onlineChildVideos != null && onlineChildVideos.size() == 0) {
                                    findViewById(R.id.addnewvideoOnline).setVisibility(View.INVISIBLE);
                                } else if (onlineChildVideos != null) {
                                    Button onlineButton = findViewById(R.id.addnewvideoOnline);
                                    onlineButton.setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.addnewvideoOnline).setVisibility(View.GONE);
                                }
                                videoAdapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
                                videoRecycler.setAdapter(videoAdapter);
                                videoAdapter.notifyDataSetChanged();
                                break;
                        }//end switch
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        //Set videos views
        videoRecycler = findViewById(R.id.videosrecycler);
        videoRecycler.setHasFixedSize(true);
        videoRecycler.setLayoutManager(
                new LinearLayoutManager(this));
        suricalVideos = new ArrayList();
        //Query categorized videos and show them on videos view
        databaseHelper = new DatabaseHelper(VideoPlayerActivity.this);
        // reloadVideos needs databaseHelper and videoRecycler, so both are set before it runs.
        reloadVideos();
        Button addButton = findViewById(R.id.addnewvideo);
        addButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showDirectoryDialog();
                    }
                }
        );
        // The grid and list buttons do nothing when that mode is already active.
        ImageButton gridStyle = findViewById(R.id.gridstyle);
        gridStyle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (gridMode) {
                            return;
                        }
                        switchToGrid();
                    }
                }
        );
        ImageButton listStyle = findViewById(R.id.liststyle);
        listStyle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (gridMode) {
                            switchToList();
                        } else {
                            return;
                        }
                    }
                }
        );
        //Restore the last tab or open the tab passed with the intent
        int openPage = getIntent().getIntExtra("tab", 0);
        // Saved state takes priority over the intent extra. Tab 0 is selected by default, so only
        // higher indexes are selected explicitly. Because lastTab already equals the restored
        // value, forceReload is needed for the listener to rebuild.
        if (savedInstanceState != null) {
            lastTab = savedInstanceState.getInt("lastTab", 0);
            if (lastTab > 0) {
                forceReload = true;
                categoryTabs.getTabAt(lastTab).select();
            }
        } else {
            if (openPage > 0) {
                categoryTabs.getTabAt(openPage).select();
            }
        }
        // educationvideos holds flags such as free, vip, phone, tv and public, tested with
        // contains; the default allows free, vip, phone and tv.
        final String educationVideos = getSharedPreferences("savedsettings", Context.MODE_PRIVATE)
                .getString("educationvideos", "free, vip, phone, tv");
        //Videos support filter
        boolean canAccess = false;
        // Access is open on non-custom builds. Custom builds need the vip or public flag, or the
        // VIP resource.
        if (!isCustom || (educationVideos.contains("vip") || educationVideos.contains("public")
                || getResources().getBoolean(R.bool.publicVIP))) {
            canAccess = true;
        }
        final boolean videosAccess = canAccess;
        if (videosAccess) {
            Thread netThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean freeVersion = getSharedPreferences("purchasestatus",
                            Context.MODE_PRIVATE).getBoolean("free", false);
                    final int purchaseStatus = getSharedPreferences("purchasestatus",
                            Context.MODE_PRIVATE).getInt("status", 0);
                    final boolean isBox = getResources().getBoolean(R.bool.isBox);
                    final boolean userAuthenticated =
                            FirebaseAuth.getInstance().getCurrentUser() != null;
                    final boolean isVIP = getResources().getBoolean(R.bool.publicVIP);
                    // The online fetch needs any one of: a signed-in free user with the free flag
                    // plus the flag for this device kind (phone or box), status 10 on a phone with
                    // phone, status 11 on a box with tv, or status 1 on a VIP box with tv. Any of
                    // these must also pass the non-custom, vip-flag or VIP check. The public flag
                    // alone suffices.
                    if (((freeVersion && userAuthenticated && educationVideos.contains("free")
                            && ((!isBox && educationVideos.contains("phone"))
                            || (isBox && educationVideos.contains("tv")))) ||
                            (purchaseStatus == 10 && !isBox && educationVideos.contains("phone"))
                            || (purchaseStatus == 11 && isBox && educationVideos.contains("tv"))
                            || (purchaseStatus == 1 && isVIP && isBox && educationVideos.contains("tv")))
                            && (!isCustom || educationVideos.contains("vip") || isVIP)
                            || educationVideos.contains("public")) {
                        //Fetch online videos when a network is connected
                        ConnectivityManager connectivityManager
                                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            // The fetch is skipped without an active, connected network.
                            if (networkInfo != null && networkInfo.isConnected()) {
                                fetchOnlineVideos();
                            }
                        }
                    }
                }
            });
            netThread.run();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onPause releases the player. Here a new one is built for the same item, shown only when
        // the player view was showing, and playback returns to the saved position.
        if (mediaSource != null && player != null && findViewById(R.id.videoplayer).getVisibility() == View.VISIBLE) {
            playItem(currentIndex);
            player.seekTo(seekPosition);
        }
        //Check for remote settings
        if (isCustom) {
            // On custom builds this registers defaults for the three settings, copies the current
            // values into preferences and then starts a fetch. RemoteConfigListener handles the
            // completion, tied to this activity.
            Map<String, Object> defaultRemoteSettings = new HashMap<>();
            defaultRemoteSettings.put("educationvideos", "free, vip, phone, tv");
            defaultRemoteSettings.put("payments", "googleplay");
            defaultRemoteSettings.put("promocodes", "");
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(defaultRemoteSettings);
            saveRemoteSettings();
            remoteConfig.fetch().addOnCompleteListener(VideoPlayerActivity.this, new RemoteConfigListener(this));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("lastTab", lastTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The position is saved only while playing. When paused, seekPosition keeps the value from
        // the last seek.
        if (isPlaying
                && player != null) {
            seekPosition = player.getCurrentPosition();
            player.stop();
            isPlaying = false;
        }
        if (player != null) {
            player.release();
        }
    }

    @Override
    public final void onStop() {
        // Cancels any download still in flight once the activity is no longer visible.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        super.onStop();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 matches the request made in onCreate. Recreating reruns onCreate,
            // which now passes the permission check and builds the views.
            case 1:
                if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(VideoPlayerActivity.this,
                            getString(R.string.permission_error));
                } else {
                    recreate();
                }
                return;
        }
    }

    /**
     * Copies a batch of files into app storage on a background thread and registers each completed
     * copy in the database. A cancelable progress dialog shows the file number and the percent of
     * the current file. The count of registered files is reported in onPostExecute, or in
     * onCancelled after a cancel.
     */
    public final class CopyFilesTask extends AsyncTask<File, Integer, Integer> {
        public final File[] files;
        public final String[] titles;
        public final String[] descriptions;
        public ProgressDialog progressDialog;
        /**
         * Stays empty, or holds a separator plus error text once a null entry is met; it is
         * appended to later progress messages.
         */
        public String errorSuffix = "";

        public CopyFilesTask(File[] files, String[] titles, String[] descriptions) {
            this.titles = titles;
            this.descriptions = descriptions;
            this.files = files;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoPlayerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            if (files != null
                    && files.length > 0) {
                String progressText = "0/" + String.valueOf(files.length) + errorSuffix;
                progressDialog.setMessage(progressText);
            }
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) sets the cancelled flag, which the copy loop checks
                            // before each file and after each chunk.
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        public final Integer doInBackground(File... in) {
            int added = 0;
            if (files != null) {
                if (files.length == 0) {
                    progressDialog.dismiss();
                } else {
                    int totalFiles = files.length;
                    // A cancel seen before a file starts leaves the whole loop.
                    l1:
                    for (int i = 0; i < totalFiles; i++) {
                        if (isCancelled()) {
                            break l1;
                        }
                        // Progress is published as (file index, percent), and onProgressUpdate
                        // shows index + 1 of the total.
                        publishProgress(i, 0);
                        File imageFile = files[i];
                        if (imageFile == null) {
                            errorSuffix = " - " + getString(R.string.files_not_saved);
                            continue;
                        }
                        // The same random four-digit prefix and underscore as downloads, which
                        // reloadVideos strips when deriving titles.
                        final File savedfile = new File(getFilesDir(),
                                String.valueOf(new Random().nextInt(9000) + 1000) + "_" + imageFile.getName());
                        try (InputStream in2 = new FileInputStream(imageFile)) {
                            try (OutputStream out = new FileOutputStream(savedfile)) {
                                long size = imageFile.length(), total = 0L;
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in2.read(buf)) > 0) {
                                    total += len;
                                    // Percent of the current file, e.g. 512 KB copied of 2 MB
                                    // gives 25. An empty file never enters the loop, so its zero
                                    // size is never used as a divisor.
                                    publishProgress(i, (int) (total * 100 / size));
                                    out.write(buf, 0, len);
                                    // On cancel the partial copy is deleted and the loop left; the
                                    // isCancelled check after it then skips the insert.
                                    if (isCancelled()) {
                                        if (savedfile.exists()) {
                                            savedfile.delete();
                                        }
                                        break;
                                    }
                                }
                                out.close();
                                //Don't register a file whose copy was canceled
                                if (!isCancelled()) {
                                    added++;
                                    databaseHelper.insertVideo(0, category, imageFile.getName(),
                                            titles[i], savedfile.getName(),
                                            descriptions[i], Uri.fromFile(savedfile).toString(), null, 0);
                                }
                                in2.close();
                                continue;
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            continue;
                        }
                    }
                }
            }
            return Integer.valueOf(added);
        }

        @Override
        public final void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress != null && progress.length >= 2) {
                String progressText = String.valueOf(progress[0].intValue() + 1) + "/" +
                        String.valueOf(files.length) + errorSuffix;
                progressDialog.setMessage(progressText);
                progressDialog.setProgress(progress[1].intValue());
            }
        }

        @Override
        public final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.intValue() > 0) {
                //Refresh catalog after adding a new files
                reloadVideos();
                // A full-success message appears when the count equals the number of input files;
                // otherwise the message says some were not saved.
                if (result.intValue() == files.length) {
                    AppUtils.showToast(VideoPlayerActivity.this,
                            getString(R.string.saved_files, result));
                } else {
                    String infoString = getString(R.string.saved_files, result) + "." +
                            getString(R.string.files_not_saved);
                    AppUtils.showToast(VideoPlayerActivity.this, infoString);
                }
            } else {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.not_saved));
            }
        }

        @Override
        public final void onCancelled(Integer result) {
            // This runs instead of onPostExecute after cancel(true). The result is the count
            // registered before the cancel took effect.
            super.onCancelled(result);
            //Refresh catalog after canceling the process
            reloadVideos();
            if (result.intValue() > 0) {
                if (result.intValue() == files.length) {
                    AppUtils.showToast(VideoPlayerActivity.this,
                            getString(R.string.saved_files, result));
                } else {
                    String infoString = getString(R.string.saved_files, result) + "." +
                            getString(R.string.files_not_saved);
                    AppUtils.showToast(VideoPlayerActivity.this, infoString);
                }
            } else {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.not_saved));
            }
        }

        @Override
        public final void onCancelled() {
            super.onCancelled();
            //Refresh catalog after canceling the process
            reloadVideos();
        }
    }

    /**
     * Copies one file into app storage and returns the new file, or null when there is no input,
     * the copy fails, or it is canceled. onPostExecute then inserts the row on the main thread,
     * using the activity's current category and thumbnail values.
     */
    public final class CopySingleFileTask extends AsyncTask<File, Integer, File> {
        public final String description;
        public final String title;
        public ProgressDialog progressDialog;
        /**
         * Set only after a complete copy, and used as the original name in the insert.
         */
        public String originalName = "";

        public CopySingleFileTask(final String title, final String description) {
            this.description = description;
            this.title = title;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoPlayerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        public final File doInBackground(File... in) {
            File file2 = null;
            if (in.length == 0) {
                progressDialog.dismiss();
                return file2;
            }
            File imageFile = in[0];
            if (imageFile == null) {
                progressDialog.dismiss();
                return file2;
            }
            final File savedfile = new File(getFilesDir(),
                    String.valueOf(new Random().nextInt(9000) + 1000) + "_" + imageFile.getName());
            try (InputStream input = new FileInputStream(imageFile);
                 OutputStream output = new FileOutputStream(savedfile)) {
                long fileSize = imageFile.length();
                byte[] buf = new byte[1024];
                long total = 0L;
                int len;
                while ((len = input.read(buf)) > 0) {
                    total += len;
                    // A single percent value for the only file, e.g. 1 MB of 4 MB gives 25.
                    publishProgress((int) (total * 100 / fileSize));
                    output.write(buf, 0, len);
                    // On cancel the partial file is deleted and null returned. After cancel(true)
                    // onPostExecute does not run, so nothing is registered.
                    if (isCancelled()) {
                        if (savedfile.exists()) {
                            savedfile.delete();
                        }
                        return file2;
                    }
                }
                output.close();
                originalName = imageFile.getName();
                input.close();
                file2 = savedfile;
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return file2;
        }

        @Override
        public final void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0].intValue());
        }

        @Override
        public final void onPostExecute(File result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                String newUri = Uri.fromFile(result).toString();
                // Reads the activity's thumbnail and category at completion time, not when the
                // task started.
                if (databaseHelper.insertVideo(0, category, originalName,
                        title, result.getName(),
                        description, newUri, thumbnail, 0)) {
                    //Refresh catalog after adding a new file
                    reloadVideos();
                }
            } else {
                AppUtils.showToast(VideoPlayerActivity.this,
                        getString(R.string.not_saved));
            }
        }
    }
}
