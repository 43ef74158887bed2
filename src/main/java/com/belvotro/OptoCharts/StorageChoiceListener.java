/*
 * Handles a pick in the storage chooser from showDirectoryChooser: the chooser closes and a file
 * picker opens on the chosen tree, limited to image extensions. Files picked there go to
 * FileSelectionHandler, which reaches the activity through this listener's field.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

public final class StorageChoiceListener implements DialogInterface.OnClickListener {

    public final ImageGalleryActivity activity;

    public StorageChoiceListener(ImageGalleryActivity imageGalleryActivity) {
        activity = imageGalleryActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        DialogProperties properties;
        // Item 0 (default storage) roots the picker at /sdcard; any other index, here item 1
        // (external storage), roots it at /mnt.
        if (which == 0) {
            properties = new DialogProperties();
            properties.root = new File("/sdcard");
            properties.offset = new File("/sdcard");
        } else {
            properties = new DialogProperties();
            properties.root = new File("/mnt");
            properties.offset = new File("/mnt");
        }
        properties.selection_mode = 0;
        properties.selection_type = 0;
        properties.extensions = new String[]{"jpg", "png", "jpeg", "img"};
        FilePickerDialog chooserDialog = new FilePickerDialog(activity, properties);
        chooserDialog.setTitle(activity.getResources().getString(R.string.add_video));
        chooserDialog.setDialogSelectionListener(new FileSelectionHandler(this));
        // The menu key closes the picker without a selection.
        chooserDialog.setOnKeyListener(new BackDismissKeyListener());
        chooserDialog.show();
    }
}
