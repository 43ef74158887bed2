/*
 * Drives CustomOptotypesEditor under Robolectric: filling a slot, dragging the sample by touch,
 * picking a font through the file dialogs and saving. A saved slot is read back as a JSON array
 * under "customo_" plus the slot number in savedsettings. On a television configuration the arrow
 * buttons move the optotype instead, and the test reads the offsets from the editor's settings.
 */
package com.belvotro.optochartsplus.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvotro.OptoCharts.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CustomOptotypesEditorTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the latest dialog's list, as a tap does. */
    private static void pick(String entry) {
        // Works on whichever dialog opened last, so picks must follow the order in which dialogs
        // appear; fails the test if the entry is not listed.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail(entry + " not listed");
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event is followed by an idle so the editor's handling runs before the next event is
        // sent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    @Test
    public void aSlotSavesItsLettersSizeBoldPositionAndPickedFont() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // The app's own font is copied to external storage as Eye.ttf so the file picker can list
        // it.
        Files.copy(Paths.get("src/main/res/font/font.ttf"), new File(storage, "Eye.ttf").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CustomOptotypesEditor editor = Robolectric.buildActivity(CustomOptotypesEditor.class).setup().get();
        idle();
        SharedPreferences prefs = editor.getSharedPreferences("savedsettings", 0);

        // On the first tab with no letters, saving is refused with a toast and slot 1 stays
        // unsaved.
        editor.findViewById(R.id.font_save).performClick();
        assertEquals("Please, write your custom letters for this font before saving", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("customo_1"));

        ((TabLayout) editor.findViewById(R.id.custom_o_tabs)).getTabAt(1).select();
        ((EditText) editor.findViewById(R.id.custom_alphabet)).setText("HOTV");
        ((CheckBox) editor.findViewById(R.id.font_bold)).setChecked(false);
        ((SeekBar) editor.findViewById(R.id.custom_optotype_size)).setProgress(200); // 450 px on a 300 px image
        View container = editor.findViewById(R.id.custom_optotype_container);
        View sample = editor.findViewById(R.id.custom_optotype_sample);
        View image = editor.findViewById(R.id.custom_optotype_temp);
        // A drag of 60 px to the right, from x 100 to x 160.
        touch(container, MotionEvent.ACTION_DOWN, 100, 100);
        touch(container, MotionEvent.ACTION_MOVE, 160, 100);
        touch(container, MotionEvent.ACTION_UP, 160, 100);
        // The offset is taken relative to the 450 px optotype size, the same unit the slot stores.
        float offsetX = (sample.getLeft() - image.getLeft()) / 450f;

        // The positive button of the dialog that opens leads to the file browser, which is walked
        // from the storage root to the font.
        editor.findViewById(R.id.font_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(storage.getName());
        pick("Eye.ttf");
        assertEquals("Eye.ttf", ((TextView) editor.findViewById(R.id.font_name)).getText().toString());
        ((CheckBox) editor.findViewById(R.id.font_bold)).setChecked(true); // bold on and off: the picked font stays
        ((CheckBox) editor.findViewById(R.id.font_bold)).setChecked(false);
        assertEquals("Eye.ttf", ((TextView) editor.findViewById(R.id.font_name)).getText().toString());
        editor.findViewById(R.id.font_save).performClick();

        // The second tab saves under customo_2; index 4 holds the letters, 5 the font name, 6 bold
        // as a string, 7 the horizontal offset and 9 the scale.
        JSONArray saved = new JSONArray(prefs.getString("customo_2", "[]"));
        assertEquals("HOTV", saved.getString(4));
        assertEquals("Eye.ttf", saved.getString(5));
        assertEquals("false", saved.getString(6));
        assertEquals(15 / 450f, offsetX, 1e-6); // grown around its centre (-45 px), then dragged 60 px right
        assertEquals(offsetX, Float.parseFloat(saved.getString(7)), 1e-6);
        // The size bar's 200 is stored as a scale of 1.5, matching 450 px on the 300 px image.
        assertEquals(1.5f, Float.parseFloat(saved.getString(9)), 1e-6);
        // The picked font is copied into internal storage under a name that carries the slot
        // number.
        assertTrue(new File(editor.getFilesDir(), "customfont_2.ttf").exists());
    }

    @Test
    @Config(qualifiers = "television")
    public void onTheBoxTheArrowButtonsMoveTheOptotypeStepByStep() {
        // With the television qualifier the editor shows the arrow buttons, checked right after
        // setup.
        CustomOptotypesEditor editor = Robolectric.buildActivity(CustomOptotypesEditor.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.co_move_buttons).getVisibility());

        for (int id : new int[] {R.id.co_moveright, R.id.co_moveright, R.id.co_moveright, R.id.co_movedown}) {
            editor.findViewById(id).performClick();
            idle();
        }

        // Three presses right give 3 × 0.05 = 0.15 and one press down gives 0.05.
        assertEquals(0.15f, editor.settings.getOffsetX(), 1e-6); // 5% of the optotype's size a press
        assertEquals(0.05f, editor.settings.getOffsetY(), 1e-6);
    }
}
