/*
 * Drives the margin-adjust screen under Robolectric and checks that its buttons move the frame's
 * margins, and that both the OK button and the back-button dialog write those margins to the
 * shared "savedsettings" preferences. Each test builds a new activity through its full lifecycle,
 * clicks views by id, advances the main looper wherever the screen depends on posted work, and
 * then reads the stored values back through prefs.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdjustActivityTest {

    /**
     * Opens the preferences file the activity writes, in private mode (0). A test can seed values
     * before the activity starts and read them after it finishes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedsettings", 0);
    }

    @Test
    public void buttonsMoveTheMarginsAndOkSavesThem() {
        // Both margins start at 50 so each step can be checked: one increase is expected to give a
        // left margin of 60, and one width step a top margin of 40.
        prefs().edit().putInt("hormargin", 50).putInt("vermargin", 50).commit();
        ScreenAdjustActivity screen = Robolectric.buildActivity(ScreenAdjustActivity.class).setup().get();

        screen.findViewById(R.id.cc_increase).performClick(); // density 1: steps of 10 px
        screen.findViewById(R.id.cc_increasewidth).performClick();
        // The frame's layout params are read, so the assertions check what is laid out and not
        // only the activity's fields.
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) screen.findViewById(R.id.cc).getLayoutParams();
        assertEquals(60, frame.leftMargin);
        assertEquals(40, frame.topMargin);
        screen.findViewById(R.id.cc_ok).performClick();

        // OK must store the margins shown on screen and also finish the activity.
        assertEquals(60, prefs().getInt("hormargin", 0));
        assertEquals(40, prefs().getInt("vermargin", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void holdingRepeatsUntilReleasedAndBackOffersToSave() {
        ScreenAdjustActivity screen = Robolectric.buildActivity(ScreenAdjustActivity.class).setup().get();
        View minus = screen.findViewById(R.id.cc_decrease);

        // The long click starts the repeat. 250 ms of looper time lets the posted repeats run, the
        // ACTION_UP touch stops them, and the further 500 ms idle shows that no step fires after
        // release.
        minus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        long now = SystemClock.uptimeMillis();
        minus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Nothing is seeded here, so the expected 30 pins both the repeat timing and the step
        // size.
        assertEquals(30, screen.verMargin);

        // Back does not finish at once; it shows a dialog whose neutral button saves. The looper
        // is idled so the click's work is done before the key is read.
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30, prefs().getInt("vermargin", 0));
        assertTrue(screen.isFinishing());
    }
}
