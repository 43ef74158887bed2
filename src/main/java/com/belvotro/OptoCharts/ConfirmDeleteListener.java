/*
 * Positive-button handler of the delete confirmation: it reaches the gallery activity through the
 * DeleteClickListener that created it, deletes the row of the image at currentPosition, then
 * returns to the grid and reloads.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener listener;

    public ConfirmDeleteListener(DeleteClickListener deleteClickListener) {
        listener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final SQLiteOpenHelper db = listener.activity.database;
        final int imageId = listener.activity.images.get(listener.activity.currentPosition).imageId;

        db.getWritableDatabase().delete("images_table",
                "ID = ?",
                new String[]{String.valueOf(imageId)});

        ImageGalleryActivity activity = listener.activity;
        // Hiding the controls and the gallery before reloading puts the user back on the grid,
        // which loadImages rebuilds.
        ImageGalleryActivity.setControlsVisible(activity, false);
        activity.galleryView.setVisibility(View.GONE);
        activity.isLargeView = false;

        activity.loadImages();
    }
}
