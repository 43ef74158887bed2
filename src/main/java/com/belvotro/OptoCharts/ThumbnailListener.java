/*
 * A Glide request listener for the video player: when a bitmap preview arrives it is encoded as
 * PNG and the bytes replace the activity's thumbnail field. That field is then read by whichever
 * path later saves the row, so a thumbnail is only there once this callback has run.
 */
package com.belvotro.OptoCharts;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the preview Glide decodes for the file picked in the add dialog as PNG bytes in the
 * activity's thumbnail, which the add paths store with the row.
 */
public final class ThumbnailListener implements RequestListener<Bitmap> {
    public final VideoPlayerActivity activity;

    public ThumbnailListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                   boolean isFirstResource) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored.
        resource.compress(Bitmap.CompressFormat.PNG, 0, stream);
        // Overwrites any earlier preview, so the thumbnail always matches the last image that
        // loaded.
        activity.thumbnail = stream.toByteArray();
        // False lets Glide go on and hand the bitmap to its target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // On failure the thumbnail keeps whatever it last held, and false leaves Glide's own
        // failure handling in place.
        return false;
    }
}
