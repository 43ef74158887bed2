/*
 * Manages two local video catalogs. Rows are stored through DatabaseHelper under main category
 * "surical" or "child" and shown in a RecyclerView whose tab, list-or-grid form and focused item
 * drive the rest of the screen. Videos are added by picking a file, either copied into the app's
 * files directory or referenced in place, one at a time or a whole folder. They can also be
 * downloaded from the Firebase "SharedData" tree, which offers only the online entries not yet
 * stored locally. Every change writes to the database, and loadVideosFromDb then rebuilds both
 * lists and both name lists and returns to the catalog. playVideo builds a fresh ExoPlayer through
 * initPlayer, and dispatchKeyEvent maps remote and keyboard keys onto playback, seeking, editing
 * and deleting, all through shared fields such as the mode flags, currentIndex and player.
 */
package com.belvotro.optochartsplus;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.h;
import com.google.android.exoplayer2.h.p;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.j.f_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.w;
import com.google.android.gms.h.k;
import com.google.firebase.a.n;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.f.g_2;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.ChartItem;
import com.belvotro.optochartsplus.help.LoadingDialogs;
import com.belvotro.optochartsplus.help.VideoListAdapter;
import com.belvotro.optochartsplus.tools.FilePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class VideoPlayerActivity extends android.support.v7.app.c_2 {

    /**
     * File names already stored for each category, either the original name or the lower-cased
     * name without its random prefix. fetchOnlineVideos and the import-all filter skip any name
     * found here, so the same video is not offered or imported twice. loadVideosFromDb replaces
     * both lists on every reload.
     */
    private ArrayList<String> surgicalNames, childNames;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    /**
     * Seeds the remote config with defaults and copies them to preferences at once, so
     * "savedsettings" is filled before any network result. The copy is repeated after
     * remoteConfig.b() only when the asynchronous task reports success through task.b(). onResume
     * calls this only for custom builds.
     */
    private void fetchRemoteConfig() {

        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        // Same default string that onCreate falls back to when reading "educationvideos". onCreate
        // tests it with contains, so each token is matched as a substring of the whole value.
        remoteConfigDefaults.put("educationvideos", "free, vip, phone, tv");
        remoteConfigDefaults.put("payments", "googleplay");
        remoteConfigDefaults.put("promocodes", "");

        remoteConfig = com.google.firebase.remoteconfig.a_2.a();
        remoteConfig.a(remoteConfigDefaults);
        saveRemoteSettings();
        remoteConfig.c().a(this, new com.google.android.gms.h.e_2<Void>() {

            @Override
            public void a(k<Void> task) {

                if (task.b()) {
                    remoteConfig.b();
                    saveRemoteSettings();
                }
            }
        });

    }

    /**
     * Writes the three keys under the names onCreate reads from "savedsettings". apply stores them
     * asynchronously, but SharedPreferences reads in the same process see the new values at once.
     */
    private void saveRemoteSettings() {

        SharedPreferences settings = getSharedPreferences("savedsettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("payments", remoteConfig.a("payments"));
        editor.putString("promocodes", remoteConfig.a("promocodes"));
        editor.putString("educationvideos", remoteConfig.a("educationvideos"));
        editor.apply();
    }

    /**
     * PNG bytes of the last bitmap loaded by loadThumbnail. showAddVideoDialog nulls it before
     * each load. saveVideo and the single-file add store whatever is here at save time, which is
     * still null if the load has not finished.
     */
    byte[] thumbnail;

    /**
     * Loads the file as a bitmap through the image library's request chain. In the success
     * callback it encodes the bitmap as PNG into the thumbnail field; the failure callback leaves
     * thumbnail unchanged.
     */
    private void loadThumbnail(Uri filePath) {

        com.b.a.c_2.a(VideoPlayerActivity.this)
                .f().a(filePath).a(0.3f).a(new com.b.a.g.d_2<Bitmap>() {

                    @Override
                    public boolean a(Bitmap resource, Object model, com.b.a.g.a.i<Bitmap> target, com.b.a.c.a_2 dataSource, boolean isFirstResource) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 0 does not degrade the image;
                        // the stream only gathers the encoded bytes.
                        resource.compress(Bitmap.CompressFormat.PNG, 0, stream);
                        thumbnail = stream.toByteArray();
                        return false;
                    }

                    @Override
                    public boolean a(com.b.a.c.b.p e, Object model, com.b.a.g.a.i<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).c();
    }


    /**
     * Builds a dialog with title and description fields and two checkboxes, then takes one of four
     * paths. It copies one file with CopyFileTask, references one file in place, copies a whole
     * folder with ImportFilesTask, or references a whole folder in place. Copying is checked by
     * default and folder import is not, so a plain Save copies the single picked file.
     */
    private void showAddVideoDialog(final File chosenFile) {

        // Cleared before the new load starts, so a thumbnail from the previously chosen file is
        // never stored with this one.
        thumbnail = null;
        loadThumbnail(Uri.fromFile(chosenFile));
        android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(VideoPlayerActivity.this);
        builder.a(getString(R.string.add_video) + ": " + chosenFile.getName());
        final LinearLayout addVideoLayout = new LinearLayout(VideoPlayerActivity.this);
        addVideoLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(VideoPlayerActivity.this);
        final EditText description = new EditText(VideoPlayerActivity.this);
        final CheckBox saveFileCheck = new CheckBox(VideoPlayerActivity.this);
        final CheckBox importAllCheck = new CheckBox(VideoPlayerActivity.this);
        title.setHint(R.string.title);
        String titleText = chosenFile.getName();
        // The default title drops the last extension, so "lecture.part1.mp4" becomes
        // "lecture.part1". A name like ".mp4" trims to an empty string and so keeps the full name.
        if (titleText.contains(".")) {
            titleText = titleText.substring(0, titleText.lastIndexOf(".")).trim();
            if (titleText.length() == 0) titleText = chosenFile.getName();
        }
        title.setText(titleText);
        title.setSelection(title.getText().length());
        title.setNextFocusDownId(description.getId());
        title.setNextFocusRightId(description.getId());
        title.setMaxLines(1);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action moves focus to the description; returning true marks
                // the action as handled.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    description.requestFocus();
                    return true;
                }
                return false;
            }
        });
        addVideoLayout.addView(title);
        description.setHint(R.string.description);
        description.setMaxLines(1);
        description.setImeOptions(EditorInfo.IME_ACTION_DONE);
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the description saves a single file without the Save button,
                // following the copy checkbox the same way the button does. The import-all
                // checkbox is not read on this path.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (saveFileCheck.isChecked()) {
                        new CopyFileTask(title.getText().toString().trim(), description.getText().toString().trim()).c(new File[]{chosenFile});
                    } else if (videoDatabase.addVideo(0, currentCategory, chosenFile.getName(),
                            title.getText().toString().trim(), chosenFile.getName(), description.getText().toString().trim(), Uri.fromFile(chosenFile).toString(), thumbnail, 0)) {
                        loadVideosFromDb();
                        return true;
                    } else {
                        AppUtils.showMessage(VideoPlayerActivity.this, getString(R.string.not_saved));
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });
        addVideoLayout.addView(description);
        saveFileCheck.setChecked(true);
        saveFileCheck.setText(R.string.copy_file);
        addVideoLayout.addView(saveFileCheck);

        importAllCheck.setChecked(false);
        importAllCheck.setText(R.string.add_all_files);
        addVideoLayout.addView(importAllCheck);

        builder.b(addVideoLayout);
        builder.a(R.string.save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String message = "";
                // The copy choice is stored in copyFiles and decides between the two folder-import
                // branches below.
                copyFiles = saveFileCheck.isChecked();
                if (importAllCheck.isChecked()) {
                    // Every file in the chosen file's folder is a candidate, not only the picked
                    // one.
                    File[] files = chosenFile.getParentFile().listFiles();
                    final ArrayList<File> filesToImport = new ArrayList<>();
                    final ArrayList<String> titlesToImport = new ArrayList<>();
                    final ArrayList<String> descriptionsToImport = new ArrayList<>();
                    // Matched with the dot included, unlike the extension list passed to
                    // FilePickerDialog.
                    String VideoExtensions[] = {".mp4", ".m4a", ".mkv", ".webm", ".3gp", ".avi", ".flv"};
                    for (File f : files) {
                        boolean isVideo = false;
                        String filename = f.getName().toLowerCase();
                        for (String extension : VideoExtensions) {
                            // A name counts as video when the extension occurs after the first
                            // character and ends the name. In "clip.mp4", ".mp4" is at index 4,
                            // equal to 8 - 4, so it matches. A bare ".mp4" sits at index 0 and is
                            // rejected. "clip.mp4.txt" has it at 4, not at 12 - 4 = 8, so it is
                            // rejected too.
                            if (filename.indexOf(extension) > 0 && filename.indexOf(extension) == filename.length() - extension.length())
                                isVideo = true;
                        }
                        // Files whose lower-cased name is already in the current category's name
                        // list are skipped, so importing the same folder again adds only new
                        // files.
                        if (isVideo &&
                                ((surgicalMode && (surgicalNames == null || !surgicalNames.contains(filename))) ||
                                        (kidsMode && (childNames == null || !childNames.contains(filename)))
                                )
                        ) {

                            filesToImport.add(f);
                            String fileTitle = f.getName();
                            if (fileTitle.contains(".")) {
                                fileTitle = fileTitle.substring(0, fileTitle.lastIndexOf(".")).trim();
                                if (fileTitle.length() == 0) fileTitle = f.getName();
                            }
                            titlesToImport.add(fileTitle);
                            // Folder imports get empty descriptions. The three lists stay
                            // index-aligned, which ImportFilesTask relies on when it reads
                            // titles[i] and descriptions[i] for files[i].
                            descriptionsToImport.add("");
                        }
                    }
                    if (copyFiles) {
                        // The files travel through the constructor; the array handed to c is
                        // empty.
                        new ImportFilesTask(filesToImport.toArray(new File[filesToImport.size()]),
                                titlesToImport.toArray(new String[titlesToImport.size()]),
                                descriptionsToImport.toArray(new String[titlesToImport.size()])).c(new File[0]);
                        // Returns before the message at the end; ImportFilesTask reports its own
                        // result.
                        return;
                    } else {
                        // Rows added in place carry no thumbnail. loadVideosFromDb runs after each
                        // successful insert, so the list refreshes once per file.
                        int savedFiles = 0;
                        for (int i = 0; i < filesToImport.size(); i++) {
                            File file = filesToImport.get(i);
                            if (videoDatabase.addVideo(0, currentCategory, file.getName(),
                                    titlesToImport.get(i), file.getName(), descriptionsToImport.get(i), Uri.fromFile(file).toString(), null, 0))
                                loadVideosFromDb();
                            savedFiles++;

                        }
                        // When the count equals the number of candidates, the message is
                        // saved_files alone; otherwise files_not_saved is appended after a period.
                        // For example, 3 of 5 gives the count plus the suffix.
                        if (savedFiles > 0) {
                            if (savedFiles == filesToImport.size())
                                message = getString(R.string.saved_files, savedFiles);
                            else
                                message = getString(R.string.saved_files, savedFiles) + "." + getString(R.string.files_not_saved);
                        } else message = getString(R.string.not_saved);
                    }
                } else if (copyFiles) {
                    // For a single copied file, CopyFileTask shows progress and saves the row
                    // itself, so no message is built here.
                    new CopyFileTask(title.getText().toString().trim(), description.getText().toString().trim()).c(new File[]{chosenFile});
                    return;
                } else if (videoDatabase.addVideo(0, currentCategory, chosenFile.getName(),
                        title.getText().toString().trim(), chosenFile.getName(), description.getText().toString().trim(), Uri.fromFile(chosenFile).toString(), thumbnail, 0)) {
                    loadVideosFromDb();
                    return;
                } else message = getString(R.string.not_saved);
                // Reached only from the folder-in-place branch and from a failed single insert;
                // every other branch returns earlier.
                AppUtils.showMessage(VideoPlayerActivity.this, message);
            }
        });
        builder.b(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //cancel
            }
        });
        builder.c();
    }

    /**
     * True from startDownload until a cancel or dismissal. saveVideoIfDownloading checks it so a
     * file that finishes after the user cancelled is not added, and downloadNext ends the chain
     * once it is false.
     */
    boolean downloading;
    /**
     * The current storage transfer. startDownload, downloadNext, both cancel handlers and onStop
     * each call n() on it and clear it before moving on.
     */
    com.google.firebase.f.d_2 downloadTask;

    /**
     * Inserts a copied file under currentCategory. The source name is recorded as the original
     * name, the random-prefixed copy name as the file name, and the current thumbnail is stored
     * with it. The list reloads only when the insert succeeds.
     */
    private void saveVideo(File file, String originalName, String title, String description) {

        if (videoDatabase.addVideo(0, currentCategory, originalName,
                title, file.getName(), description, Uri.fromFile(file).toString(), thumbnail, 0))
            loadVideosFromDb();
    }

    /**
     * Like saveVideo, but files the row under the category passed in, which is the downloaded
     * item's main category. It does nothing once downloading has been cleared.
     */
    private void saveVideoIfDownloading(String fileTitle, File file, String originalName, String caption, String description) {

        if (!downloading) return;
        if (videoDatabase.addVideo(0, fileTitle, originalName,
                caption, file.getName(), description, Uri.fromFile(file).toString(), thumbnail, 0))
            loadVideosFromDb();
    }

    /**
     * Copies several files into the app's files directory one after another. A horizontal progress
     * dialog shows "n/total" and a per-file percentage, and one row is inserted for each completed
     * copy.
     */
    private class ImportFilesTask extends f.a.a.a.a.c.a_2<File, Integer, Integer> {

        File[] files;
        String[] titles, descriptions;
        /**
         * Set to the files_not_saved suffix the first time a null entry is met; every later
         * progress message carries it.
         */
        String errorSuffix = "";
        ProgressDialog progressDialog;

        /**
         * The three arrays are parallel: titles[i] and descriptions[i] belong to files[i], so all
         * three must have the same length.
         */
        public ImportFilesTask(File[] inputFiles, String[] inputTitles, String[] inputDescriptions) {

            descriptions = inputDescriptions;
            titles = inputTitles;
            files = inputFiles;
        }

        @Override
        protected void C_() {
            super.C_();
            // Reloads the lists so that any rows inserted so far appear.
            loadVideosFromDb();
        }

        @Override
        protected void a() {
            super.a();
            progressDialog = new ProgressDialog(VideoPlayerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // The initial "0/total" text is set only when there is something to copy.
            if (files != null && files.length > 0)
                progressDialog.setMessage("0/" + String.valueOf(files.length) + errorSuffix);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    a(true); //cancel the task is clicked
                }
            });
            progressDialog.show();
        }

        @Override
        protected Integer b(File... params) {

            if (files == null) return 0;
            int filesToCopy = files.length;
            // With nothing to copy, the dialog closes at once and the result is 0, which leads to
            // the not_saved message.
            if (filesToCopy == 0) {
                progressDialog.dismiss();
                return 0;
            }
            int copiedFiles = 0;
            for (int i = 0; i < filesToCopy; i++) {
                // D_() is checked before each file and again after each buffer, so a true result
                // stops the work either between files or mid-copy.
                if (D_()) break;
                // Reported as (file index, percent), the order a(Integer...) reads back. That
                // method shows values[0] + 1, so the first file appears as "1/total".
                d(i, 0);
                File selectedFile = files[i];
                if (selectedFile == null) {
                    errorSuffix = " - " + getString(R.string.files_not_saved);
                    continue;
                }
                Random random = new Random();
                // The copy gets a random prefix from 1000 to 9999, for example "4821_clip.mp4", so
                // same-named files from different folders usually get distinct names.
                // loadVideosFromDb strips the prefix through the first underscore when it builds
                // the name lists.
                File destinationFile = new File(getFilesDir(), String.valueOf(random.nextInt(9000) + 1000) + "_" + selectedFile.getName());


                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream in = new FileInputStream(selectedFile); OutputStream out = new FileOutputStream(destinationFile)) {

                    long filesSize = selectedFile.length();
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    long copiedFileSize = 0;
                    while ((len = in.read(buf)) > 0) {
                        copiedFileSize += len;
                        // Percent of the source copied so far, computed in long arithmetic: after
                        // 512000 of 2048000 bytes it is 51200000 / 2048000 = 25. An empty file
                        // reads -1 at once, so its zero length never becomes the divisor.
                        d(i, (int) ((copiedFileSize * 100) / filesSize));
                        out.write(buf, 0, len);
                        if (D_()) {
                            // A stopped copy removes its partial file, and the check after the try
                            // then skips the database insert.
                            if (destinationFile.exists()) destinationFile.delete();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A failed file is logged and skipped without being counted; the remaining
                    // files are still copied.
                    e.printStackTrace();
                    continue;
                }
                // a cancelled copy has been deleted and is not saved
                if (D_()) break;
                // Rows made here carry no thumbnail and use currentCategory as it stands when the
                // insert runs.
                videoDatabase.addVideo(0, currentCategory, selectedFile.getName(),
                        titles[i], destinationFile.getName(), descriptions[i], Uri.fromFile(destinationFile).toString(), null, 0);
                copiedFiles++;
            }
            // The count of inserted rows is later compared with files.length to pick the message.
            return copiedFiles;
        }

        @Override
        protected void a(Integer... values) {
            super.a(values);
            // Ignores calls that do not carry the index-and-percent pair.
            if (values == null || values.length < 2) return;
            progressDialog.setMessage(String.valueOf(values[0] + 1) + "/" + String.valueOf(files.length) + errorSuffix);
            progressDialog.setProgress(values[1]);
        }

        @Override
        protected void a(Integer result) {
            super.a(result);
            loadVideosFromDb();
            String message;
            if (result > 0) {
                if (result == files.length)
                    message = getString(R.string.saved_files, result);
                else
                    message = getString(R.string.saved_files, result) + "." + getString(R.string.files_not_saved);
            } else message = getString(R.string.not_saved);
            AppUtils.showMessage(VideoPlayerActivity.this, message);
        }

        @Override
        protected void b(Integer result) {
            super.b(result);
            progressDialog.dismiss();
            String message;
            if (result > 0) {
                loadVideosFromDb();
                if (result == files.length)
                    message = getString(R.string.saved_files, result);
                else
                    message = getString(R.string.saved_files, result) + "." + getString(R.string.files_not_saved);
            } else message = getString(R.string.not_saved);
            AppUtils.showMessage(VideoPlayerActivity.this, message);
        }
    }

    /**
     * currentIndex is the position of the playing or focused video in the current category's list.
     * lastTab is the last tab applied by selectTab and is saved in onSaveInstanceState.
     */
    private int currentIndex, lastTab;
    boolean copyFiles;
    /**
     * customBuild comes from R.bool.iscustom in onCreate. forceReload lets selectTab apply a tab
     * equal to lastTab once, which a restore needs because lastTab already holds that value.
     */
    private boolean customBuild, forceReload;
    /**
     * Local catalog for each category, rebuilt from the database by loadVideosFromDb. Adapters are
     * built on these lists, and currentIndex and the edit and delete dialogs use positions in
     * them.
     */
    private List<ChartItem> surgicalVideos, childVideos;
    private DatabaseHelper videoDatabase;
    private VideoListAdapter adapter;
    private RecyclerView videoList;
    /**
     * Whether the catalog shows as a grid. Each new VideoListAdapter takes this flag at
     * construction, so it must be set before the adapter is made, as showListLayout and
     * showGridLayout do.
     */
    private boolean gridMode;
    private TabLayout categoryTabs;

    /**
     * Keeps the playing flag, the player and the play-button icon in step. Starting also calls
     * startProgressUpdates, whose one-second loop stops on its own once playing is false. It needs
     * initPlayer to have run, since both player and playButton are used.
     */
    private void setPlaying(boolean shouldPlay) {
        playing = shouldPlay;
        player.a(playing);
        if (!playing) {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            startProgressUpdates();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Applies tab 0 (surgical) or tab 1 (child). It sets the category used for new rows, the two
     * mode flags, the online-add button and a new adapter on the matching list. The button is
     * invisible when the online list exists but is empty, visible when it has entries, and gone
     * while nothing has been fetched.
     */
    private void selectTab(int index) {

        // Reselecting the tab already applied is ignored unless forceReload requests one reload.
        if (index == lastTab && !forceReload) return;
        forceReload = false;
        lastTab = index;
        switch (index) {
            case 0:
                // This is the stored category value. loadVideosFromDb and fetchOnlineVideos
                // compare against the same string, so it must match the rows already in the
                // database.
                currentCategory = "surical";
                surgicalMode = true;
                kidsMode = false;
                if (onlineSurgicalVideos != null && onlineSurgicalVideos.size() == 0)
                    findViewById(R.id.addnewvideoOnline).setVisibility(View.INVISIBLE);
                else if (onlineSurgicalVideos != null)
                    findViewById(R.id.addnewvideoOnline).setVisibility(View.VISIBLE);
                else findViewById(R.id.addnewvideoOnline).setVisibility(View.GONE);
                adapter = new VideoListAdapter(surgicalVideos, VideoPlayerActivity.this, gridMode);
                break;
            case 1:
                currentCategory = "child";
                surgicalMode = false;
                kidsMode = true;
                if (onlineChildVideos != null && onlineChildVideos.size() == 0)
                    findViewById(R.id.addnewvideoOnline).setVisibility(View.INVISIBLE);
                else if (onlineChildVideos != null)
                    findViewById(R.id.addnewvideoOnline).setVisibility(View.VISIBLE);
                else findViewById(R.id.addnewvideoOnline).setVisibility(View.GONE);
                adapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
                break;
            default:
                // Any other index leaves the adapter unchanged. onCreate's tab listener sends
                // index 2 to the image gallery instead of calling here.
                return;
        }
        videoList.setAdapter(adapter);
        adapter.refresh();
    }

    /**
     * Formats milliseconds as minutes and seconds, adding hours only when non-zero. 3725000 ms is
     * 3725 s, that is 1 h 2 min 5 s, giving "1:02:05"; 65000 ms gives "01:05". Digits follow the
     * default locale.
     */
    private String formatTime(int timeMs) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return ((hours > 0) ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString());
    }

    /**
     * Registers a listener on the "SharedData" node and builds both online lists from its "Videos"
     * and "Kids" children, leaving out entries whose lower-cased name is already stored locally.
     * It then shows the add-online button only when the selected category has items to download,
     * and wires the button to a confirmation dialog.
     */
    private void fetchOnlineVideos() {

        final Button addVideoOnline = (Button) findViewById(R.id.addnewvideoOnline);
        // Until data arrives the button is hidden. It is invisible, keeping its space, when the
        // current category already has an online list, and gone when it has none.
        addVideoOnline.setVisibility((surgicalMode && onlineSurgicalVideos != null) || (kidsMode && onlineChildVideos != null) ? View.INVISIBLE : View.GONE);
        com.google.firebase.a.f_2.a().a("SharedData").a(new n() {

            @Override
            public void a(com.google.firebase.a.a_2 dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.b("Videos")) {
                        com.google.firebase.a.a_2 videosSnapshot = dataSnapshot.a("Videos");
                        if (videosSnapshot.b() && videosSnapshot.a()) {
                            String caption;
                            // The list is replaced only when both checks on videosSnapshot pass;
                            // otherwise the earlier list, or null, stays in place.
                            onlineSurgicalVideos = new ArrayList<>();
                            for (com.google.firebase.a.a_2 videoDataSnapshot : videosSnapshot.f()) {
                                // Entries need both "title" and "name"; "desc" is optional.
                                if (videoDataSnapshot.b("title") && videoDataSnapshot.b("name")) {
                                    String description = (String) videoDataSnapshot.a("name").c();
                                    caption = (String) videoDataSnapshot.a("title").c();
                                    // The name is compared lower-cased against surgicalNames, so
                                    // an item already stored under that name is not offered again.
                                    // While surgicalNames is null, nothing is offered.
                                    if (surgicalNames != null && description != null && !surgicalNames.contains(description.toLowerCase())) {
                                        // The online name goes into the file-name slot of
                                        // ChartItem, the slot downloadNext reads with getFileName
                                        // to find and save the file. The title becomes the
                                        // caption.
                                        ChartItem video = new ChartItem(0, 0, "surical", "", caption, description, "", null, null, 0);
                                        if (videoDataSnapshot.b("desc")) {
                                            video.setDescription((String) videoDataSnapshot.a("desc").c());
                                        }
                                        onlineSurgicalVideos.add(video);
                                    }
                                }
                            }
                        }
                    }

                    if (dataSnapshot.b("Kids")) {
                        com.google.firebase.a.a_2 kidsSnapshot = dataSnapshot.a("Kids");
                        if (kidsSnapshot.b() && kidsSnapshot.a()) {
                            String caption;
                            onlineChildVideos = new ArrayList<>();
                            for (com.google.firebase.a.a_2 videoDataSnapshot : kidsSnapshot.f()) {
                                if (videoDataSnapshot.b("title") && videoDataSnapshot.b("name")) {
                                    String description = (String) videoDataSnapshot.a("name").c();
                                    caption = (String) videoDataSnapshot.a("title").c();
                                    if (childNames != null && description != null && !childNames.contains(description.toLowerCase())) {

                                        ChartItem video = new ChartItem(0, 0, "child", "", caption, description, "", null, null, 0);
                                        if (videoDataSnapshot.b("desc")) {
                                            video.setDescription((String) videoDataSnapshot.a("desc").c());
                                        }
                                        onlineChildVideos.add(video);
                                    }
                                }
                            }
                        }
                    }
                    // The button is shown only for the selected category. The other category's
                    // list is kept for when the tab changes.
                    if ((surgicalMode && onlineSurgicalVideos != null && onlineSurgicalVideos.size() > 0) || (kidsMode && onlineChildVideos != null && onlineChildVideos.size() > 0))
                        addVideoOnline.setVisibility(View.VISIBLE);

                    // The click asks for confirmation before startDownload. The click listener is
                    // set again on every data update, replacing the previous one.
                    addVideoOnline.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new android.support.v7.app.b_2.a_2(VideoPlayerActivity.this)
                                    .a(true)
                                    .b(R.string.videos_download_confirm)
                                    .a(R.string.continue_, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {

                                            startDownload();
                                        }
                                    })
                                    .b(R.string.cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .c();

                        }
                    });
                }
            }

            @Override
            public void a(com.google.firebase.a.b_2 databaseError) {

            }
        });
    }

    /**
     * Scales the seek bar to whole seconds, player.n() / 1000, and fills both time labels. It then
     * posts a runnable that refreshes the bar and labels every 1000 ms. The runnable reposts
     * itself only while the player exists and playing is true, so pausing or releasing ends the
     * loop.
     */
    private void startProgressUpdates() {
        seekBar.setProgress(0);
        // The bar counts seconds, matching onProgressChanged, which multiplies progress by 1000
        // before passing it to player.a.
        seekBar.setMax((int) player.n() / 1000);

        currentTimeView.setText(formatTime((int) player.o()));
        endTimeView.setText(formatTime((int) player.n()));

        // The handler is created once, on the thread that first calls this method, and reused by
        // later calls.
        if (handler == null) handler = new Handler();
        //Make sure you update Seekbar on UI thread
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (player != null && playing) {
                    seekBar.setMax((int) player.n() / 1000);
                    int mCurrentPosition = (int) player.o() / 1000;
                    seekBar.setProgress(mCurrentPosition);
                    currentTimeView.setText(formatTime((int) player.o()));
                    endTimeView.setText(formatTime((int) player.n()));
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Copies one file into the files directory behind a percent-only progress dialog. It then
     * saves the copy with the title and description captured at construction, or shows not_saved
     * when the copy returns null.
     */
    private class CopyFileTask extends f.a.a.a.a.c.a_2<File, Integer, File> {

        ProgressDialog progressDialog;
        /**
         * Set to the source name only after a complete copy; b(File) passes it to saveVideo as the
         * original name.
         */
        String copiedFileName = "";
        String title, description;

        public CopyFileTask(String title, String description) {

            this.description = description;
            this.title = title;
        }


        @Override
        protected void a() {
            super.a();
            progressDialog = new ProgressDialog(VideoPlayerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    a(true); //cancel the task is clicked
                }
            });
            progressDialog.show();
        }

        @Override
        protected File b(File... params) {

            // Missing input closes the dialog and returns null, which b(File) reports as
            // not_saved.
            if (params.length == 0 || params[0] == null) {
                progressDialog.dismiss();
                return null;
            }
            File selectedFile = params[0];

            Random random = new Random();
            // Gets the same 1000 to 9999 random prefix as the folder import, for example
            // "7305_clip.mp4".
            File destinationFile = new File(getFilesDir(), String.valueOf(random.nextInt(9000) + 1000) + "_" + selectedFile.getName());

            try (InputStream in = new FileInputStream(selectedFile); OutputStream out = new FileOutputStream(destinationFile)) {

                long fileSize = selectedFile.length();
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                long copiedFileSize = 0;
                while ((len = in.read(buf)) > 0) {
                    copiedFileSize += len;
                    // Percent computed in long arithmetic: 1536 of 3072 bytes gives 153600 / 3072
                    // = 50.
                    d((int) (copiedFileSize * 100 / fileSize));
                    out.write(buf, 0, len);
                    // Stopping mid-copy deletes the partial file and returns null, so no row is
                    // written.
                    if (D_()) {
                        if (destinationFile.exists()) destinationFile.delete();
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            copiedFileName = selectedFile.getName();
            return destinationFile;
        }

        @Override
        protected void a(Integer... values) {
            super.a(values);
            // Reads only values[0], the single percent value this task's copy loop passes to d.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void b(File result) {
            super.b(result);
            progressDialog.dismiss();
            if (result != null)
                saveVideo(result, copiedFileName, title, description);
            else
                AppUtils.showMessage(VideoPlayerActivity.this, getString(R.string.not_saved));

        }
    }

    /**
     * Rebuilds the adapter for the current category in list form and swaps in a linear layout
     * manager. gridMode is set first because the adapter reads it at construction.
     */
    private void showListLayout() {

        gridMode = false;
        if (surgicalMode) adapter = new VideoListAdapter(surgicalVideos, VideoPlayerActivity.this, gridMode);
        else if (kidsMode) adapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
        videoList.setLayoutManager(new LinearLayoutManager(VideoPlayerActivity.this));
        videoList.setAdapter(adapter);
    }

    private void showGridLayout() {

        gridMode = true;
        if (surgicalMode) adapter = new VideoListAdapter(surgicalVideos, VideoPlayerActivity.this, gridMode);
        else if (kidsMode) adapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
        // Column count is the list width divided by 200 dp in pixels, rounded. If dpToPx gives 600
        // for 200 dp and the list is 1080 px wide, 1.8 rounds to 2 columns. getWidth is 0 until
        // the list has been laid out.
        int span = Math.round((float) videoList.getWidth() / (AppUtils.dpToPx(VideoPlayerActivity.this, 200)));
        videoList.setLayoutManager(new GridLayoutManager(VideoPlayerActivity.this, span, GridLayoutManager.VERTICAL, false));
        videoList.setAdapter(adapter);

    }

    /**
     * Rebuilds both catalogs and both name lists from every row in the database. It then gives the
     * current category a new adapter and switches to the catalog view, so any change that reloads
     * also leaves the player screen.
     */
    private void loadVideosFromDb() {


        surgicalVideos = new ArrayList<>();
        childVideos = new ArrayList<>();
        surgicalNames = new ArrayList<>();
        childNames = new ArrayList<>();
        Cursor c = videoDatabase.getAllVideos();
        // An empty cursor fails moveToFirst and leaves all four lists empty.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                int idCindex = c.getColumnIndex("id");
                int fileidCindex = c.getColumnIndex("fileid");
                int mainCategoryindex = c.getColumnIndex("maincategory");
                int subCategoryindex = c.getColumnIndex("subcategory");
                int titlecindex = c.getColumnIndex("title");
                int filenameindex = c.getColumnIndex("filename");
                int originalfileindex = c.getColumnIndex("originalname");
                int descriptionindex = c.getColumnIndex("description");
                int uriindex = c.getColumnIndex("uri");
                int thumbindex = c.getColumnIndex("thumb");
                // Rows missing any required column are skipped; originalname is the only optional
                // column.
                if (idCindex < 0 ||
                        fileidCindex < 0 ||
                        mainCategoryindex < 0 ||
                        subCategoryindex < 0 ||
                        titlecindex < 0 ||
                        filenameindex < 0 ||
                        descriptionindex < 0 ||
                        uriindex < 0 ||
                        thumbindex < 0)
                    continue;
                String currentCategory = c.getString(mainCategoryindex);
                ChartItem chartObject = new ChartItem(c.getInt(idCindex), c.getInt(fileidCindex), currentCategory, "", c.getString(titlecindex), c.getString(filenameindex), c.getString(descriptionindex), c.getString(uriindex), c.getBlob(thumbindex), 0);
                // When an original name is stored, it is used as-is for duplicate checks.
                // Otherwise the stored file name is lower-cased and its random prefix stripped.
                if (originalfileindex >= 0 && c.getString(originalfileindex) != null && !c.getString(originalfileindex).isEmpty()) {
                    if (currentCategory.equals("surical")) {
                        surgicalNames.add(c.getString(originalfileindex));
                    } else if (currentCategory.equals("child")) {
                        childNames.add(c.getString(originalfileindex));
                    }
                } else {
                    String filename = c.getString(filenameindex).toLowerCase();
                    // Drops everything up to the first underscore, so "4821_clip.mp4" becomes
                    // "clip.mp4". With no underscore, indexOf is -1 and substring(0) keeps the
                    // whole name; an underscore in the last position leaves the name unchanged.
                    if (filename.indexOf("_") < filename.length() - 1) filename = filename.substring(filename.indexOf("_") + 1);
                    if (currentCategory.equals("surical")) {
                        surgicalNames.add(filename);
                    } else if (currentCategory.equals("child")) {
                        childNames.add(filename);
                    }
                }

                // Rows with any other category are read but added to neither list.
                if (currentCategory.equals("child")) childVideos.add(chartObject);
                else if (currentCategory.equals("surical")) surgicalVideos.add(chartObject);

            }
        }

        // kidsMode is checked first. With neither flag set, the previous adapter is kept.
        if (kidsMode) adapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
        else if (surgicalMode) adapter = new VideoListAdapter(surgicalVideos, VideoPlayerActivity.this, gridMode);

        if (adapter != null) videoList.setAdapter(adapter);
        showCatalogView();
    }

    /**
     * selectTab always sets exactly one of surgicalMode and kidsMode; these defaults match tab 0.
     */
    private boolean surgicalMode = true;
    /**
     * The category written with new rows; selectTab keeps it in step with the selected tab.
     */
    private String currentCategory = "surical";

    /**
     * Swaps the catalog layout for the player layout. dispatchKeyEvent, onBackPressed and onResume
     * decide their behaviour from which of the two is visible.
     */
    private void showPlayerView() {

        LinearLayout videosCatalog = (LinearLayout) findViewById(R.id.videoscatalog);
        RelativeLayout videoscreen = (RelativeLayout) findViewById(R.id.videoplayer);
        videosCatalog.setVisibility(View.GONE);
        videoscreen.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse swap. It calls player.j() when a video is playing and gives the current category
     * a fresh adapter, calling videoList.a(0) and refresh only when the surgical list has items.
     */
    private void showCatalogView() {

        LinearLayout videosCatalog = (LinearLayout) findViewById(R.id.videoscatalog);
        RelativeLayout videoscreen = (RelativeLayout) findViewById(R.id.videoplayer);
        videoscreen.setVisibility(View.GONE);
        videosCatalog.setVisibility(View.VISIBLE);
        if (player != null && playing) player.j();

        if (kidsMode) adapter = new VideoListAdapter(childVideos, VideoPlayerActivity.this, gridMode);
        else if (surgicalMode) {
            adapter = new VideoListAdapter(surgicalVideos, VideoPlayerActivity.this, gridMode);
            if (surgicalVideos.size() > 0) {
                videoList.a(0);
                adapter.refresh();
            }
        }
        if (adapter != null) videoList.setAdapter(adapter);
    }

    /**
     * Starts the picker one level above external storage, or two levels up when that folder lists
     * nothing. From "/storage/emulated/0" it tries "/storage/emulated" and moves to "/storage" if
     * the listing is null, as for an unreadable folder, or empty. Custom builds without publicVIP
     * start at FilePickerDialog.getDefaultDirectory instead.
     */
    private void openFilePicker() {

        File startingPath = Environment.getExternalStorageDirectory();
        if (startingPath != null) {
            startingPath = startingPath.getParentFile();
            if (startingPath != null && startingPath.exists()) {
                File root = startingPath.getParentFile();
                File[] files = startingPath.listFiles();
                if ((files == null || files.length == 0) && root != null)
                    startingPath = root;
            }
        }

        if (customBuild && !getResources().getBoolean(R.bool.publicVIP))
            startingPath = FilePickerDialog.getDefaultDirectory();

        // Extensions here have no leading dot; a picked file goes on to showAddVideoDialog.
        FilePickerDialog dialog = new FilePickerDialog(VideoPlayerActivity.this, startingPath, new String[]{"mp4", "m4a", "mkv", "webm", "3gp", "avi", "flv"});
        dialog.setListener(new FilePickerDialog.ChartListener() {

            @Override
            public void onChartSelected(final File chosenFile) {

                showAddVideoDialog(chosenFile);

            }
        });
        dialog.showDialog();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK leads to the add dialog, with the returned URI string
        // used as the file path.
        if (resultCode == RESULT_OK && requestCode == 2) {
            Uri uri = data.getData();
            showAddVideoDialog(new File(uri.toString()));
        }
    }

    @Override
    public void onBackPressed() {
        // From the player screen, back returns to the catalog and resets the speed with a w of 1
        // before calling player.i() and clearing player, so the next playVideo builds a new one.
        // From the catalog it falls through to the normal back behaviour.
        RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.videoplayer);
        if (videoLayout.getVisibility() == View.VISIBLE) {
            showCatalogView();
            if (player != null) {
                player.a(false);
                player.j();
                playing = false;
                w speed = new w(1f);
                player.a(speed);
                player.i();
                player = null;
            }
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        customBuild = getResources().getBoolean(R.bool.iscustom);

        // Without read permission, setup is skipped and only the request (code 1) is made.
        // onRequestPermissionsResult recreates the activity once permission is granted, so
        // everything below runs on that second pass. Runtime permission requests exist only from
        // API 23, so older versions show permission_error instead.
        if (android.support.v4.app.a_2.b(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ask for permissions
            if (Build.VERSION.SDK_INT >= 23)
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            else
                AppUtils.showMessage(this, getString(R.string.permission_error));
        } else {

            categoryTabs = (TabLayout) findViewById(R.id.categoriestabs);
            categoryTabs.a(new TabLayout.c_2() {

                @Override
                public void a(TabLayout.f_2 tab) {
                    // Tab 2 opens the image gallery and selects lastTab again, so this screen
                    // stays on its previous category.
                    if (categoryTabs.getSelectedTabPosition() == 2) {
                        startActivity(new Intent(VideoPlayerActivity.this, ImageGalleryActivity.class));
                        categoryTabs.a(lastTab).e();
                    } else {
                        selectTab(categoryTabs.getSelectedTabPosition());
                    }
                }

                @Override
                public void b(TabLayout.f_2 tab) {
                }

                @Override
                public void c(TabLayout.f_2 tab) {
                }

            });

            videoList = (RecyclerView) findViewById(R.id.videosrecycler);
            videoList.setHasFixedSize(true);
            videoList.setLayoutManager(new LinearLayoutManager(VideoPlayerActivity.this));
            // Gives surgicalVideos a value before loadVideosFromDb, which then replaces it with
            // the database contents.
            surgicalVideos = new ArrayList<>();
            videoDatabase = new DatabaseHelper(this);
            loadVideosFromDb();

            Button buttonNow = (Button) findViewById(R.id.addnewvideo);
            buttonNow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFilePicker();
                }
            });

            // The local button name shadows the gridMode field, so the click handlers reach the
            // field through VideoPlayerActivity.this.
            ImageButton gridMode = (ImageButton) findViewById(R.id.gridstyle);
            gridMode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VideoPlayerActivity.this.gridMode) return;
                    showGridLayout();
                }
            });

            ImageButton listMode = (ImageButton) findViewById(R.id.liststyle);
            listMode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!VideoPlayerActivity.this.gridMode) return;
                    showListLayout();
                }
            });
            // The "tab" extra picks the starting category. Tab 0 is already selected, so only
            // larger values are applied, and a saved state takes precedence over the extra.
            int selectedTab = getIntent().getIntExtra("tab", 0);
            if (savedInstanceState != null) {
                lastTab = savedInstanceState.getInt("lastTab", 0);
                // lastTab already equals the restored tab, so forceReload makes selectTab apply it
                // instead of returning early.
                if (lastTab > 0) {
                    forceReload = true;
                    categoryTabs.a(lastTab).e();
                }
            } else if (selectedTab > 0)
                categoryTabs.a(selectedTab).e();

            final SharedPreferences savedsettings = getSharedPreferences("savedsettings", MODE_PRIVATE);
            final String educationVideos = savedsettings.getString("educationvideos", "free, vip, phone, tv");

            // Online videos are considered only when the build is not custom, the remote list
            // contains "vip" or "public", or the publicVIP resource is set.
            if (!customBuild || educationVideos.contains("vip") || educationVideos.contains("public") || getResources().getBoolean(R.bool.publicVIP)) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final SharedPreferences settings = getSharedPreferences("purchasestatus", MODE_PRIVATE);
                        boolean free = settings.getBoolean("free", false);
                        int purchased = settings.getInt("status", 0);
                        boolean isBox = getResources().getBoolean(R.bool.isBox);
                        boolean loggedin = FirebaseAuth.getInstance().a() != null;
                        boolean publicVIP = getResources().getBoolean(R.bool.publicVIP);
                        // Returns unless "public" is listed or one grant holds. The grants are:
                        // the free flag with a signed-in user, "free" listed and the platform
                        // token ("tv" on box devices, "phone" otherwise); status 10 on a non-box
                        // with "phone"; status 11 on a box with "tv"; status 1 on a box with
                        // publicVIP and "tv". For example, status 11 on a box with "free, vip,
                        // phone, tv" passes.
                        if (((!free || !loggedin || !educationVideos.contains("free") || (!isBox && !educationVideos.contains("phone")) || (isBox && !educationVideos.contains("tv"))) &&
                                (purchased != 10 || isBox || !educationVideos.contains("phone")) &&
                                (purchased != 11 || !isBox || !educationVideos.contains("tv")) &&
                                (purchased != 1 || !publicVIP || !isBox || !educationVideos.contains("tv")) ||
                                (customBuild && !educationVideos.contains("vip") && !publicVIP)) &&
                                !educationVideos.contains("public")) return;
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        // With no connectivity service or no connected network nothing is fetched,
                        // and the online-add button keeps the state selectTab gave it.
                        if (cm == null) return;
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork == null || !activeNetwork.isConnected()) return;
                        fetchOnlineVideos();
                    }
                }).run();
            }
        }
    }

    /**
     * Saves the position only when a video was playing, then calls player.i() and drops the
     * player. onResume rebuilds it from mediaSource and resumePosition while the player layout is
     * still visible.
     */
    private void pausePlayer() {

        if (playing && player != null) {
            resumePosition = player.o();
            player.j();
            playing = false;
        }

        if (player != null) {
            player.i();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the read-storage request from onCreate. On grant, recreate runs
        // onCreate again with the permission in place; on refusal only a message is shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                boolean permissionGranted = android.support.v4.app.a_2.b(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!permissionGranted) {
                    AppUtils.showMessage(this, getString(R.string.permission_error));
                    return;
                }
                recreate();
                break;

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaSource != null && player != null) {
            player.a(mediaSource);
            player.a(resumePosition);
        } else if (mediaSource != null && findViewById(R.id.videoplayer).getVisibility() == View.VISIBLE) {
            // A player released on pause is built again for the current video.
            initPlayer((surgicalMode ? surgicalVideos : childVideos).get(currentIndex).getUri());
            player.a(resumePosition);
        }
        if (customBuild) fetchRemoteConfig();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the same category after the activity is recreated.
        outState.putInt("lastTab", lastTab);
        super.onSaveInstanceState(outState);
    }

    private boolean kidsMode = false;
    private Handler handler;
    /**
     * Null until fetchOnlineVideos has read the online data. An empty list means every online item
     * is already stored locally; selectTab and the add-online button tell the two cases apart.
     */
    List<ChartItem> onlineSurgicalVideos, onlineChildVideos;

    /**
     * Attached in initPlayer. Its state callback logs each playback state, returns to the start
     * when playback ends, and restarts the progress display when the player is ready.
     */
    private i_2.a_2 playerListener = new i_2.a_2() {


        @Override
        public void a(ag ag, Object o, int i) {

        }

        @Override
        public void a(p trackGroups, f_2 selections) {
            Log.i("MainActivity", "onTracksChanged");
        }

        // ExoPlayer.EventListener methods

        @Override
        public void a(boolean isLoading) {
            Log.i("MainActivity", "onLoadingChanged");
        }

        @Override
        public void c_(int reason) {

        }

        @Override
        public void a(boolean playWhenReady, int playbackState) {
            Log.i("MainActivity", "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
                    + " playbackState = " + playbackState);
            switch (playbackState) {
                case 2: // buffering
                    Log.i("MainActivity", "Playback buffering!");
                    break;
                case 4: // ended
                    Log.i("MainActivity", "Playback ended!");
                    //Stop playback and return to start position
                    setPlaying(false);
                    player.a(0L);
                    break;
                case 1: // idle
                    Log.i("MainActivity", "ExoPlayer idle!");
                    break;
                case 3: // ready
                    Log.i("MainActivity", "ExoPlayer ready! pos: " + player.o()
                            + " max: " + formatTime((int) player.n()));
                    // On ready, startProgressUpdates reads player.n() again for the bar's range
                    // and starts the one-second refresh.
                    startProgressUpdates();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void a() {
        }

        @Override
        public void b(boolean shuffleModeEnabled) {

        }

        @Override
        public void b(int repeatMode) {

        }

        @Override
        public void a(h_2 error) {
            Log.i("MainActivity", "onPlaybackError: " + error.getMessage());
        }

        @Override
        public void a(w playbackParameters) {
            Log.i("MainActivity", "Playback Parameters Changed");

        }

    };
    private boolean playing = false;
    /**
     * Category captured when a download starts; downloadNext stops the chain if the selected tab
     * no longer matches it.
     */
    boolean downloadingSurgicalFlag;
    /**
     * Position in the online list being downloaded. It is -1 before any download, reset to 0 by
     * startDownload, and advanced after each success or failure.
     */
    int downloadIndex = -1;
    /**
     * Holds the error suffix once any download fails. It is appended to the progress text and
     * shown when the chain ends.
     */
    String downloadErrors = "";

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Holds the player layout; its visibility selects the playback branch below.
        RelativeLayout videosCatalog = (RelativeLayout) findViewById(R.id.videoplayer);
        boolean action, isPlayerVisible = videosCatalog.getVisibility() == View.VISIBLE;
        int keyCode = event.getKeyCode();
        action = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean shouldProcess = false;

        // The menu key toggles list and grid form on key down and is consumed on both down and up.
        // On one manufacturer's devices it acts as back instead.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (action) {
                if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {

                    onBackPressed();
                    return true;
                }
                if (gridMode) showListLayout();
                else showGridLayout();
            }

            return true;
        } else if (getResources().getBoolean(R.bool.iscustom) && getString(R.string.agent).equals("Public") &&
                keyCode == 0 && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            // Key code 0, KEYCODE_UNKNOWN, acts as back on public custom builds running on that
            // same manufacturer's devices.
            onBackPressed();
            return true;
        } else if (customBuild && keyCode >= 144 && keyCode <= 153) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

                Intent intent = new Intent(this, ChartActivity.class);

                intent.putExtra("clicked", keyCode);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            return true;
        } else if (isPlayerVisible && player != null) {

            // Playback keys act only on key down. The matching up events are still consumed,
            // because shouldProcess is set for them too.
            List<ChartItem> currentLayerVideos = surgicalMode ? surgicalVideos : childVideos;
            shouldProcess = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (action) {
                        if (playing) {
                            playing = false;
                            player.a(false);

                        } else {
                            playing = true;
                            player.a(true);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_F3:
                    if (customBuild) {
                        if (action) player.a(0f);
                    } else shouldProcess = false;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (action) {
                        // Next stops at the last item and previous stops at the first; each shows
                        // a message instead of wrapping around.
                        if ((surgicalMode && currentIndex + 1 < surgicalVideos.size()) || (!surgicalMode && currentIndex + 1 < childVideos.size())) {
                            playVideo(currentIndex + 1);
                        } else {
                            AppUtils.showMessage(this, getString(R.string.playlist_end));
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (action) {
                        if (currentIndex > 0) {
                            playVideo(currentIndex - 1);
                        } else {
                            AppUtils.showMessage(this, getString(R.string.playlist_first));
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (action) {
                        if (playing) {
                            playing = false;
                            player.a(false);
                        } else {
                            playing = true;
                            player.a(true);
                        }

                        // Play/pause also passes a w of 1 to player.a, undoing any fast-forward or
                        // rewind value.
                        float speed = 1;
                        w param = new w(speed);
                        player.a(param);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (action) {
                        // Seeks 10 seconds forward from the current position, clamped to
                        // player.n(), and keeps it in resumePosition, the field onResume uses.
                        resumePosition = Math.min(player.o() + 10000, player.n());
                        player.a(resumePosition);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (action) {
                        // Doubles the value read from player.h().b up to 8, so 1, 2, 4, 8; at 8
                        // nothing changes. Rewind halves it back down to 1 the same way, and both
                        // show the new value as "X2" and so on.
                        float speed = player.h().b;
                        if (speed < 8) {
                            speed *= 2;
                            w param = new w(speed);
                            player.a(param);
                            AppUtils.showMessage(this, "X" + String.valueOf(Math.round(speed)));
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (action) {
                        float speed = player.h().b;
                        if (speed > 1) {
                            speed /= 2;
                            w param = new w(speed);
                            player.a(param);
                            AppUtils.showMessage(this, "X" + String.valueOf(Math.round(speed)));
                        }
                    }
                    break;
                // Mute is consumed only on custom builds; up and down are always consumed without
                // any action.
                case KeyEvent.KEYCODE_MUTE:
                    if (!customBuild) shouldProcess = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    // Page up and page down leave playback and stop the player, then open the edit
                    // or delete dialog for the video that was playing.
                    if (action) {
                        showCatalogView();
                        if (player != null) {
                            player.a(false);
                            player.j();
                            playing = false;
                        }
                        showEditVideoDialog(currentLayerVideos.get(currentIndex), currentIndex);
                    }
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (action) {
                        showCatalogView();
                        if (player != null) {
                            player.a(false);
                            player.j();
                            playing = false;
                        }
                        showDeleteVideoDialog(currentLayerVideos.get(currentIndex), currentIndex);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (action) {
                        // Seeks 10 seconds back from the current position, never below 0.
                        resumePosition = Math.max(player.o() - 10000, 0);
                        player.a(resumePosition);
                    }
                    break;
                default:
                    shouldProcess = false;
                    break;
            }

        } else if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT || gridMode) {

            // In the catalog, the arrow keys switch tabs only in list form; in grid form they fall
            // through to move focus between columns.
            if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT || gridMode) {
                if (customBuild) {

                    // The focused row comes from the adapter. A negative index means nothing is
                    // focused, and page keys then pass through.
                    if (adapter != null) currentIndex = adapter.getFocusedPosition();
                    List<ChartItem> currentLayerVideos = surgicalMode ? surgicalVideos : childVideos;

                    int key = event.getKeyCode();
                    shouldProcess = true;
                    switch (key) {
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            if (action) {
                                if (currentIndex < 0)
                                    return super.dispatchKeyEvent(event);
                                else {
                                    showDeleteVideoDialog(currentLayerVideos.get(currentIndex), currentIndex);
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_PAGE_UP:
                            if (action) {
                                if (currentIndex < 0)
                                    return super.dispatchKeyEvent(event);
                                else
                                    showEditVideoDialog(currentLayerVideos.get(currentIndex), currentIndex);
                            }
                            break;
                        // Volume up opens the file picker; volume down and mute are consumed
                        // without any action.
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (action) openFilePicker();
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_MUTE:
                            break;
                        default:
                            shouldProcess = false;
                            break;

                    }
                }
            } else {
                // Left on the child tab selects tab 0; on the surgical tab it passes through.
                // Since shouldProcess stays false, the event still reaches the default dispatch
                // afterwards.
                if (!kidsMode) return super.dispatchKeyEvent(event);
                categoryTabs.a(0).e();
            }
        } else {
            // Right on the surgical tab selects tab 1, and the tab listener then calls selectTab;
            // on the child tab it passes through.
            if (!surgicalMode) return super.dispatchKeyEvent(event);
            categoryTabs.a(1).e();
        }

        // Media play and play-pause are consumed even when nothing handled them, so they never
        // reach the default dispatch.
        if (shouldProcess) return true;
        if (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return true;
        } else return true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Confirms, then deletes the stored file only when the video's URI lies inside the app's files
     * directory. The row is removed only if that deletion succeeded or no file needed deleting. An
     * internal file that is already missing leaves fileDeletion false, so the row is kept and
     * unable_delete is shown.
     */
    public void showDeleteVideoDialog(final ChartItem videoObject, final int currentContentPosition) {

        final int videoId = videoObject.getId();
        android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(VideoPlayerActivity.this);
        builder.a(getString(R.string.delete_video) + ": " + videoObject.getTitle());
        builder.b(R.string.delete_video_message);
        builder.a(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean fileDeletion = true;
                if (videoObject.getUriString().contains(getFilesDir().getAbsolutePath())) {
                    AppUtils.showMessage(VideoPlayerActivity.this, getString(R.string.deleting_file));
                    File filePath = new File(getFilesDir(), videoObject.getFileName());
                    fileDeletion = false;
                    if (filePath.exists()) fileDeletion = filePath.delete();
                }

                if (!fileDeletion)
                    AppUtils.showMessage(VideoPlayerActivity.this, getString(R.string.unable_delete));
                else if (videoDatabase.deleteVideo(videoId)) {
                    // The item is removed by position before the reload, so currentContentPosition
                    // must index the current category's list.
                    if (surgicalMode) {
                        surgicalVideos.remove(currentContentPosition);
                        adapter.setVideos(surgicalVideos);
                    } else if (kidsMode) {
                        childVideos.remove(currentContentPosition);
                        adapter.setVideos(childVideos);
                    }
                    Toast.makeText(VideoPlayerActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
                    loadVideosFromDb();
                }
            }
        });
        builder.b(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //cancel
            }
        });
        builder.c();
    }

    /**
     * Releases any existing player the same way onBackPressed does, then builds a new one for the
     * given index in the current category. The index is recorded before the player layout is
     * shown. An index outside the list throws from get before anything else changes.
     */
    public void playVideo(int index) {
        if (player != null) {
            player.a(false);
            player.j();
            playing = false;
            w speed = new w(1f);
            player.a(speed);
            player.i();
            player = null;
        }
        initPlayer((surgicalMode ? surgicalVideos : childVideos).get(index).getUri());
        currentIndex = index;
        showPlayerView();
    }


    /**
     * Edits the title and description in place. The keyboard's Done and the Save button both write
     * the same trimmed values and update the row, and on success put the edited item back at its
     * position. Done returns false, so the keyboard's default handling also runs.
     */
    public void showEditVideoDialog(final ChartItem videoObject, final int currentContentPosition) {

        videoObject.getId();
        android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(VideoPlayerActivity.this);
        builder.a(getString(R.string.edit_video) + ": " + videoObject.getTitle());
        final LinearLayout addVideoLayout = new LinearLayout(VideoPlayerActivity.this);
        addVideoLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(VideoPlayerActivity.this);
        final EditText description = new EditText(VideoPlayerActivity.this);
        title.setHint(R.string.title);
        title.setText(videoObject.getTitle());
        title.setNextFocusDownId(description.getId());
        title.setNextFocusRightId(description.getId());
        title.setMaxLines(1);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addVideoLayout.addView(title);
        description.setHint(R.string.description);
        description.setText(videoObject.getDescription());
        description.setMaxLines(1);
        description.setImeOptions(EditorInfo.IME_ACTION_DONE);
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    videoObject.setTitle(title.getText().toString().trim());
                    videoObject.setDescription(description.getText().toString().trim());
                    if (videoDatabase.updateVideo(videoObject)) {
                        if (surgicalMode) {
                            surgicalVideos.remove(currentContentPosition);
                            surgicalVideos.add(currentContentPosition, videoObject);
                            adapter.setVideos(surgicalVideos);
                        } else if (kidsMode) {
                            childVideos.remove(currentContentPosition);
                            childVideos.add(currentContentPosition, videoObject);
                            adapter.setVideos(childVideos);
                        }
                        Toast.makeText(VideoPlayerActivity.this, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        addVideoLayout.addView(description);
        builder.b(addVideoLayout);
        builder.a(getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                videoObject.setTitle(title.getText().toString().trim());
                videoObject.setDescription(description.getText().toString().trim());
                if (videoDatabase.updateVideo(videoObject)) {
                    if (surgicalMode) {
                        surgicalVideos.remove(currentContentPosition);
                        surgicalVideos.add(currentContentPosition, videoObject);
                        adapter.setVideos(surgicalVideos);
                    } else if (kidsMode) {
                        childVideos.remove(currentContentPosition);
                        childVideos.add(currentContentPosition, videoObject);
                        adapter.setVideos(childVideos);
                    }
                    Toast.makeText(VideoPlayerActivity.this, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.b(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //cancel
            }
        });
        builder.c();
    }

    /**
     * Kept after the player is dropped, so onResume can reattach or rebuild the current video.
     */
    private h mediaSource;
    private af player;
    private TextView currentTimeView, endTimeView;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Position to return to after a pause, set by pausePlayer and by the arrow-key seeks.
     */
    private long resumePosition = 0;

    /**
     * Builds a player and attaches the listener, then opens a single data source on the URI and
     * wraps it in mediaSource. It starts playback and binds both player views. The factory hands
     * back that one already-opened dataSource each time it is asked. initPlayerViews runs last
     * because initSeekBar reads player.n().
     */
    private void initPlayer(Uri mediaUri) {
        player = j_2.a(this, new com.google.android.exoplayer2.j.b_2(null),
                new com.google.android.exoplayer2.e_2());
        player.a(playerListener);
        com.google.android.exoplayer2.k.d_2 dataSpec = new com.google.android.exoplayer2.k.d_2(mediaUri);
        final com.google.android.exoplayer2.k.f_2 dataSource = new com.google.android.exoplayer2.k.f_2();
        try {
            dataSource.a(dataSpec);
        } catch (com.google.android.exoplayer2.k.f_2.a_2 e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            AppUtils.showMessage(this, getString(R.string.error));
        }
        com.google.android.exoplayer2.k.c_2.a_2 factory = new com.google.android.exoplayer2.k.c_2.a_2() {

            @Override
            public com.google.android.exoplayer2.k.c_2 a() {
                return dataSource;
            }
        };
        //This is the MediaSource representing the media to be played.
        mediaSource = new com.google.android.exoplayer2.h.f_2(
                dataSource.a(), factory, new com.google.android.exoplayer2.e.c_2(), null, null);

        //Prepare the player with the source.
        player.a(true);
        player.a(mediaSource);
        ((PlayerView) findViewById(R.id.playerview)).setPlayer(player);
        ((PlaybackControlView) findViewById(R.id.controlview)).setPlayer(player);
        initPlayerViews();

    }

    private void initPlayerViews() {
        // The play button goes first and the seek bar second; each requests focus, so the seek bar
        // ends up with it.
        initPlayButton();
        initSeekBar();
        initTimeViews();

    }

    private void initTimeViews() {
        currentTimeView = (TextView) findViewById(R.id.time_current);
        endTimeView = (TextView) findViewById(R.id.player_end_time);
    }

    private void initPlayButton() {
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.requestFocus();
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });
    }

    private void initSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seekBar.requestFocus();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (!fromUser) {
                    //We're not interested in programmatically generated changes to
                    //the progress bar's position.
                    return;
                }

                // Progress is in whole seconds, so 90 becomes 90000 before it is passed to
                // player.a.
                player.a((long) (progress * 1000));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar.setMax(0);
        seekBar.setMax((int) player.n() / 1000);
    }

    /**
     * Starts a sequential download of the current category's online list, unless that list is null
     * or empty. The shared progress dialog has a cancel button and a dismiss listener, and both
     * end the chain through downloadNext.
     */
    private void startDownload() {

        // Any earlier transfer is dropped before the new run starts.
        if (downloadTask != null) {
            downloadTask.n();
            downloadTask = null;
        }
        downloadingSurgicalFlag = surgicalMode;
        if (downloadingSurgicalFlag && (onlineSurgicalVideos == null || onlineSurgicalVideos.size() == 0) ||
                !downloadingSurgicalFlag && (onlineChildVideos == null || onlineChildVideos.size() == 0))
            return;
        downloadIndex = 0;
        downloadErrors = "";
        downloading = true;
        LoadingDialogs.createProgressDialog(VideoPlayerActivity.this);
        LoadingDialogs.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops the transfer and clears downloading before calling downloadNext, so
                // the chain ends instead of moving to the next file.
                if (downloadTask != null) {
                    downloadTask.n();
                    downloadTask = null;
                }
                downloading = false;
                downloadNext();
            }
        });
        LoadingDialogs.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Once cancel has cleared downloading, the dismissal that follows does nothing, so
                // the chain is not ended twice.
                if (!downloading) return;
                if (downloadTask != null) {
                    downloadTask.n();
                    downloadTask = null;
                }
                downloading = false;
                downloadNext();
            }
        });
        LoadingDialogs.progressDialog.show();
        downloadNext();
    }

    /**
     * Downloads the item at downloadIndex to a random-prefixed file and chains to the next item
     * from both the success and failure callbacks, one file at a time. It ends when the index
     * passes the list, downloading is cleared, or the selected tab no longer matches
     * downloadingSurgicalFlag. It then closes the dialog, shows any errors and fetches the online
     * lists again, which now leave out the files just saved.
     */
    private void downloadNext() {

        List<ChartItem> videosToDownload = downloadingSurgicalFlag ? onlineSurgicalVideos : onlineChildVideos;
        final int videosCount = videosToDownload.size();
        if (downloadIndex >= videosCount || !downloading || (surgicalMode && !downloadingSurgicalFlag) || (kidsMode && downloadingSurgicalFlag)) {
            if (downloadTask != null) {
                downloadTask.n();
                downloadTask = null;
            }
            LoadingDialogs.dismissProgressDialog();
            if (!downloadErrors.isEmpty()) AppUtils.showMessage(this, downloadErrors);
            fetchOnlineVideos();
            return;
        }

        // Storage mirrors the database tree: under "SharedData", the "Videos" folder holds
        // surgical items and "Kids" holds child items.
        com.google.firebase.f.i storageRef = com.google.firebase.f.e_2.a().c().a("SharedData")
                .a(downloadingSurgicalFlag ? ("Videos") : ("Kids"));
        final ChartItem currentVideo = videosToDownload.get(downloadIndex);
        com.google.firebase.f.i fileRef = storageRef.a(currentVideo.getFileName());
        Random random = new Random();
        final File videoFile = new File(getFilesDir(), String.valueOf(random.nextInt(9000) + 1000) + "_" + currentVideo.getFileName());

        downloadTask = fileRef.a(videoFile);
        downloadTask.b(new com.google.android.gms.h.g_2<com.google.firebase.f.d_2.a_2>() {

            @Override
            public void a(com.google.firebase.f.d_2.a_2 taskSnapshot) {
                // The row is stored under the item's main category and keeps the online name as
                // its original name, so later fetches and folder imports treat the item as already
                // present.
                saveVideoIfDownloading(currentVideo.getMainCategory(), videoFile, currentVideo.getFileName(), currentVideo.getTitle(), currentVideo.getDescription());
                downloadIndex++;
                downloadNext();
            }

        }).b(new com.google.android.gms.h.f_2() {

            @Override
            public void a(Exception e) {
                // Failures are recorded as one shared suffix, and the chain moves on to the next
                // item.
                downloadErrors = " - " + getString(R.string.videos_error_message);
                downloadIndex++;
                downloadNext();
            }
        }).a(new g_2<com.google.firebase.f.d_2.a_2>() {

            @Override
            public void a(com.google.firebase.f.d_2.a_2 taskSnapshot) {
                // 100L makes the product long. With 50000000 and 100000000, the intermediate
                // 5000000000 would overflow an int, while the long result is 50.
                int progress = ((int) ((100L * taskSnapshot.a()) / taskSnapshot.b()));
                LoadingDialogs.setProgress(progress);
                // Shown as position/total plus any error suffix, for example "2/5" for the second
                // of five.
                LoadingDialogs.setMessage((downloadIndex + 1) + "/" + String.valueOf(videosCount) + downloadErrors);
            }
        });

    }

    @Override
    protected void onStop() {

        // Calls n() on the current transfer and clears the reference before the activity stops.
        if (downloadTask != null) {
            downloadTask.n();
            downloadTask = null;
        }
        super.onStop();
    }
}
