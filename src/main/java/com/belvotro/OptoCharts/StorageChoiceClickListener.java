/*
 * Two steps in one object: onClick handles the storage choice dialog and opens a file picker,
 * registering this same object as its selection listener, and onSelectedFilePaths then scans the
 * folder of the first picked file. Each matching image is decoded, inserted into the activity's
 * database, and counted, after which the gallery reloads.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;

import com.belvotro.OptoCharts.help.CameraIntentHelper;
import com.belvotro.optochartsplus.AppUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

/**
 * The long-press import of custom box builds. Like StorageChoiceListener it opens a file chooser
 * rooted at /sdcard (index 0) or /mnt, but the file picked only marks a folder: every image in that
 * folder is added.
 */
public final class StorageChoiceClickListener implements DialogInterface.OnClickListener, DialogSelectionListener {

    public final ImageGalleryActivity activity;

    public StorageChoiceClickListener(ImageGalleryActivity imageGalleryActivity) {
        activity = imageGalleryActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The storage choice dialog is closed before the picker opens, so the two dialogs never
        // stack.
        dialog.dismiss();
        DialogProperties properties = new DialogProperties();
        properties.root = new File(which == 0 ? "/sdcard" : "/mnt");
        // The picker opens at its root directory.
        properties.offset = properties.root;
        // The picker lists only these extensions, without the dot; the folder scan below uses its
        // own dotted list.
        properties.extensions = new String[]{"jpg", "png", "jpeg", "img"};
        FilePickerDialog chooserDialog = new FilePickerDialog(activity, properties);
        chooserDialog.setTitle(activity.getResources().getString(R.string.add_images));
        chooserDialog.setDialogSelectionListener(this);
        // Pressing back dismisses the picker.
        chooserDialog.setOnKeyListener(new BackDismissKeyListener());
        chooserDialog.show();
    }

    @Override
    public void onSelectedFilePaths(String[] paths) {
        // Only the first picked path matters: its parent folder is listed, and the picked file is
        // imported together with its neighbours.
        File[] directory = new File(paths[0]).getParentFile().listFiles();
        String[] extarr = new String[]{".jpg", ".png", ".jpeg", ".img"};
        int added = 0;

        // Entries with other names, including subfolders, are skipped by the suffix test.
        for (File file1 : directory) {
            String fname = file1.getName().toLowerCase();
            boolean isimage = false;

            for (String ext : extarr) {
                // Matches only a suffix with at least one character before it, on the lowercased
                // name: "photo.jpg" matches, ".jpg" and "a.jpg.bak" don't.
                if (fname.indexOf(ext) > 0 && fname.indexOf(ext) == fname.length() - ext.length())
                    isimage = true;
            }

            if (isimage) {
                Uri mImageUri = Uri.fromFile(file1);
                // The bitmap is decoded from the file URI and stored with the row as is, without
                // EXIF rotation.
                Bitmap bitmap = CameraIntentHelper.loadBitmap(activity, mImageUri);
                // Counts only rows the database accepted, so the toast reports inserts rather than
                // files seen.
                if (activity.database.insertImage(0, "surical", "", "", file1.getName(), "", mImageUri.toString(), bitmap, 0))
                    added++;
            }
        }

        // Shows the count even when it is 0, for example when a folder holds only files the
        // database refused.
        AppUtils.showToast(activity, added + " " + activity.getString(R.string.added));
        // Reloads so that the new rows appear in the gallery.
        activity.loadImages();
    }
}
