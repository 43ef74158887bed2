/*
 * Static helpers for getting a picture: getPickImageIntent builds one chooser that covers every
 * gallery pick and camera capture app. getImageFromResult takes the URI returned by the pick,
 * decodes it through loadBitmap, opens it a second time through getRotation to read its EXIF
 * orientation, and rotates the bitmap only if needed.
 */
package com.belvotro.OptoCharts.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.belvotro.OptoCharts.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a picture from the gallery or the camera and reads it back, upright.
 */
public final class CameraIntentHelper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private CameraIntentHelper() {
    }

    /**
     * A chooser offering every gallery and camera app, or null when none is installed.
     */
    public static Intent getPickImageIntent(Context context) {
        List<Intent> intents = new ArrayList<>();
        // Gallery apps go in first and camera apps after them, so the last entry is a camera app
        // whenever one exists.
        addResolvedIntents(context, intents, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        addResolvedIntents(context, intents, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("return-data", true));
        if (intents.isEmpty())
            return null;
        // The last intent becomes the chooser's main target and the rest are shown as extra
        // choices; with two gallery apps and one camera app, the camera is the target and both
        // galleries are extras.
        Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), context.getString(R.string.pick_image_intent_text));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
        return chooser;
    }

    /**
     * Adds one copy of intent for each activity that can handle it, aimed at that activity.
     */
    public static void addResolvedIntents(Context context, List<Intent> list, Intent intent) {
        // Each activity that resolves the intent gets its own explicit copy, so the chooser can
        // list apps one by one.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // The copy keeps the action, data and extras of the template intent.
            Intent target = new Intent(intent);
            target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            list.add(target);
        }
    }

    /**
     * The picture a pick returned (its data URI), turned upright; null when cancelled or unreadable.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        // A cancelled pick, a missing intent, or an intent with no data URI all give null.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return null;
        Uri uri = data.getData();
        Bitmap bitmap = loadBitmap(context, uri);
        // Reads the orientation through the content resolver, because the result holds a content
        // URI and not a path.
        int rotation = getRotation(context, uri, false);
        // Nothing to turn: the decoded bitmap, or null, is returned unchanged.
        if (bitmap == null || rotation == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // A new bitmap, with width and height swapped for 90 and 270 degrees; filtering smooths
        // the resample.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        // The stream is closed when decoding ends, even when decoding fails.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Degrees to turn the picture by to stand it upright, from its EXIF orientation; read from the
     * URI's file path when fromFilePath, else through the content resolver. 0 when unreadable.
     */
    public static int getRotation(Context context, Uri uri, boolean fromFilePath) {
        try {
            if (fromFilePath)
                return new ExifInterface(uri.getPath()).getRotationDegrees();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // A null stream or a missing orientation tag both give 0.
                return in == null ? 0 : new ExifInterface(in).getRotationDegrees();
            }
        } catch (IOException | SecurityException e) {
            return 0;
        }
    }
}
