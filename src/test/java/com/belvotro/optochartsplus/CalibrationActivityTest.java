/*
 * Robolectric checks of the calibration screen. A card outline of 85.6 mm by 53.98 mm (the ID-1
 * card size) is sized from the stored pixels per millimetre, and the buttons resize it. OK saves
 * the new pixel size divided by the card's millimetres. A cast screen saves under keys ending in
 * "c", and on a television a manual eight-digit code shows the calibration and can set it. Each
 * test commits its preferences before starting the activity, because the activity reads them on
 * create.
 */
package com.belvotro.optochartsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvotro.OptoCharts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedsettings", 0);
    }

    /**
     * A null intent gives the ordinary case. A test passes extras such as "iscasted" to change
     * where the result is saved.
     */
    private static CalibrationActivity start(Intent intent) {
        return Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
    }

    /**
     * The card view's layout params carry the pixel size under test.
     */
    private static ViewGroup.LayoutParams card(CalibrationActivity screen) {
        return screen.findViewById(R.id.cc).getLayoutParams();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okSavesTheResizedCardAsPixelsPerMillimetre() {
        prefs().edit().putFloat("pxsinmillix", 5f).putFloat("pxsinmilliy", 5f).commit();
        CalibrationActivity screen = start(null);
        assertEquals(428, card(screen).height); // 85.6 mm at 5 px/mm, a phone in portrait

        // One step adds 4 px to the height, 428 to 432. OK stores that as 432 / 85.6 ≈ 5.047 px/mm
        // on both axes.
        screen.findViewById(R.id.cc_increase).performClick();
        screen.findViewById(R.id.cc_ok).performClick();

        assertEquals(432 / 85.6f, prefs().getFloat("pxsinmillix", 0), 1e-4);
        assertEquals(432 / 85.6f, prefs().getFloat("pxsinmilliy", 0), 1e-4);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void castedCalibrationSavesUnderItsOwnKeys() {
        // No calibration is stored, so the card starts at the activity's fallback size. The
        // expected values are therefore computed from the card's final size, not from fixed
        // numbers.
        CalibrationActivity screen = start(new Intent().putExtra("iscasted", true));
        screen.findViewById(R.id.cc_increasewidth).performClick();
        screen.findViewById(R.id.cc_ok).performClick();

        assertEquals(card(screen).width / 53.98f, prefs().getFloat("pxsinmillixc", 0), 1e-4);
        assertEquals(card(screen).height / 85.6f, prefs().getFloat("pxsinmilliyc", 0), 1e-4);
        // The ordinary keys stay untouched by a cast calibration.
        assertFalse(prefs().contains("pxsinmillix"));
    }

    @Test
    public void holdingAButtonRepeatsItsStepUntilReleased() {
        prefs().edit().putFloat("pxsinmillix", 5f).putFloat("pxsinmilliy", 5f).commit();
        CalibrationActivity screen = start(null);
        View plus = screen.findViewById(R.id.cc_increase);

        // The long click starts the repetition. 250 ms of looper time is enough for the height to
        // reach 440 in 4 px steps.
        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        long now = SystemClock.uptimeMillis();
        // ACTION_UP stops the repetition. The further 500 ms shows that no step is still queued.
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(440, card(screen).height); // 428 -> 432 -> 436 -> 440, then no more
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        CalibrationActivity screen = start(null);
        // A single change makes the state unsaved, so a back press asks instead of finishing.
        screen.findViewById(R.id.cc_decrease).performClick();

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        // The positive button leaves without saving, so the key is still absent.
        assertFalse(prefs().contains("pxsinmillix"));
    }

    /** Opens the box's manual code (PAGE_UP), enters a code and returns the code the dialog showed. */
    private static String enterCode(CalibrationActivity screen, String code) {
        // PAGE_UP opens the manual code dialog. Its message holds the current code, and the custom
        // view's first child is the input field.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
        String shown = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
        return shown;
    }

    @Test
    @Config(qualifiers = "television")
    public void theBoxShowsTheCalibrationAsACodeAndTakesANewOne() {
        // 12.6 and 11.85 px/mm show as "12601185": each axis as four digits in hundredths.
        prefs().edit().putFloat("pxsinmillix", 12.6f).putFloat("pxsinmilliy", 11.85f).commit();
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.manual_calibration_data).getVisibility());

        // Each call returns the code shown before the new entry, so the shown value lags one entry
        // behind. Here the code stays "12601185".
        assertEquals("12601185", enterCode(controller.get(), "0050")); // out of range: ignored
        // A four-digit code sets both axes to 10.00.
        assertEquals("12601185", enterCode(controller.get(), "1000"));
        assertEquals(856, card(controller.get()).height); // shown at once: 85.6 mm at 10 px/mm
        // Eight digits set x and y separately, to 9.50 and 12.00. The height follows y: 85.6 × 12
        // = 1027.2, which gives 1027.
        assertEquals("10001000", enterCode(controller.get(), "09501200"));

        assertEquals(9.5f, prefs().getFloat("pxsinmillix", 0), 1e-4);
        assertEquals(12f, prefs().getFloat("pxsinmilliy", 0), 1e-4);
        // Entering a manual code also sets "sharedcalibrationauto".
        assertTrue(prefs().getBoolean("sharedcalibrationauto", false));
        assertEquals(1027, card(controller.get()).height);

        Locale locale = Locale.getDefault();
        // With a decimal-comma locale the shown code must still read "09501200", so the code's
        // format does not follow the default locale. The finally block restores the locale for
        // later tests.
        Locale.setDefault(Locale.GERMANY); // a decimal comma: the code keeps its digits
        try {
            assertEquals("09501200", enterCode(controller.get(), "0050"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
