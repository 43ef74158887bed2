/*
 * Checks that DatabaseHelper keeps images and videos, reads them back through its query cursors
 * and deletes them. Each test builds its own helper on the Robolectric application and expects the
 * tables to start empty, which the row counts depend on.
 */
package com.belvotro.optochartsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.belvotro.optochartsplus.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void storesAndDeletesImages() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);

        // A null bitmap is refused: insertImage returns false and no row is stored, so the query
        // below finds exactly one row.
        assertFalse(db.insertImage(0, "surgical", "", "", "none.png", "", "content://x/none", null, 0));
        assertTrue(db.insertImage(0, "surgical", "", "", "eye.png", "", "content://x/eye", image, 0));
        int id;
        try (Cursor c = db.queryImages()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("eye.png", c.getString(c.getColumnIndex("filename")));
            byte[] png = c.getBlob(c.getColumnIndex("data"));
            // The data column holds encoded bytes that BitmapFactory decodes back to the same
            // green, read at pixel (1, 1) inside the 4 by 4 bitmap.
            assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1));
            id = c.getInt(c.getColumnIndex("id"));
        }
        assertTrue(db.deleteImage(id));
        // The only row was just removed, so deleteAllImages returns false: it reports whether
        // anything was deleted, not whether the call ran.
        assertFalse(db.deleteAllImages());
    }

    @Test
    public void storesAndDeletesVideos() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.insertVideo(1234, "Surgical", "Cataract.MP4", "Cataract", "1234_Cataract.MP4", "phaco", "file:///x", null, 10));
        // A null original name is accepted.
        assertTrue(db.insertVideo(1235, "Kids", null, "Cartoon", "1235_c.mp4", "", "file:///y", null, 20));
        try (Cursor c = db.queryVideos()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The first row is the 1234 insert, and its original name comes back lower-cased:
            // "Cataract.MP4" is read as "cataract.mp4".
            assertEquals("cataract.mp4", c.getString(c.getColumnIndex("originalname")));
        }
        // deleteVideo takes the row id, not the 1234 given as the first argument; the first row of
        // an empty table gets id 1.
        assertTrue(db.deleteVideo(1));
        // One row is still left, so this returns true; the repeat on the now empty table returns
        // false.
        assertTrue(db.deleteAllVideos());
        assertFalse(db.deleteAllVideos());
    }
}
