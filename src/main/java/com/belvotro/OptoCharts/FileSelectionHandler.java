/*
 * Receives the paths chosen in the file picker that StorageChoiceListener opens and stores the
 * first one as an image row. Only paths[0] is used, and a null first path does nothing. The bitmap
 * is loaded and rotated through CameraIntentHelper, then stored by insertImage with the file name
 * and file Uri string before the gallery reloads.
 */
package com.belvotro.OptoCharts;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.belvotro.OptoCharts.help.CameraIntentHelper;
import com.belvotro.optochartsplus.AppUtils;
import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.io.File;

public final class FileSelectionHandler implements DialogSelectionListener {

    public final StorageChoiceListener listener;

    public FileSelectionHandler(StorageChoiceListener storageChoiceListener) {
        listener = storageChoiceListener;
    }

    @Override
    public void onSelectedFilePaths(String[] paths) {
        if (paths[0] != null) {
            final File file = new File(paths[0]);
            final Uri uri = Uri.fromFile(file);

            final StorageChoiceListener listener = this.listener;
            final ImageGalleryActivity activity = listener.activity;

            Bitmap bmp = CameraIntentHelper.loadBitmap(activity, uri);

            int rotation = CameraIntentHelper.getRotation(activity, uri, false);
            // A rotation of 0 (or no bitmap) keeps the loaded bitmap. Otherwise a rotated copy is
            // made with filtering on.
            if (rotation != 0 && bmp != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // postRotate takes degrees; with 90, a 4000x3000 bitmap becomes 3000x4000, since
                // createBitmap sizes the result to the rotated bounds.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }

            ImageGalleryActivity activity1 = listener.activity;

            // A true result shows the added toast; the reload happens either way.
            if (activity1.database.insertImage(0, "surical", "", "", file.getName(), "", uri.toString(), bmp, 0)) {
                AppUtils.showToast(activity1, activity1.getString(R.string.added));
            }

            activity1.loadImages();
        }
    }
}
