/*
 * Click handler for the delete button: it opens a confirmation dialog whose delete button runs
 * ConfirmDeleteListener and whose cancel button only dismisses.
 */
package com.belvotro.OptoCharts;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DeleteClickListener implements View.OnClickListener {

    /**
     * ConfirmDeleteListener reads this to reach the database, image list and current position.
     */
    public final ImageGalleryActivity activity;

    public DeleteClickListener(ImageGalleryActivity imageGalleryActivity) {
        activity = imageGalleryActivity;
    }

    @Override
    public void onClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_image);
        builder.setMessage(R.string.delete_image_message);
        builder.setPositiveButton(R.string.delete, new ConfirmDeleteListener(this));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener());
        builder.show();
    }
}
