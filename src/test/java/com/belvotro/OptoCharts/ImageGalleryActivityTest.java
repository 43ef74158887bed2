/*
 * Robolectric tests that drive ImageGalleryActivity through its real views and dialogs. They cover
 * adding pictures from storage through a chooser and FilePickerDialog, importing a whole folder on
 * a custom box build, adding a gallery or camera result, browsing full screen with key events, and
 * deleting after a prompt. Each test prepares files in a temporary folder or rows through
 * DatabaseHelper, builds the activity and acts on it. It then checks the database rows, the grid
 * adapter, the pager's page count or the latest toast.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Native graphics mode makes Bitmap encoding and decoding work on real pixels, which the width and
 * height checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryActivityTest {

    /** A custom build (R.bool.iscustom true); with the television qualifier, a custom box build. */
    public static class CustomBuild extends ImageGalleryActivity {
        /**
         * Built on the first request and reused afterwards, so every caller gets the same wrapped
         * resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Only R.bool.iscustom is forced true; every other boolean still comes from the
                // real resources.
                resources = new FlagResources(super.getResources(), Collections.singleton(R.bool.iscustom));
            }
            return resources;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void grantStorage() {
        // Runs before each test so every flow starts with READ_EXTERNAL_STORAGE already granted to
        // the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A blank picture of the given size, encoded at quality 90; only its size matters, since
     * decoding it back is how the tests check what was stored.
     */
    private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Rows are named p0, p1 and so on, with matching file uris and an 8 by 8 bitmap. They go in
     * before the activity is built, so the tests expect it to show them from the start.
     */
    private static void storeImages(int count) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            db.insertImage(0, "surical", "", "", "p" + i, "", "file:///p" + i, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0);
        }
    }

    private static Cursor rows(ImageGalleryActivity gallery) {
        return gallery.database.queryImages();
    }

    private static int pages(ImageGalleryActivity gallery) {
        return gallery.galleryView.getViewPager().getAdapter().getCount();
    }

    /** Picks the storage in the chooser that is showing, ticks the file in the file chooser it opens, selects. */
    private static FilePickerDialog pick(int storage, File file) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, storage, storage);
        // After the item click, the latest dialog is the file chooser that the picked storage
        // opened.
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        picker.markFiles(Collections.singletonList(file.getPath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        return picker;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the button posted before the test goes on to assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void key(Activity activity, int action, int keyCode) {
        // Sends one event only, so tests can send the down and up halves of a press separately.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /**
     * A 6 by 4 PNG and then a 5 by 3 JPEG are added through storage 0 of the chooser; two rows,
     * two grid cells, two pages and the toast added must follow.
     */
    @Test
    public void addFromStorageStoresEachPickedPictureAndShowsIt() throws Exception {
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();

        for (File file : Arrays.asList(file("one.png", picture(6, 4, Bitmap.CompressFormat.PNG)),
                file("two.jpg", picture(5, 3, Bitmap.CompressFormat.JPEG)))) {
            gallery.findViewById(R.id.btn_addimage).performClick();
            FilePickerDialog picker = pick(0, file);
            // Storage 0 opens the chooser at /sdcard, even though the ticked file lies in the
            // temporary folder.
            assertEquals(new File("/sdcard"), picker.getProperties().root);
        }

        try (Cursor cursor = rows(gallery)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("two.jpg", cursor.getString(cursor.getColumnIndex("filename")));
            byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
            // The stored blob decodes back to a width of 5, the width of two.jpg, the last row.
            assertEquals(5, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
        }
        assertEquals(2, gallery.gridView.getAdapter().getCount());
        assertEquals(2, pages(gallery));
        assertEquals("added", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 6 by 4 JPEG tagged as turned 90 degrees must be stored 4 wide and 6 high, and a file
     * holding only the JPEG header must add nothing.
     */
    @Test
    public void aPictureIsStoredUprightAndAnUnreadableOneIsSkipped() throws Exception {
        File turned = file("turned.jpg", picture(6, 4, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The same file cut after its EXIF block: the turn is readable, the picture is not.
        byte[] bytes = Files.readAllBytes(turned.toPath());
        // Bytes 4 and 5 hold the big-endian length of the segment after the start marker,
        // including those two bytes. With a length of 100 the copy keeps 106 bytes: the 104 up to
        // the segment's end plus two for the end-of-image marker written next.
        byte[] headerOnly = Arrays.copyOf(bytes, 6 + ((bytes[4] & 0xff) << 8 | (bytes[5] & 0xff)));
        headerOnly[headerOnly.length - 2] = (byte) 0xff;
        headerOnly[headerOnly.length - 1] = (byte) 0xd9;
        File unreadable = file("unreadable.jpg", headerOnly);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();

        gallery.findViewById(R.id.btn_addimage).performClick();
        pick(0, turned);
        gallery.findViewById(R.id.btn_addimage).performClick();
        pick(0, unreadable);

        // Only the turned picture is listed; the unreadable one left no entry.
        assertEquals(1, gallery.images.size());
        assertEquals(4, gallery.images.get(0).bitmap.getWidth());
        assertEquals(6, gallery.images.get(0).bitmap.getHeight());
    }

    /**
     * On a television device with the custom flag, a long press on the add button, a confirmation
     * and a pick in storage 1 import the picked file's whole folder. a.png and b.JPG count, so the
     * extension test ignores case, while notes.txt and c.jpg.bak are left out.
     */
    @Test
    @Config(qualifiers = "television")
    public void theLongPressImportOfACustomBoxAddsEveryPictureOfTheFolder() throws Exception {
        File first = file("a.png", picture(4, 4, Bitmap.CompressFormat.PNG));
        file("b.JPG", picture(4, 4, Bitmap.CompressFormat.JPEG));
        file("notes.txt", new byte[]{1, 2});
        file("c.jpg.bak", picture(4, 4, Bitmap.CompressFormat.JPEG));
        CustomBuild gallery = Robolectric.buildActivity(CustomBuild.class).setup().get();
        // The television qualifier gives the box layout and the forced flag gives the custom
        // build.
        assertTrue(gallery.isBoxLayout && gallery.isCustom);

        gallery.findViewById(R.id.btn_addimage).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        pick(1, first);

        try (Cursor cursor = rows(gallery)) {
            assertEquals(2, cursor.getCount());
        }
        assertEquals(2, pages(gallery));
        // The toast gives the number of imported pictures.
        assertEquals("2 added", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The floating add button starts a chooser for result with request code 1. A gallery app is
     * registered for the pick intent so it resolves, and the content resolver serves a 7 by 2 PNG
     * for the returned uri.
     */
    @Test
    public void addFromGalleryOrCameraStartsTheChooserAndStoresTheReturnedPicture() {
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "org.example.photos";
        galleryApp.activityInfo.name = "org.example.photos.Pick";
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = picture(7, 2, Bitmap.CompressFormat.PNG);
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));

        gallery.findViewById(R.id.fab_addimage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        // The result carries only the uri, so the width of 7 checked below can only come from
        // reading that uri.
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        try (Cursor cursor = rows(gallery)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(picked.toString(), cursor.getString(cursor.getColumnIndex("uri")));
        }
        assertEquals(7, gallery.images.get(0).bitmap.getWidth());
        assertEquals(1, pages(gallery));
    }

    /**
     * The request is started from the activity itself, so the shadow can deliver two results for
     * request code 1 without the button.
     */
    @Test
    public void aCameraThumbnailWithoutUriIsStoredAndAnEmptyResultIsIgnored() {
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        Intent request = new Intent(Intent.ACTION_CHOOSER);
        gallery.startActivityForResult(request, 1);

        // A result with a data bitmap and no uri must give one row with an empty uri.
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
        gallery.startActivityForResult(request, 1);
        // A RESULT_OK result with a null intent adds no row, so the count stays at one.
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, null);

        try (Cursor cursor = rows(gallery)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("", cursor.getString(cursor.getColumnIndex("uri")));
        }
    }

    /**
     * With three stored pictures, tapping the second opens the full-screen view on page 1. The
     * arrows then step through the pages with wrap-around, and the menu key closes the view.
     */
    @Test
    public void browseOpensTheTappedPictureFullScreenAndTheArrowsWrapAround() {
        storeImages(3);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        assertEquals(3, gallery.gridView.getAdapter().getCount());

        gallery.gridView.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, gallery.galleryView.getVisibility());
        assertEquals(1, gallery.galleryView.getViewPager().getCurrentItem());

        int[] expected = {2, 0};
        for (int position : expected) {
            // Each right press sends down then up yet moves one page, from 1 to 2 and then round
            // to 0.
            key(gallery, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(gallery, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(position, gallery.galleryView.getViewPager().getCurrentItem());
        }
        // A lone left down moves from 0 back to 2, so the step is taken on the down event.
        key(gallery, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, gallery.galleryView.getViewPager().getCurrentItem());
        assertEquals(2, gallery.currentPosition);

        key(gallery, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, gallery.galleryView.getVisibility());
    }

    /**
     * On the custom build, the second of two pictures is opened. Cancelling the delete prompt
     * keeps both pages, and confirming removes that row and page and closes the full-screen view.
     * Deleting the last picture through a page-down key and its prompt leaves no pages and shows
     * the no_images toast.
     */
    @Test
    public void deleteAsksThenRemovesTheRowAndThePageAndAnEmptyGallerySaysSo() {
        storeImages(2);
        CustomBuild gallery = Robolectric.buildActivity(CustomBuild.class).setup().get();
        gallery.gridView.performItemClick(null, 1, 0);

        gallery.findViewById(R.id.deleteimage).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.delete_image_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertEquals(2, pages(gallery));
        gallery.findViewById(R.id.deleteimage).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, pages(gallery));
        assertFalse(gallery.isLargeView);
        assertEquals(View.GONE, gallery.galleryView.getVisibility());
        try (Cursor cursor = rows(gallery)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The row left is p0, the picture that was not opened.
            assertEquals("p0", cursor.getString(cursor.getColumnIndex("filename")));
        }

        gallery.gridView.performItemClick(null, 0, 0);
        // A page-down up event opens a prompt whose positive button removes the only picture.
        key(gallery, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, pages(gallery));
        assertEquals(gallery.getString(R.string.no_images), ShadowToast.getTextOfLatestToast());
    }
}
