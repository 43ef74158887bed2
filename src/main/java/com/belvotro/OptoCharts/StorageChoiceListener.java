package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import java.io.File;

import gc.FileBrowserConfig;
import ic.FileChooserDialog;

/**
 * Opens a file chooser for the storage picked in showDirectoryChooser. Index 0 roots it at
 * /sdcard, and any other index at /mnt. The chosen file goes to FileSelectionHandler with the
 * listed extensions.
 */
public final class StorageChoiceListener implements DialogInterface.OnClickListener {

    public final ImageGalleryActivity activity;

    public StorageChoiceListener(ImageGalleryActivity imageGalleryActivity) {
        activity = imageGalleryActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        FileBrowserConfig properties;
        if (which == 0) {
            properties = new FileBrowserConfig(true);
            properties.rootDir = new File("/sdcard");
            properties.startDir = new File("/sdcard");
        } else {
            properties = new FileBrowserConfig(false);
            properties.rootDir = new File("/mnt");
            properties.startDir = new File("/mnt");
        }
        properties.mode = 0;
        properties.sortOrder = 0;
        properties.extensions = new String[]{"jpg", "png", "jpeg", "img"};
        FileChooserDialog chooserDialog = new FileChooserDialog(activity, properties);
        chooserDialog.setTitle(activity.getResources().getString(R.string.add_video));
        chooserDialog.callback = new FileSelectionHandler(this);
        chooserDialog.setOnKeyListener(new BackDismissKeyListener());
        chooserDialog.show();
    }
}
