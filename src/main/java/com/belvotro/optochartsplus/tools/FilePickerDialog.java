/*
 * Shows a directory's readable subdirectories and files whose names end in one of the given
 * extensions in an AlertDialog, headed by a ".. Go UP .." entry. The constructor loads the start
 * directory, falling back to external storage when it does not exist. loadDirectory rebuilds the
 * shared currentDir and entries fields, and createDialog builds a dialog from them. Picking a
 * directory reloads and opens a new dialog, while picking a file goes to the chart listeners.
 * Going up never passes the start directory.
 */
package com.belvotro.optochartsplus.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FilePickerDialog {
    private final String tag = this.getClass().getName();
    private final Activity activity;
    /**
     * Reached only by the positive button that appears when directoriesOnly is true.
     */
    private CallbackList<FileListener> fileListeners = new CallbackList<FileListener>();
    private String[] entries;
    private String[] extensions;
    private File currentDir;
    private File startDir;
    private boolean directoriesOnly;
    private CallbackList<ChartListener> chartListeners = new CallbackList<>();

    public interface ChartListener {
        void onChartSelected(File file);
    }

    public interface FileListener {
        void onFileSelected(File file);
    }

    /**
     * The up entry is a fixed sentinel string; at startDir it resolves to currentDir itself, so
     * going up there just reloads the same directory.
     */
    private File resolveFile(String entry) {
        if (entry.equals(".. Go UP ..")) {
            if (!this.currentDir.equals(this.startDir))
                return currentDir.getParentFile();
            else
                return this.currentDir;
        }
        else {
            File returnValue = new File(this.currentDir, entry);
            return returnValue;
        }
    }

    private void notifyChartListeners(final File file)
    {
        // file is final so the anonymous callback can capture it; each listener gets the same File
        // object.
        this.chartListeners.forEachItem(new CallbackList.Callback<ChartListener>() {
            @Override
            public void accept(ChartListener item) {
                item.onChartSelected(file);
            }
        });
    }

    private void notifyFileListeners(final File file) {
        this.fileListeners.forEachItem(new CallbackList.Callback<FileListener>() {
            @Override
            public void accept(FileListener item) {
                item.onFileSelected(file);
            }
        });
    }

    /**
     * Each extension gets a leading dot, so "png" matches "chart.png" but not "chartpng".
     * loadDirectory runs here so currentDir and entries are set before createDialog reads them.
     */
    public FilePickerDialog(Activity activity, File startDir, String[] extensions) {
        this.activity = activity;

        this.extensions = new String[extensions.length];
        for (int i=0; i<extensions.length; i++)
            this.extensions[i] = "." + extensions[i];
        if (!startDir.exists())
            startDir = Environment.getExternalStorageDirectory();
        this.startDir = startDir;
        this.loadDirectory(startDir);
    }

    /**
     * Matching ignores case on both sides; a null extensions array lets every name through.
     */
    private boolean matchesExtension(String filename) {
        filename = filename.toLowerCase();
        if (extensions != null) {
            for (String ext : extensions) {
                if (filename.endsWith(ext.toLowerCase()))
                    return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns the first entry in /storage whose name contains "usb" in any case and that can be
     * entered, then two fixed paths, then /storage itself, then external storage. Any exception
     * from the scan, such as listFiles returning null, is swallowed so the fallbacks still run.
     */
    public static File findUsbStorage(){
        try {
            File mntDir = new File("/storage");
            for (File f : mntDir.listFiles()) {
                if (!f.exists() || (f.getName().toLowerCase().contains("usb") == false) || !f.canExecute()) { // Skip entries that don't exist, aren't USB mounts or can't be accessed
                    continue;
                } else {
                    return f;
                }
            }
        } catch (Exception e) { }
        File mntSdcardUsbStorage = new File("/mnt/sdcard/usbStorage");
        if (mntSdcardUsbStorage.exists() && mntSdcardUsbStorage.canExecute()) {
            return mntSdcardUsbStorage;
        }
        File mntSdcardusbstorage = new File("/mnt/sdcard/usbstorage");
        if (mntSdcardusbstorage.exists() && mntSdcardusbstorage.canExecute()) {
            return mntSdcardusbstorage;
        }
        File mntStorage = new File("/storage");
        if (mntStorage.exists() && mntStorage.canExecute()) {
            return mntStorage;
        }
        return Environment.getExternalStorageDirectory(); // No USB storage found, fall back to external storage.
    }
    /**
     * currentDir changes even if the path does not exist, in which case entries ends up empty. If
     * list fails and returns null, only the up entry remains.
     */
    private void loadDirectory(File startPath) {
        this.currentDir = startPath;
        final List<String> items = new ArrayList<String>();
        if (startPath.exists())
        {
            if (startPath.getParentFile() != null) {
                items.add(".. Go UP ..");
            }
            // Unreadable entries are hidden; in directory-only mode only directories pass,
            // otherwise directories always pass and files need a matching extension.
            String filenameArray[] = startPath.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    boolean showReadableFile = sel.canRead();
                    if (!showReadableFile) {
                        return false;
                    }
                    if (directoriesOnly) {
                        return sel.isDirectory();
                    } else {
                        return matchesExtension(filename) || sel.isDirectory();
                    }
                }
            });
            if (filenameArray != null) {
                for (String filename : filenameArray) {
                    items.add(filename);
                }
            }
        }
        entries = items.toArray(new String[]{});
    }

    /**
     * The item list is fixed when the dialog is built, so each change of directory needs a new
     * dialog.
     */
    public Dialog createDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialog.setTitle(currentDir.getPath());
        if(directoriesOnly) {
            dialog.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, currentDir.getPath());
                    notifyFileListeners(currentDir);
                }
            });
        }
        dialog.setItems(entries, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Navigate into a sub-directory or report the chosen file
                if (entries != null){
                    if (which >= entries.length)
                        return;

                    String entries_text = entries[which];
                    File sel = resolveFile(entries_text);
                    if(sel == null) {
                        return;
                    }
                    // A directory reloads the entries, closes this dialog and opens a fresh one
                    // showing the new list.
                    if (sel.isDirectory()) {
                        loadDirectory(sel);
                        dialog.cancel();
                        dialog.dismiss();
                        show2();
                    }
                    else {
                        notifyChartListeners(sel);
                    }
                }

            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The menu key is consumed on both press and release but only the press closes the
                // dialog.
                if (keyCode == KeyEvent.KEYCODE_MENU) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN){

                        dialog.dismiss();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN){


                        File tempsel =  resolveFile(".. Go UP ..");
                        if (tempsel != null && tempsel.isDirectory()) {
                            loadDirectory(tempsel);

                            dialog.cancel();
                            dialog.dismiss();
                            show2();
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });


        return dialog.create();
    }

    public void addChartListener(ChartListener listener){
        this.chartListeners.add(listener);
    }

    /**
     * Each call builds and shows a new dialog from the current directory.
     */
    public void show2() {
        this.createDialog().show();
    }
}
