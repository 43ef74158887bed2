/*
 * Robolectric checks of the red/green colour editor. The saturation slider edits whichever colour
 * is selected, and save writes both colours as opaque ints under "overridered" and
 * "overridegreen". Undo, reset and a back press without saving each leave the stored value as it
 * was. Each test commits any preference it needs before building the activity, because the editor
 * reads them on setup.
 */
package com.belvotro.OptoCharts.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.belvotro.OptoCharts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RedGreenEditorTest {

    /**
     * Opens the same "savedsettings" file the editor uses. Robolectric gives each test a fresh
     * application, so the file starts empty unless the test writes it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedsettings", 0);
    }

    @Test
    public void theSlidersSetTheRedAndGreenThatSaveStores() {
        RedGreenEditor editor = Robolectric.buildActivity(RedGreenEditor.class).setup().get();
        SeekBar level = editor.findViewById(R.id.saturationslider);

        // Red is selected first. The expected values fit progress as a percentage of 255: 50 gives
        // 127.5, stored as 128, and 40 on green gives 102.
        level.setProgress(50);
        editor.findViewById(R.id.switchToGreen).performClick();
        assertEquals(63, level.getProgress()); // the default green #00a000
        level.setProgress(40);
        editor.findViewById(R.id.save).performClick();

        assertEquals(Color.argb(255, 128, 0, 0), prefs().getInt("overridered", 0));
        assertEquals(Color.argb(255, 0, 102, 0), prefs().getInt("overridegreen", 0));
    }

    @Test
    public void undoDefaultsAndLeavingWithoutSaving() {
        int stored = Color.argb(200, 100, 0, 0);
        prefs().edit().putInt("overridered", stored).commit();
        RedGreenEditor editor = Robolectric.buildActivity(RedGreenEditor.class).setup().get();
        SeekBar level = editor.findViewById(R.id.saturationslider);
        // The stored red of 100 reads back as 39, since 100 / 255 is 39.2 %.
        assertEquals(39, level.getProgress());

        level.setProgress(90);
        editor.findViewById(R.id.undo).performClick();
        assertEquals(39, level.getProgress());
        editor.findViewById(R.id.reset).performClick();
        assertEquals(78, level.getProgress()); // the default red #c80000
        assertEquals(100, ((SeekBar) editor.findViewById(R.id.intensityslider)).getProgress());

        // Leaving with changes shows a dialog. Its positive button confirms leaving, and the
        // listener runs only once the main looper is idled.
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        // Nothing was saved, so the value written before setup is still there.
        assertEquals(stored, prefs().getInt("overridered", 0));
    }
}
