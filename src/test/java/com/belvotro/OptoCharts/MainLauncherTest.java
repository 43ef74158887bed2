/*
 * Drives the reset panel of MainLauncher under Robolectric. The database holds one image and one
 * video, and the settings hold a calibration, a code version and a default chart. Typing the code
 * the panel shows and confirming clears the images and the default chart but keeps the video and
 * the calibration. A different code changes nothing and shows a mismatch toast.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvotro.optochartsplus.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainLauncherTest {

    /**
     * Both reset boxes are ticked, so a confirmed reset covers images and settings alike, and
     * callers only have to type a code and press confirm.
     */
    private MainLauncher startWithData() {
        MainLauncher screen = Robolectric.buildActivity(MainLauncher.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(screen);
        db.insertImage(0, "surgical", "", "", "a.png", "", "content://a", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 0);
        db.insertVideo(1, "Surgical", "v.mp4", "v", "1_v.mp4", "", "file:///v", null, 0);
        // commit writes synchronously, so these values are stored before any click reads them.
        screen.settingsPrefs.edit().putFloat("pxsinmillix", 6.5f).putInt("codeversion", 3).putInt("defaultchart", 14).commit();
        ((CheckBox) screen.findViewById(R.id.reset_check_images)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.reset_check_settings)).setChecked(true);
        return screen;
    }

    /**
     * try-with-resources closes the cursor after counting, so assertions can pass query results
     * straight in without leaking cursors.
     */
    private static int count(Cursor c) {
        try (Cursor cursor = c) {
            return cursor.getCount();
        }
    }

    @Test
    public void theShownCodeResetsWhatIsTickedAndKeepsTheCalibration() {
        MainLauncher screen = startWithData();
        // The expected code is read back from the panel rather than fixed, so the typed text
        // always matches whatever the screen generated.
        String code = ((TextView) screen.findViewById(R.id.reset_txt_code)).getText().toString();
        ((EditText) screen.findViewById(R.id.reset_txt_entercode)).setText(code);

        screen.findViewById(R.id.reset_confirm).performClick();

        DatabaseHelper db = new DatabaseHelper(screen);
        assertEquals(0, count(db.queryImages()));
        assertEquals(1, count(db.queryVideos()));
        SharedPreferences prefs = screen.settingsPrefs;
        assertEquals(6.5f, prefs.getFloat("pxsinmillix", 0), 0);
        assertEquals(3, prefs.getInt("codeboxversion", 0));
        assertFalse(prefs.contains("defaultchart"));
        assertEquals("Settings reset sucessfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongCodeChangesNothing() {
        MainLauncher screen = startWithData();
        ((EditText) screen.findViewById(R.id.reset_txt_entercode)).setText("");

        screen.findViewById(R.id.reset_confirm).performClick();

        // The toast is checked first; the image row and the default chart of 14 must then still be
        // there, showing the mismatch touched neither database nor settings.
        assertEquals("Codes don't match", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(new DatabaseHelper(screen).queryImages()));
        assertEquals(14, screen.settingsPrefs.getInt("defaultchart", 0));
    }
}
