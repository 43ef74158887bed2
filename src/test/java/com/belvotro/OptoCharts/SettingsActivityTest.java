/*
 * Exercises the settings screen under Robolectric. Each test starts the activity, optionally on a
 * page chosen by the "window" extra, then drives spinners, text fields, switches, dialogs and
 * keys. It checks what was written to the "savedsettings" preferences, which views are shown or
 * hidden, the latest toast, and the activities or services that were started. The static helpers
 * share one pattern: act on a view, then idle the main looper so posted callbacks run before
 * anything is asserted. Tests marked with the "television" qualifier get the box layout, and
 * CustomBuild supplies resources that report the custom-build flag.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvotro.OptoCharts.help.DreamListenerService;
import com.belvotro.OptoCharts.help.RedGreenEditor;
import com.belvotro.optochartsplus.CalibrationActivity;
import com.belvotro.optochartsplus.UpdatesActivity;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Native graphics mode gives real pixel data, which the screensaver tests need to compress PNGs
 * and decode the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    /** A custom build (R.bool.iscustom true). */
    public static class CustomBuild extends SettingsActivity {
        /**
         * Built on first use and then reused, so every getResources call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // R.bool.iscustom is passed as the only flag, so the custom-build branches are
                // taken while all other resources come from the real set.
                resources = new FlagResources(super.getResources(), Collections.singleton(R.bool.iscustom));
            }
            return resources;
        }
    }

    /**
     * JUnit creates this folder before each test and deletes it afterwards; the box screensaver
     * test writes its picture there.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The storage permission is granted before every test, so on the box page the file picker runs
     * without asking for it.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs create, start and resume, idles, then sends an unknown-key release. A window of 0 or
     * less adds no extra and opens the default page; start(2) opens gestures and start(3) opens
     * calibration.
     */
    private static SettingsActivity start(int window) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (window > 0) intent.putExtra("window", window);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The idle comes before the key press, so spinner callbacks left over from setup run while
        // saving is still off and cannot overwrite seeded values.
        idle();
        // The user's first key press: from here on the spinners save what is picked.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
        return settings;
    }

    /**
     * Same file and mode as the activity's own preferences.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedsettings", 0);
    }

    /**
     * Runs every task already queued on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An AdapterView reports a selection change only during layout. The spinner is therefore
     * measured and given a 400 by 60 box before idling; without that, onItemSelected would not run
     * and nothing would be saved.
     */
    private static void select(Activity activity, int spinner, int position) {
        Spinner view = activity.findViewById(spinner);
        view.setSelection(position);
        view.measure(0, 0);
        view.layout(0, 0, 400, 60);
        idle();
    }

    /**
     * setText fires the field's text watchers synchronously, so a value is saved or refused, and
     * its toast shown, within this call.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * The change listener fires only when the state really changes, so setting a box to the state
     * it already has triggers nothing.
     */
    private static void check(Activity activity, int button, boolean checked) {
        ((CompoundButton) activity.findViewById(button)).setChecked(checked);
    }

    /**
     * Throws ClassCastException if the latest dialog is not the AppCompat AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The screen shows both framework and AppCompat alert dialogs, and the two types share no
     * button API, so the type is tested first. The idle then lets the posted dismissal and any
     * follow-up dialog appear.
     */
    private static void press(int button) {
        if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        } else dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Each call consumes one recorded intent and returns null when none is left; the tests use
     * that null to prove nothing was started.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends down then up for each code, in the given order, because the sequence detection sees
     * whole presses.
     */
    private static void keys(Activity activity, int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void theInterfaceControlsSaveWhatTheChartReads() {
        // Started on page 0, which already lets the spinners save.
        SettingsActivity settings = start(0);

        select(settings, R.id.settings_defaultchart, 3);
        select(settings, R.id.settings_defaultchart_contrast, 2);
        select(settings, R.id.settings_viewmode, 1);
        select(settings, R.id.settings_regional_charts, 2);
        select(settings, R.id.settings_defaultrow, 9);
        select(settings, R.id.settings_defaultrow_contrast, 3);
        check(settings, R.id.radio_filling, true);
        check(settings, R.id.radio_spacing_triple, true);
        check(settings, R.id.radio_img_enhanced, true);
        check(settings, R.id.checkunit_metric, false);
        check(settings, R.id.alwaysfill_chk, false);
        type(settings, R.id.settings_maxrows, "5");
        type(settings, R.id.settings_maxcolumns, "7");
        type(settings, R.id.settings_screensaver_time, "4");
        type(settings, R.id.settings_device_sleep, "20");
        check(settings, R.id.mirrorswitch, true);
        check(settings, R.id.preventsleepswitch, true);
        check(settings, R.id.override_redgreen_switch, true);
        check(settings, R.id.override_redgreen_ready, true);
        check(settings, R.id.showtoasts_switch, false);
        check(settings, R.id.autostartswitch, true);

        SharedPreferences prefs = prefs();
        // Several stored values are codes rather than positions: chart position 3 is expected as
        // 14 and view mode 1 as 32. The row and region spinners store their positions unchanged.
        assertEquals(14, prefs.getInt("defaultchart", 0));
        assertEquals(12, prefs.getInt("defaultchartcontrast", 0));
        assertEquals(32, prefs.getInt("defaultviewmode", 0));
        assertEquals(2, prefs.getInt("defaultregional", 0));
        assertEquals(9, prefs.getInt("defaultrow", 0));
        assertEquals(3, prefs.getInt("defaultrowcontrast", 0));
        assertEquals(42, prefs.getInt("defaultfillmode", 0));
        assertEquals(3.0f, prefs.getFloat("defaultspacing", 0), 0);
        assertEquals(3, prefs.getInt("imageprocessor", 0));
        // One comma-separated entry per unit; the exact string is pinned after the metric box is
        // cleared.
        assertEquals("0,51,0,53,54,55,56,0", prefs.getString("extraunits", ""));
        assertFalse(prefs.getBoolean("alwaysfull", true));
        assertEquals(5, prefs.getInt("maxrows", 0));
        assertEquals(7, prefs.getInt("maxcolumns", 0));
        assertEquals(4, prefs.getInt("sleeptime", 0));
        assertEquals(20, prefs.getInt("devicesleeptime", 0));
        assertTrue(prefs.getBoolean("mirrored", false) && prefs.getBoolean("preventsleep", false));
        assertTrue(prefs.getBoolean("overrideredgreen", false) && prefs.getBoolean("overrideredgreenready", false));
        assertFalse(prefs.getBoolean("showtoasts", true));
        assertTrue(prefs.getBoolean("autostart_enabled", false) && prefs.getBoolean("autostart_onwakeup", false));
        // Enabling autostart also starts DreamListenerService, which the shadow records as the
        // next started service.
        assertEquals(DreamListenerService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theShortcutPickerStoresTheChosenAppOrNone() {
        // A launcher activity is registered with the shadow package manager, so the picker dialog
        // has one app to list.
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.example.notes";
        app.activityInfo.name = "org.example.notes.Main";
        app.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        SettingsActivity settings = start(0);
        Button shortcut = settings.findViewById(R.id.add_shortcut);
        // With nothing stored, the button shows the "none" label.
        assertEquals(settings.getString(R.string.none), shortcut.getText().toString());

        shortcut.performClick();
        // Position 1 is the registered app; position 0 is the "none" entry used below to clear the
        // choice.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("org.example.notes", prefs().getString("shortcut_package", ""));
        assertEquals("Notes", shortcut.getText().toString());
        shortcut.performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        // Choosing none removes both keys instead of storing empty values.
        assertFalse(prefs().contains("shortcut_package") || prefs().contains("shortcut_name"));
    }

    @Test
    public void theAdvancedSwitchShowsAndHidesTheAdvancedRows() {
        SettingsActivity settings = start(0);
        // The whole row holding the view-mode spinner is hidden, so its parent's visibility is the
        // one checked.
        View viewMode = (View) settings.findViewById(R.id.settings_viewmode).getParent();
        assertEquals(View.GONE, viewMode.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.preventsleep).getVisibility());

        check(settings, R.id.advancedswitch, true);
        assertEquals(View.VISIBLE, viewMode.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.preventsleep).getVisibility());
        // On a phone the autostart and binocular rows stay hidden even with advanced mode on.
        assertEquals(View.GONE, settings.findViewById(R.id.autostart).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.override_binocular).getVisibility());

        check(settings, R.id.advancedswitch, false);
        assertEquals(View.GONE, viewMode.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.preventsleep).getVisibility());
    }

    @Test
    public void aCodeWithAnExclamationMarkLocksTheAdvancedRowsButTheUnitsAndRedGreen() {
        // The code lives in the separate "purchasestatus" file; its '!' is the condition this test
        // covers.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchasestatus", 0).edit().putString("procode", "x!1").commit();
        // A stored contrast chart of 16 must come back as spinner position 4. Loading maps stored
        // codes back to positions even when the row is locked.
        prefs().edit().putInt("defaultchartcontrast", 16).commit();
        SettingsActivity settings = start(0);

        assertFalse(((View) settings.findViewById(R.id.settings_viewmode).getParent()).isEnabled());
        assertTrue(settings.findViewById(R.id.checkunit_metric).isEnabled());
        assertTrue(settings.findViewById(R.id.override_redgreen).isEnabled());
        assertEquals(4, ((Spinner) settings.findViewById(R.id.settings_defaultchart_contrast)).getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "television")
    public void aBoxShowsItsOwnRowsAndTheBinocularDistanceFollowsItsSwitch() {
        SettingsActivity settings = start(0);
        // The television qualifier makes the activity report itself as a box.
        assertTrue(settings.isBox);
        check(settings, R.id.radio_size_extralarge, true);
        type(settings, R.id.settings_step_count, "6");
        check(settings, R.id.whitesliderswitch, true);
        check(settings, R.id.advancedswitch, true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.override_binocular).getVisibility());
        // On a box the binocular row appears under advanced mode while prevent-sleep stays hidden,
        // the reverse of a phone.
        assertEquals(View.GONE, settings.findViewById(R.id.preventsleep).getVisibility());
        check(settings, R.id.override_binocular_switch, true);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.binoculardistance).getVisibility());
        SharedPreferences prefs = prefs();
        // The extra-large size radio is expected to store 2.
        assertEquals(2, prefs.getInt("unitsize", 0));
        assertEquals(6, prefs.getInt("pageflipcount", 0));
        // Checking the white-slider switch stores false, so the switch and its stored flag are
        // inverted.
        assertFalse(prefs.getBoolean("whiteslider", true));
        assertTrue(prefs.getBoolean("overridebinocular", false));
    }

    @Test
    public void valuesOutOfRangeAreRefusedAndTheKeyKept() {
        // Seeded values let each refusal below be shown to leave its key untouched.
        prefs().edit().putInt("maxrows", 4).putInt("sleeptime", 5).putInt("devicesleeptime", 8).commit();
        SettingsActivity settings = start(0);

        // 11 rows is outside the accepted range, so the not-accepted toast appears and 4 stays
        // stored.
        type(settings, R.id.settings_maxrows, "11");
        assertEquals(settings.getString(R.string.not_accepted_value), ShadowToast.getTextOfLatestToast());
        // Clearing the field must not store anything either; the later check still reads 4.
        type(settings, R.id.settings_maxrows, "");
        type(settings, R.id.settings_sleep, "9");
        assertEquals(settings.getString(R.string.sleep_not_accepted), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.settings_device_sleep, "4");
        assertEquals(settings.getString(R.string.awake_not_accepted), ShadowToast.getTextOfLatestToast());
        // Only the final entry is checked: four letters are stored upper-cased as "ABCD".
        type(settings, R.id.settings_custom_alphabet, "abc");
        type(settings, R.id.settings_custom_alphabet, "abcd");

        SharedPreferences prefs = prefs();
        assertEquals(4, prefs.getInt("maxrows", 0));
        assertEquals(5, prefs.getInt("sleeptime", 0));
        assertEquals(8, prefs.getInt("devicesleeptime", 0));
        assertEquals("ABCD", prefs.getString("regionalalphabet", ""));
    }

    @Test
    public void aUnitMovesTheStepAndRebuildsTheRowsWithTheSavedRowCapped() {
        // A saved row of 12 is seeded so the rebuilt metric row list has to place it at position
        // 7.
        prefs().edit().putInt("defaultrow", 12).putInt("defaultrowcontrasts", 9).commit();
        SettingsActivity settings = start(0);
        assertEquals(0, ((Spinner) settings.findViewById(R.id.settings_unit)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.settings_viewmode)).getSelectedItemPosition());

        // Unit position 1 stores code 52, while the step spinner stores its position as it is.
        select(settings, R.id.settings_unit, 1);
        select(settings, R.id.settings_step, 2);

        SharedPreferences prefs = prefs();
        assertEquals(52, prefs.getInt("defaultunit", 0));
        assertEquals(2, prefs.getInt("defaultstep", 0));
        Spinner rows = settings.findViewById(R.id.settings_defaultrow);
        // After the unit change the row list is rebuilt with one item per short metric label.
        assertEquals(ChartData.shortMetricLabels.length, rows.getCount());
        assertEquals(7, rows.getSelectedItemPosition());
        Spinner contrast = settings.findViewById(R.id.settings_defaultrow_contrast);
        // The contrast list gains a leading current-row entry, and the seeded 9 is expected at
        // position 8.
        assertEquals(settings.getString(R.string.current_row), contrast.getItemAtPosition(0));
        assertEquals(8, contrast.getSelectedItemPosition());
        select(settings, R.id.settings_defaultrow_contrast, 5);
        // A later pick on the contrast list stores its position directly.
        assertEquals(5, prefs.getInt("defaultrowcontrasts", 0));
    }

    @Test
    public void aUnitPickedOnTheExtendedSeriesShowsThatSeriesRows() {
        // Step 3 and unit 52 are seeded before the activity reads them, so picking feet happens on
        // that step.
        prefs().edit().putInt("defaultstep", 3).putInt("defaultunit", 52).commit();
        SettingsActivity settings = start(0);
        select(settings, R.id.settings_unit, 0); // feet: the step stays 3
        Spinner rows = settings.findViewById(R.id.settings_defaultrow);
        // The row list must be exactly as long as the extended imperial series.
        assertEquals(ChartData.extendedImperialLabels.length, rows.getCount());
        assertEquals("20/120", rows.getItemAtPosition(2)); // decimal 0.17, the size the chart gives that row
    }

    @Test
    public void aCountryPresetSetsTheChartUnitsSpacingAndRegion() {
        SettingsActivity settings = start(0);
        // One country pick writes a group of keys: country, chart, both unit keys, spacing, region
        // and the unit list.
        select(settings, R.id.settings_defaultcountry, 3);

        SharedPreferences prefs = prefs();
        assertEquals(3, prefs.getInt("defaultcountry", 0));
        assertEquals(11, prefs.getInt("defaultchart", 0));
        assertEquals(52, prefs.getInt("distanceu", 0));
        assertEquals(52, prefs.getInt("defaultunit", 0));
        assertEquals(2.0f, prefs.getFloat("defaultspacing", 0), 0);
        assertEquals(2, prefs.getInt("defaultregional", 0));
        assertEquals("0,0,52,53,54,55,56,0", prefs.getString("extraunits", ""));
        // The preset sets the distance unit but writes no feet distance.
        assertFalse(prefs.contains("distancef"));
    }

    @Test
    public void window2And3OpenTheGesturesAndCalibrationPagesAndATurnKeepsThePage() {
        SettingsActivity gestures = start(2);
        assertEquals(View.VISIBLE, gestures.findViewById(R.id.box_touchgestures).getVisibility());
        assertEquals(View.GONE, gestures.findViewById(R.id.box_userinterface).getVisibility());
        // On a phone the gesture list holds 18 rows and the reset button is hidden.
        assertEquals(18, ((ListView) gestures.findViewById(R.id.list_touchgestures)).getAdapter().getCount());
        assertEquals(View.GONE, gestures.findViewById(R.id.resetbuttons).getVisibility());

        // A controller is kept so recreate can rebuild the activity as after a configuration
        // change; the calibration page must still be the one shown afterwards.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("window", 3)).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.box_calibration).getVisibility());
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.box_calibration).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.box_touchgestures).getVisibility());
    }

    /**
     * Parses the stored comma-separated key codes. A missing key splits into one empty part, and
     * Integer.parseInt then throws NumberFormatException, so call this only after a save.
     */
    private static int[] savedButtons() {
        String[] parts = prefs().getString("remotebuttons", "").split(",");
        int[] codes = new int[parts.length];
        for (int i = 0; i < parts.length; i++) codes[i] = Integer.parseInt(parts[i]);
        return codes;
    }

    /**
     * Adapter items are maps keyed "listview_discription"; String.valueOf turns a missing label
     * into "null".
     */
    private static String buttonText(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.list_remotebuttons);
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(row)).get("listview_discription"));
    }

    @Test
    @Config(qualifiers = "television")
    public void aBoxRemoteButtonIsEditedByAKeyPressOrDeletedAndTheDefaultsStay() {
        // Copied first so the test can prove editing never writes into the shared static default
        // array.
        int[] defaults = ChartData.keyCodeMapOne.clone();
        SettingsActivity settings = start(2);
        ListView list = settings.findViewById(R.id.list_remotebuttons);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.box_touchgestures).getVisibility());
        // 46 rows, one per remote-button slot, matching the saved array length checked below.
        assertEquals(46, list.getAdapter().getCount());
        assertEquals(View.GONE, settings.findViewById(R.id.list_touchgestures).getVisibility());

        // Row 0 opens the edit dialog, and its negative button leads to a dialog that waits for a
        // key press.
        list.performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Menu is not taken as the new key: the dialog must still be showing afterwards.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(dialog().isShowing());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        // Row 1 is deleted through two positive confirmations. Slots 1 and 10 are expected to read
        // 0, while slot 2 keeps its default.
        list.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);

        int[] saved = savedButtons();
        assertEquals(46, saved.length);
        assertEquals(KeyEvent.KEYCODE_9, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(0, saved[10]);
        assertEquals(defaults[2], saved[2]);
        // The new key is shown by name, "Num 9", in the list.
        assertEquals("Num 9", buttonText(settings, 0));
        assertArrayEquals(defaults, ChartData.keyCodeMapOne);

        list.performItemClick(null, 5, 5);
        press(DialogInterface.BUTTON_NEGATIVE);
        // A code of 300, which has no name, is labelled by its number.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 300));
        assertEquals("Coded key: 300", buttonText(settings, 5));
    }

    @Test
    @Config(qualifiers = "television")
    public void resetRestoresTheDefaultsOrAPresetAndALongPressClearsTheOknAndExtraSizes() {
        // Seeds a button mode, the OKN values, two extra-size keys and a default row, so the long
        // press later can be shown to clear only some of them.
        prefs().edit().putString("remotebuttonsmode", "TVBox").putInt("oknspeed", 3).putInt("oknsize", 2)
                .putFloat("sizeextrachart_21", 1.5f).putFloat("sizeextrachart_30", 1.5f).putInt("defaultrow", 4).commit();
        SettingsActivity settings = start(2);
        ((ListView) settings.findViewById(R.id.list_remotebuttons)).performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);

        settings.findViewById(R.id.resetbuttons).performClick();
        // Positive restores the first default map by removing both stored keys rather than writing
        // them, and updates remoteButtonCodes in memory.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("remotebuttons") || prefs().contains("remotebuttonsmode"));
        assertArrayEquals(ChartData.keyCodeMapOne, settings.remoteButtonCodes);
        assertEquals(settings.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());

        // Neutral opens a preset list: presets 0 and 1 both store the TVBox mode and preset 2
        // stores AndroidTV, each writing its whole map.
        String[] modes = {"TVBox", "TVBox", "AndroidTV"};
        int[][] presets = {ChartData.keyCodeMapTwo, ChartData.keyCodeMapThree, ChartData.keyCodeMapFour};
        for (int preset = 0; preset < 3; preset++) {
            settings.findViewById(R.id.resetbuttons).performClick();
            press(DialogInterface.BUTTON_NEUTRAL);
            dialog().getListView().performItemClick(null, preset, preset);
            idle();
            assertArrayEquals(presets[preset], savedButtons());
            assertEquals(modes[preset], prefs().getString("remotebuttonsmode", ""));
        }

        // The long press clears the OKN speed and size and the extra-size keys, but keeps
        // unrelated keys such as defaultrow.
        settings.findViewById(R.id.resetbuttons).performLongClick();
        SharedPreferences prefs = prefs();
        assertFalse(prefs.contains("oknspeed") || prefs.contains("oknsize"));
        assertFalse(prefs.contains("sizeextrachart_21") || prefs.contains("sizeextrachart_30"));
        assertEquals(4, prefs.getInt("defaultrow", 0));
    }

    @Test
    public void theCalibrationPageOpensCalibrationDirectAndCastedAndSetsCastingAndLandscape() {
        SettingsActivity settings = start(3);
        settings.findViewById(R.id.calibrated_direct).performClick();
        Intent direct = started(settings);
        assertEquals(CalibrationActivity.class.getName(), direct.getComponent().getClassName());
        // Direct calibration carries no iscasted extra at all, not even false.
        assertFalse(direct.hasExtra("iscasted"));
        assertEquals(View.GONE, settings.findViewById(R.id.calibrated_casted_p).getVisibility());

        // Casting on reveals the casted rows and the casting distance, and both casted rows start
        // calibration with iscasted true.
        check(settings, R.id.castingswitch, true);
        check(settings, R.id.forcelandscapeswitch, true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.forcelandscape).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.castingdistance).getVisibility());
        for (int row : new int[]{R.id.calibrated_casted_p, R.id.calibrated_casted_l}) {
            settings.findViewById(row).performClick();
            Intent casted = started(settings);
            assertEquals(CalibrationActivity.class.getName(), casted.getComponent().getClassName());
            assertTrue(casted.getBooleanExtra("iscasted", false));
        }
        assertTrue(prefs().getBoolean("casted", false) && prefs().getBoolean("forcelandscape", false));

        // Casting off hides the casted rows again and stores false.
        check(settings, R.id.castingswitch, false);
        assertEquals(View.GONE, settings.findViewById(R.id.calibrated_casted_l).getVisibility());
        assertFalse(prefs().getBoolean("casted", true));
    }

    @Test
    public void resetCalibrationRemovesEveryCalibration() {
        // Seeds both primary and casted pixel densities, the screen size and the shared-auto flag;
        // one confirmation must remove every one of them.
        prefs().edit().putFloat("pxsinmillix", 5f).putFloat("pxsinmilliy", 5f).putFloat("pxsinmillixc", 4f)
                .putFloat("pxsinmilliycl", 3f).putFloat("screensize", 10f).putBoolean("sharedcalibrationauto", true).commit();
        SettingsActivity settings = start(3);

        settings.findViewById(R.id.calibrate_reset).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        for (String key : new String[]{"pxsinmillix", "pxsinmilliy", "pxsinmillixc", "pxsinmilliycl", "screensize", "sharedcalibrationauto"}) {
            assertFalse(key, prefs().contains(key));
        }
    }

    @Test
    public void aScreenSizeOf3To55InchesSetsPixelsPerMillimetreAndAskBeforeReplacing() {
        SettingsActivity settings = start(3);
        android.graphics.Point size = new android.graphics.Point();
        settings.getWindowManager().getDefaultDisplay().getSize(size);
        // For the 10-inch entry below: the pixel diagonal is rounded, then divided by 10 × 25.4 =
        // 254 mm. A 480 by 800 display, for example, has a diagonal of about 933 px, which gives
        // about 3.67 px per mm.
        float expected = Math.round(Math.hypot(size.x, size.y)) / (10 * 25.4f);

        // Below 3 inches, above 55 and non-numeric input are all refused with the same toast and
        // store nothing.
        for (String refused : new String[]{"2.9", "56", "x"}) {
            type(settings, R.id.screensize, refused);
            settings.findViewById(R.id.btn_setscreensize).performClick();
            assertEquals(settings.getString(R.string.not_accepted_value), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs().contains("pxsinmillix"));

        type(settings, R.id.screensize, "10");
        settings.findViewById(R.id.btn_setscreensize).performClick();
        SharedPreferences prefs = prefs();
        assertEquals(10f, prefs.getFloat("screensize", 0), 0);
        assertEquals(expected, prefs.getFloat("pxsinmillix", 0), 1e-4);
        assertEquals(expected, prefs.getFloat("pxsinmilliy", 0), 1e-4);
        // A size entered by hand sets the shared-auto flag to false.
        assertFalse(prefs.getBoolean("sharedcalibrationauto", true));

        // With a size already stored, the screen asks first. Negative keeps 10; a second attempt
        // confirmed with positive stores 20, and the density halves because it is inversely
        // proportional to the inches.
        type(settings, R.id.screensize, "20");
        settings.findViewById(R.id.btn_setscreensize).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(10f, prefs.getFloat("screensize", 0), 0);
        settings.findViewById(R.id.btn_setscreensize).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(20f, prefs.getFloat("screensize", 0), 0);
        assertEquals(expected / 2, prefs.getFloat("pxsinmillix", 0), 1e-4);
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-xxxhdpi")
    public void aScreenSizeGivingMoreThan30PixelsPerMillimetreIsAMeasuringError() {
        // 1920 by 1080 dp at xxxhdpi is 7680 by 4320 px, a diagonal of about 8812 px. Over 3
        // inches (76.2 mm) that is roughly 116 px per mm, so the error toast appears and nothing
        // is saved.
        SettingsActivity settings = start(3);
        type(settings, R.id.screensize, "3");
        settings.findViewById(R.id.btn_setscreensize).performClick();
        assertEquals(settings.getString(R.string.error_measuring), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("pxsinmillix"));
    }

    @Test
    public void distancesAreSavedInFeetAndCentimetresAndTheUnitSwitchRewritesTheFields() {
        SettingsActivity settings = start(3);
        type(settings, R.id.testdistance, "15");
        type(settings, R.id.castingtestdistance, "10");
        type(settings, R.id.binoculartestdistance, "3");
        // The centimetre view later shows 457, which is 15 feet, so this 41 did not replace the
        // stored 15.
        type(settings, R.id.testdistance, "41");

        check(settings, R.id.distance_unit_cm, true);
        // Switching to centimetres rewrites the fields from the stored feet: 15 × 30.48 = 457.2
        // shows as 457, and 10 × 30.48 = 304.8 as 305.
        assertEquals("457", ((TextView) settings.findViewById(R.id.testdistance)).getText().toString());
        assertEquals("305", ((TextView) settings.findViewById(R.id.castingtestdistance)).getText().toString());
        assertEquals(settings.getString(R.string.centimeteres).toLowerCase(), ((TextView) settings.findViewById(R.id.unittext)).getText().toString());
        // A centimetre entry also updates the feet key: 300 / 30.48 ≈ 9.84 is stored as 10. The
        // binocular 3 feet is 91.44 cm, stored as 91.
        type(settings, R.id.testdistance, "300");

        SharedPreferences prefs = prefs();
        // Centimetres store unit code 52 and feet 51, and switching back rewrites the field in
        // feet from the stored 10.
        assertEquals(52, prefs.getInt("distanceu", 0));
        assertEquals(10, prefs.getInt("distancef", 0));
        assertEquals(300, prefs.getInt("distancecm", 0));
        assertEquals(10, prefs.getInt("castdistancef", 0));
        assertEquals(305, prefs.getInt("castdistancecm", 0));
        assertEquals(3, prefs.getInt("binocdistancef", 0));
        assertEquals(91, prefs.getInt("binocdistancecm", 0));

        check(settings, R.id.distance_unit_feet, true);
        assertEquals(51, prefs.getInt("distanceu", 0));
        assertEquals("10", ((TextView) settings.findViewById(R.id.testdistance)).getText().toString());
    }

    /**
     * A blank bitmap of the given size, encoded as PNG, so saved pictures can be told apart by
     * width.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File screensaver() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "customscreensaver.png");
    }

    /**
     * Decodes the saved screensaver; readAllBytes throws if the file does not exist.
     */
    private static Bitmap picture() throws Exception {
        byte[] bytes = Files.readAllBytes(screensaver().toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void aPhonePicksTheScreensaverFromTheGalleryAndResetDeletesIt() throws Exception {
        SettingsActivity settings = start(0);
        // A gallery activity is registered so the pick intent has an app to resolve to.
        android.content.pm.ResolveInfo galleryApp = new android.content.pm.ResolveInfo();
        galleryApp.activityInfo = new android.content.pm.ActivityInfo();
        galleryApp.activityInfo.packageName = "org.example.photos";
        galleryApp.activityInfo.name = "org.example.photos.Pick";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        Uri picked = Uri.parse("content://media/external/images/media/3");
        byte[] picture = png(6, 3);
        // The content resolver serves the 6 by 3 PNG for the picked uri, so a saved width of 6
        // proves this picture was stored.
        shadowOf(settings.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(picture));

        settings.findViewById(R.id.selectscreensaver).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The screen starts a chooser with request code 7; returning the uri through receiveResult
        // runs its result handling.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(7, chooser.requestCode);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(6, picture().getWidth());

        settings.findViewById(R.id.resetscreensaver).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screensaver().exists());
        assertEquals(settings.getString(R.string.default_screensaver), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraThumbnailIsSavedAndAResultWithoutDataChangesNothing() throws Exception {
        SettingsActivity settings = start(0);
        Intent request = new Intent(Intent.ACTION_CHOOSER);
        // Starting the request here lets results be delivered to code 7 without going through the
        // buttons.
        settings.startActivityForResult(request, 7);
        // A result with a "data" bitmap extra and no uri is saved directly, giving the
        // 4-pixel-wide file.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(4, picture().getWidth());

        settings.startActivityForResult(request, 7);
        // A null result shows the failure toast and leaves the file from before in place.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.unable_change_screensaver), ShadowToast.getTextOfLatestToast());
        assertTrue(screensaver().exists());
    }

    @Test
    @Config(qualifiers = "television")
    public void aBoxPicksTheScreensaverFileFromStorage() throws Exception {
        File file = new File(temp.getRoot(), "saver.png");
        Files.write(file.toPath(), png(5, 2));
        SettingsActivity settings = start(0);

        settings.findViewById(R.id.selectscreensaver).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // On a box the source dialog's second entry opens a file picker rooted at /mnt.
        dialog().getListView().performItemClick(null, 1, 1);
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(new File("/mnt"), picker.getProperties().root);
        // The file is marked in the picker and its select button pressed, which hands the path to
        // the screen.
        picker.markFiles(Collections.singletonList(file.getPath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();

        assertEquals(5, picture().getWidth());
        assertEquals(settings.getString(R.string.edited), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveVolumeUpsThenDownShowTheCalibrationPanelAndFiveDownsThenUpOpenTheResetScreen() {
        SettingsActivity settings = start(3);
        assertEquals(View.GONE, settings.findViewById(R.id.calibrationpanel).getVisibility());
        // Five volume-ups followed by a down open a confirmation; accepting it reveals the
        // calibration panel and starts no activity.
        keys(settings, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.calibrationpanel).getVisibility());
        assertNull(started(settings));

        // A new activity gives a clean key history for the reverse sequence, which opens
        // MainLauncher directly.
        settings = start(0);
        keys(settings, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(MainLauncher.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void theButtonsOpenMailHomeUpdatesPurchasesAndTheEditors() {
        SettingsActivity settings = start(0);
        settings.findViewById(R.id.contact_us).performClick();
        Intent mail = started(settings);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Contact builds a mailto uri with the contact address.
        assertTrue(mail.getDataString().startsWith("mailto:developer@mail.example"));

        // the main menu is the only home here, so it is the default one: the dialog leads to the app's settings
        settings.findViewById(R.id.launcher_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent home = started(settings);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, home.getAction());
        // The data uri's scheme-specific part is the app's own package name.
        assertEquals(settings.getPackageName(), home.getData().getSchemeSpecificPart());

        int[] buttons = {R.id.updates_btn, R.id.purchases_btn, R.id.custom_o_settings, R.id.override_redgreen_editor};
        Class<?>[] screens = {UpdatesActivity.class, UpgradeActivity.class, CustomOptotypesEditor.class, RedGreenEditor.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(settings).getComponent().getClassName());
        }
        // A long press on purchases also leads to the upgrade screen.
        settings.findViewById(R.id.purchases_btn).performLongClick();
        assertEquals(UpgradeActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "television")
    public void aBoxOpensScreenAdjustAndItsSideMenuLeadsToThePagesPurchasesUpdatesAndContact() {
        SettingsActivity settings = start(0);
        settings.findViewById(R.id.adjust_screen).performClick();
        assertEquals(ScreenAdjustActivity.class.getName(), started(settings).getComponent().getClassName());

        // On a box the side menu is visible. Items 2 to 5 lead, in order, to the calibration page,
        // upgrades, updates and a contact dialog.
        ListView menu = settings.findViewById(R.id.settings_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.box_calibration).getVisibility());
        menu.performItemClick(null, 3, 3);
        assertEquals(UpgradeActivity.class.getName(), started(settings).getComponent().getClassName());
        menu.performItemClick(null, 4, 4);
        assertEquals(UpdatesActivity.class.getName(), started(settings).getComponent().getClassName());
        menu.performItemClick(null, 5, 5);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("developer@mail.example"));
    }

    @Test
    public void aCustomBuildSendsPurchasesToUpdatesOnlyWithAStoredCodeAndShowsTheContactAddress() {
        // Built without start, so only the effects of creation and of clicks are checked, such as
        // the payments key being written.
        CustomBuild settings = Robolectric.buildActivity(CustomBuild.class).setup().get();
        assertEquals("googleplay", prefs().getString("payments", ""));
        assertEquals(View.GONE, settings.findViewById(R.id.add_shortcut).getVisibility());
        settings.findViewById(R.id.purchases_btn).performClick();
        assertEquals(UpgradeActivity.class.getName(), started(settings).getComponent().getClassName());
        settings.findViewById(R.id.contact_us).performClick();
        // In this build, contact starts no activity and shows a dialog ending in the contact
        // address instead.
        assertNull(started(settings));
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("developer@mail.example"));

        // With a stored code, the rebuilt screen relabels purchases as updates and sends a click
        // there, while a long press still opens the upgrade screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchasestatus", 0).edit().putString("procode", "ABC").commit();
        settings = Robolectric.buildActivity(CustomBuild.class).setup().get();
        Button purchases = settings.findViewById(R.id.purchases_btn);
        assertEquals(settings.getString(R.string.updates), purchases.getText().toString());
        purchases.performClick();
        assertEquals(UpdatesActivity.class.getName(), started(settings).getComponent().getClassName());
        purchases.performLongClick();
        assertEquals(UpgradeActivity.class.getName(), started(settings).getComponent().getClassName());
    }
}
