/*
 * Runs ChartActivity under Robolectric on a landscape screen of 1280 x 720 dp at mdpi, where one
 * dp is one pixel, so touch coordinates in the tests are pixels. It checks what each chart, menu
 * page, key, gesture and remote command does to the activity's fields and views. Each test writes
 * its settings through prefs(), which also marks the user as a trial and sets 3 m with a 4 px/mm
 * calibration. It then opens the screen with open(), which expects both create and start to throw
 * ArithmeticException and calls startChart(null) between them. The helpers click, send key down/up
 * pairs, draw strokes of evenly spaced moves, or step the main looper's clock, and most of them
 * idle the looper afterwards so posted work is done before the asserts.
 */
package com.belvotro.optochartsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.StartApp;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadow.api.Shadow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart screen. Its signature check stays in force and stops every start here (the APK is not signed
 * with the maker's key): each test first sees create() stop at the check, then drives the screen from
 * startChart(), the rest of onCreate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ChartActivityTest {
    /**
     * The calibration written for both axes; expected sizes below scale with it.
     */
    private static final float PX_PER_MM = 4f;

    /** A trial user (MainMenu's trial write: status 1, a minute used of 30) at 3 m on a calibrated screen. */
    private static SharedPreferences.Editor prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The trial status goes to its own file and is committed here, while the returned
        // savedsettings editor is left for the caller to extend and commit.
        app.getSharedPreferences("purchasestatus", 0).edit().putInt("status", 1).commit();
        return app.getSharedPreferences("savedsettings", 0).edit().putFloat("pxsinmillix", PX_PER_MM)
                .putFloat("pxsinmilliy", PX_PER_MM).putInt("distancecm", 300).putLong("past", 60000)
                .putInt("trialminutes", 30).putBoolean("tutorial", false).putBoolean("beep", false);
    }

    private static ChartActivity open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the box's silent track
        try {
            StartApp.bindServices(); // the chart binds BackService as on a device
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class);
        try {
            // A create that returns means the build passed the check, and the test fails at once.
            controller.create();
            fail("the signature check let an unsigned build pass");
        } catch (ArithmeticException stoppedAtTheCheck) {
            // the check ends the start; the test begins behind it
        }
        ChartActivity chart = controller.get();
        chart.startChart(null);
        try {
            controller.start();
            fail();
        } catch (ArithmeticException stoppedAtTheCheck) {
            // onStart binds the service, then stops at its copy of the check
        }
        // resume and visible attach the window so that views are measured; the idle then runs the
        // layout passes that the width asserts read.
        controller.resume().visible();
        idle();
        return chart;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, frame by frame (for a paused Choreographer). */
    private static void frames(int ms) {
        // Steps of 16 ms, one frame each. frames(2000) runs 125 steps (t from 0 to 1984), and
        // frames(400) runs 25.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static List<String> shown(ChartActivity chart) {
        return StartApp.visibleTexts(chart.getWindow().getDecorView());
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty list when no dialog is showing, so contains checks fail plainly instead
        // of throwing.
        return dialog != null && dialog.isShowing() ? StartApp.visibleTexts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void key(ChartActivity chart, int keyCode) {
        // A full down and up pair, as one press of a remote key sends.
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** One finger along the points (x, y, x, y, ...), 10 ms a step. */
    private static void stroke(ChartActivity chart, float... points) {
        long t = SystemClock.uptimeMillis();
        chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        int step = 0;
        for (int p = 2; p < points.length; p += 2) {
            for (int i = 1; i <= 5; i++) {
                // Each segment between given points is split into 5 moves, 10 ms apart. For
                // stroke(500, 600, 500, 100) the moves go to y 500, 400, 300, 200 and 100 at 10 to
                // 50 ms, and the up comes at 60 ms. With a single point there are no moves, so the
                // stroke is a tap.
                float x = points[p - 2] + (points[p] - points[p - 2]) * i / 5, y = points[p - 1] + (points[p + 1] - points[p - 1]) * i / 5;
                chart.onTouchEvent(MotionEvent.obtain(t, t + 10 * ++step, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        chart.onTouchEvent(MotionEvent.obtain(t, t + 10 * ++step, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
        idle();
    }

    /**
     * Slot i means the i-th submenu button, counted from 0. menu uses TV_SLOTS when
     * chart.compactLayout is set; that array has nine entries against ten here, so slot 9 exists
     * only in SLOTS.
     */
    private static final int[] SLOTS = {R.id.submenubtn1, R.id.submenubtn2, R.id.submenubtn3, R.id.submenubtn4,
            R.id.submenubtn5, R.id.submenubtn6, R.id.submenubtn7, R.id.submenubtn8, R.id.submenubtn9, R.id.submenubtn10};
    private static final int[] TV_SLOTS = {R.id.tv_submenu_1, R.id.tv_submenu_2, R.id.tv_submenu_3, R.id.tv_submenu_4,
            R.id.tv_submenu_5, R.id.tv_submenu_6, R.id.tv_submenu_7, R.id.tv_submenu_8, R.id.tv_submenu_9};

    /** Opens a page of the side menu (one of the btn_ buttons) and taps its slots in turn. */
    private static void menu(ChartActivity chart, int page, int... slots) {
        click(chart, page);
        // Each slot is clicked after the one before it, so a second slot can pick from the page
        // the first one opened.
        for (int slot : slots) click(chart, (chart.compactLayout ? TV_SLOTS : SLOTS)[slot]);
    }

    private static Button choice(ChartActivity chart, String text) {
        for (int id : new int[]{R.id.choice_1, R.id.choice_2, R.id.choice_3, R.id.choice_4, R.id.choice_5}) {
            Button button = chart.findViewById(id);
            // Only buttons on screen count, so a hidden button with the same text is never
            // returned.
            if (button.isShown() && button.getText().toString().equals(text)) return button;
        }
        throw new AssertionError("no choice " + text);
    }

    private static void click(ChartActivity chart, int id) {
        chart.findViewById(id).performClick();
        idle();
    }

    @Test
    public void theSignatureCheckStopsAnUnsignedBuild() {
        prefs().commit();
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class);
        try {
            controller.create();
            fail();
        } catch (ArithmeticException expected) {
        }
        ChartActivity chart = controller.get();
        // Stopping at the check leaves no canvas view in the window.
        assertNull(chart.findViewById(R.id.canvas));
        // No crashcode entry is written when the check stops the start.
        assertFalse(chart.getSharedPreferences("savedsettings", 0).contains("crashcode"));
        try {
            chart.checkSignature(); // onStart's copy of the check
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void aLetterChartIsSizedFromTheCalibrationAndTheDistance() throws Exception {
        prefs().putInt("defaultchart", 14).commit();
        ChartActivity chart = open();
        // Chart 14 is the one that submenubtn4 selects in the next test.
        assertEquals(14, chart.chartType);
        // 5 arc minutes at 6 m are 8.727 mm; at 3 m and 4 px/mm the 20/20 letter is 17.45 px
        assertEquals(300 / 600f * 8.727f * PX_PER_MM, chart.basicSizeX, 0.01f);
        ImageView letter = chart.imageViews.get(0);
        assertEquals(View.VISIBLE, letter.getVisibility());
        // The first letter's width is basicSizeX divided by the default row's entry in
        // contrastLevels, cut to an int.
        assertEquals((int) (chart.basicSizeX / chart.contrastLevels[chart.defaultRow]), letter.getWidth());
        assertTrue(shown(chart).contains(ChartData.imperialSnellenLabels[chart.defaultRow]));
        StartApp.screenshot(chart, "ChartActivity-letters");
        prefs().putInt("defaultstep", 2).commit(); // the short series: its sizes and its labels
        // Opening again reads the settings afresh, so the step setting applies.
        chart = open();
        assertTrue(shown(chart).contains(ChartData.shortImperialLabels[chart.defaultRow]));
    }

    @Test
    public void everyChartOfTheMenuShowsItsOptotypesAndTheUnitFollowsTheSetting() {
        // Unit 52 shows metric Snellen labels; moving up the unit column at the end goes to 53,
        // with decimal labels.
        prefs().putInt("defaultunit", 52).commit();
        ChartActivity chart = open();
        assertTrue(shown(chart).contains(ChartData.metricSnellenLabels[chart.defaultRow]));
        // The first seven buttons of the first page and the chartType each one selects, in the
        // same order. Each chart must show its first optotype at the width given for the default
        // row in chartIds.
        int[] buttons = {R.id.submenubtn1, R.id.submenubtn2, R.id.submenubtn3, R.id.submenubtn4, R.id.submenubtn5,
                R.id.submenubtn6, R.id.submenubtn7};
        int[] charts = {12, 13, 11, 14, 15, 16, 17};
        for (int i = 0; i < buttons.length; i++) {
            click(chart, buttons[i]);
            assertEquals(charts[i], chart.chartType);
            assertEquals(View.VISIBLE, chart.imageViews.get(0).getVisibility());
            assertEquals(chart.chartIds[chart.defaultRow], chart.imageViews.get(0).getWidth());
        }
        // x 1140 lies near the right edge of the 1280 px wide screen, in the unit column.
        stroke(chart, 1140, 500, 1140, 100); // up the unit column: the next unit, decimal
        assertEquals(53, chart.defaultUnit);
        assertTrue(shown(chart).contains(ChartData.decimalAcuityLabels[chart.defaultRow]));
    }

    @Test
    public void anUnactivatedDeviceShowsTheDemo() {
        prefs().commit();
        // Written after prefs() has committed status 1, so this 0 is the value the screen reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchasestatus", 0).edit().putInt("status", 0).commit();
        ChartActivity chart = open();
        assertEquals(12, chart.chartType); // Landolt C, whatever the default chart
        assertTrue(ShadowToast.showedToast(chart.getString(R.string.demo_warn_sign_in)));
        click(chart, R.id.submenubtn4); // letters: part of the full version
        assertEquals(12, chart.chartType);
        assertTrue(dialogTexts().contains(chart.getString(R.string.ask_pro_message)));
    }

    @Test
    @Config(qualifiers = "+television")
    public void remoteKeysMoveRowsPagesAndChartsAndTheUserKeyMapApplies() {
        // One entry per keyCodeMapOne entry, all "0" except index 25, which holds the media-next
        // key code; they are joined with commas into remotebuttons.
        String[] keyMap = new String[ChartData.keyCodeMapOne.length];
        java.util.Arrays.fill(keyMap, "0");
        keyMap[25] = String.valueOf(KeyEvent.KEYCODE_MEDIA_NEXT); // the user's key for "next row"
        prefs().putInt("defaultchart", 14).putString("remotebuttons", String.join(",", keyMap)).commit();
        ChartActivity chart = open();
        int row = chart.defaultRow;
        key(chart, KeyEvent.KEYCODE_DPAD_UP); // the rows below: smaller letters
        // The up key raises defaultRow, and the down key brings it back.
        int next = chart.defaultRow;
        assertTrue(next > row);
        key(chart, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(row, chart.defaultRow);
        key(chart, KeyEvent.KEYCODE_MEDIA_NEXT); // mapped by the user to "page down", as the down key
        assertTrue(chart.defaultRow < row);
        int up = chart.defaultRow;
        key(chart, KeyEvent.KEYCODE_PAGE_DOWN); // three rows down
        assertEquals(up + 3, chart.defaultRow);
        // The digit key 1 selects chart 11.
        key(chart, KeyEvent.KEYCODE_1);
        assertEquals(11, chart.chartType);
        key(chart, KeyEvent.KEYCODE_DPAD_CENTER); // next view: single row
        assertEquals(33, chart.defaultViewMode);
    }

    @Test
    public void gesturesMoveRowsAndChangeCharts() {
        prefs().putInt("defaultchart", 14).commit();
        ChartActivity chart = open();
        int row = chart.defaultRow;
        // A swipe up from y 600 to 100 raises defaultRow; the reverse swipe puts it back.
        stroke(chart, 500, 600, 500, 100);
        assertTrue(chart.defaultRow > row);
        stroke(chart, 500, 100, 500, 600);
        assertEquals(row, chart.defaultRow);
        stroke(chart, 1140, 600); // a tap on the unit column: the row at that height of the column
        frames(400);
        // The row is 600 / 720 of the number of rows, by integer division: with 12 levels, for
        // example, 600 * 12 / 720 = 10.
        assertEquals(600 * chart.contrastLevels.length / 720, chart.defaultRow);
        stroke(chart, 300, 200, 450, 500, 600, 200); // a drawn V: the E chart
        assertEquals(11, chart.chartType);
        stroke(chart, 700, 100, 400, 350, 700, 600); // a drawn "<": the C chart
        assertEquals(12, chart.chartType);
    }

    @Test
    public void ishiharaPlatesOfferTheirChoicesAndEndInTheResult() {
        prefs().commit();
        ChartActivity chart = open();
        // Slot 5 of the extra page opens the plates as chart 26, starting at plate 1.
        menu(chart, R.id.btn_extra, 5);
        assertEquals(26, chart.chartType);
        assertTrue(shown(chart).contains("Plate\n1"));
        choice(chart, chart.getString(R.string.ishihara_autocomplete)).performClick();
        // The answers chosen for plates 1 to 17 in turn; after the last, the result dialog must
        // hold ishihara_normal.
        String[] normalReads = {"12", "8", "29", "5", "3", "15", "74", "6", "45", "5", "7", "16", "73", "--", "--", "26", "42"};
        for (int plate = 1; plate <= normalReads.length; plate++) {
            assertTrue(shown(chart).contains("Plate\n" + plate));
            // choice throws if this answer is not among the buttons shown for the current plate.
            choice(chart, normalReads[plate - 1]).performClick();
            idle();
        }
        assertTrue(dialogTexts().contains(chart.getString(R.string.ishihara_normal)));
    }

    @Test
    public void amslerAstigmatismDuochromeAndCrossGridAreSizedInMillimetres() {
        // A coarse 1.5 px/mm, so the millimetre sizes below are easy to check.
        prefs().putFloat("pxsinmillix", 1.5f).putFloat("pxsinmilliy", 1.5f).commit();
        ChartActivity chart = open();
        ImageView extra = chart.findViewById(R.id.extrachart);
        menu(chart, R.id.btn_extra, 3);
        assertEquals(21, chart.chartType);
        // 230 mm at 1.5 px/mm gives exactly 345 px.
        assertEquals(Math.round(230 * 1.5f), extra.getWidth()); // the fan is 230 mm wide
        menu(chart, R.id.btn_extra, 6);
        assertEquals(25, chart.chartType);
        assertEquals(0, chart.bitmapIndex);
        stroke(chart, 800, 300, 300, 300); // a swipe: the next grid
        // The leftward swipe from x 800 to 300 takes bitmapIndex from 0 to the last index,
        // wrapping backwards.
        assertEquals(ChartData.amslerGridResources.length - 1, chart.bitmapIndex);
        menu(chart, R.id.btn_extra, 7);
        // Slot 7 of the extra page is chart 96, and slot 8 of the charts page is chart 27.
        assertEquals(96, chart.chartType);
        assertEquals(View.VISIBLE, extra.getVisibility());
        menu(chart, R.id.btn_charts, 8);
        assertEquals(27, chart.chartType);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.background).getVisibility()); // on black
    }

    @Test
    public void theRedGreenFilterLaysItsColoursBehindTheLetters() {
        prefs().putInt("defaultchart", 14).commit();
        ChartActivity chart = open();
        // Slot 4 of the settings page dims the chart and lays the red-green drawable behind it.
        menu(chart, R.id.btn_set, 4);
        assertTrue(chart.dimmed);
        assertEquals(R.drawable.charte_redgreen, shadowOf(((ImageView) chart.findViewById(R.id.background)).getDrawable()).getCreatedFromResId());
        // With the override on and red set to opaque 0xffff0000, the filter is turned off and on
        // again below, so that it is drawn again with the override views in that red.
        chart.prefs.edit().putBoolean("overrideredgreen", true).putInt("overridered", 0xffff0000).commit();
        menu(chart, R.id.btn_set, 4);
        menu(chart, R.id.btn_set, 4);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.redGreenFilter_H).getVisibility());
        assertEquals(0xffff0000, ((android.graphics.drawable.ColorDrawable) chart.findViewById(R.id.redFilter_H).getBackground()).getColor());
    }

    @Test
    public void theOknDrumMovesAndGratingsStepTheirFrequency() {
        prefs().commit();
        ChartActivity chart = open();
        ShadowChoreographer.setPaused(true); // the drum animates every frame: frames only as the clock moves
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Slot 8 of the extra page, then slot 0 of what it opens: the drum, chart 28.
        menu(chart, R.id.btn_extra, 8, 0);
        assertEquals(28, chart.chartType);
        RecyclerView drum = chart.findViewById(R.id.okndrum);
        assertEquals(View.VISIBLE, drum.getVisibility());
        frames(2000);
        View stripe = drum.getChildAt(0); // one stripe of the drum's size across, filling it the other way
        assertEquals(chart.oknSize + "x" + drum.getHeight(), stripe.getWidth() + "x" + stripe.getHeight());
        int first = ((LinearLayoutManager) drum.getLayoutManager()).findFirstVisibleItemPosition();
        // After 2000 ms of frames the drum has scrolled past its first item.
        assertTrue(first > 0);
        stroke(chart, 300, 300, 800, 300); // a swipe to the right: the drum starts again, faster
        frames(2000);
        assertTrue(((LinearLayoutManager) drum.getLayoutManager()).findFirstVisibleItemPosition() > first);
        // Slot 2 under the same entry gives the gratings, chart 97; 100 ms of frames let them
        // appear.
        menu(chart, R.id.btn_extra, 8, 2);
        frames(100);
        assertEquals(97, chart.chartType);
        assertEquals(View.VISIBLE, chart.chartView.getVisibility());
        // The frequency label as shown, kept to compare after the swipe and after the return.
        String cpd = chart.chartView.getCpd() + " cpd";
        assertTrue(shown(chart).contains(cpd));
        stroke(chart, 500, 600, 500, 100); // a swipe up: the next frequency
        assertNotEquals(cpd, chart.chartView.getCpd() + " cpd");
        menu(chart, R.id.btn_charts, 2); // a letter chart, then the gratings start again
        assertEquals(11, chart.chartType);
        menu(chart, R.id.btn_extra, 8, 2);
        // Back on the gratings, the frequency is again the one read before the swipe.
        assertEquals(cpd, chart.chartView.getCpd() + " cpd");
    }

    @Test
    public void withoutACalibrationTheOknDrumTurnsAtTheEstimatedDensity() {
        // Both calibration values are removed, so the drum's speed comes from the estimated
        // density and must still be above zero.
        prefs().remove("pxsinmillix").remove("pxsinmilliy").commit();
        ChartActivity chart = open();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        menu(chart, R.id.btn_extra, 8, 0);
        frames(2000);
        RecyclerView drum = chart.findViewById(R.id.okndrum);
        assertTrue(((LinearLayoutManager) drum.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void theContrastChartShowsContrastLevels() {
        prefs().commit();
        ChartActivity chart = open();
        // Slot 4 of the extra page turns on contrast; the label shown is the one for colIndex.
        menu(chart, R.id.btn_extra, 4);
        assertTrue(chart.contrastEnabled);
        assertTrue(shown(chart).contains(ChartData.contrastLogLabels[chart.colIndex]));
    }

    @Test
    @Config(qualifiers = "+television")
    public void binocularTestsRunOnTheBoxAndReportTheirResult() {
        prefs().commit();
        ChartActivity chart = open();
        click(chart, R.id.tv_menu_binocular);
        click(chart, TV_SLOTS[0]); // Worth four dot
        assertEquals(24, chart.chartType);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.extrachart).getVisibility());
        click(chart, R.id.tv_menu_binocular);
        click(chart, TV_SLOTS[5]); // aniseikonia
        // The first choice loads the test's chart, which chartLoaded then shows.
        chart.findViewById(R.id.choice_1).performClick();
        idle();
        assertTrue(chart.chartLoaded);
        key(chart, KeyEvent.KEYCODE_DPAD_UP); // one picture larger
        key(chart, KeyEvent.KEYCODE_ENTER);
        List<String> result = dialogTexts();
        // The result holds vertical_meridian in upper case and not the normal text, after one step
        // larger.
        assertTrue(result.contains(chart.getString(R.string.vertical_meridian).toUpperCase()));
        assertFalse(result.toString(), result.contains(chart.getString(R.string.normal)));
    }

    @Test
    public void theTouchMenuOpensItsPagesAndATapOnTheChartHidesIt() {
        prefs().commit();
        ChartActivity chart = open();
        // The touch menu, visible at start.
        View menu = chart.findViewById(R.id.linearlayout);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(chart, R.id.btn_extra);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.submenu).getVisibility());
        click(chart, R.id.submenubtninfo); // captions beside the buttons
        assertTrue(shown(chart).contains(chart.getString(R.string.astigmatism)));
        // The slider button closes the submenu.
        click(chart, R.id.btn_slider);
        assertEquals(View.GONE, chart.findViewById(R.id.submenu).getVisibility());
        stroke(chart, 500, 300); // a tap on the chart
        frames(400);
        // The tap hides the menu as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    @Config(qualifiers = "+television")
    public void theTvMenuOpensItsSubmenuAndKeepsTheMargins() {
        // Margins from savedsettings become margincontain's padding: 30 left and 20 bottom.
        prefs().putInt("hormargin", 30).putInt("vermargin", 20).commit();
        ChartActivity chart = open();
        assertEquals(30, chart.findViewById(R.id.margincontain).getPaddingLeft());
        assertEquals(20, chart.findViewById(R.id.margincontain).getPaddingBottom());
        key(chart, KeyEvent.KEYCODE_MENU); // shows the main menu
        assertEquals(View.VISIBLE, chart.findViewById(R.id.main_menu).getVisibility());
        click(chart, R.id.tv_menu_chart);
        // Opening the chart section hides the main menu and lists its charts; slot 3 is chart 14.
        assertEquals(View.GONE, chart.findViewById(R.id.main_menu).getVisibility());
        assertTrue(shown(chart).contains(chart.getString(R.string.chart_a)));
        click(chart, TV_SLOTS[3]);
        assertEquals(14, chart.chartType);
    }

    @Test
    public void theTutorialWalksTheMenuAndCanBeTurnedOff() {
        prefs().putBoolean("tutorial", true).commit();
        ChartActivity chart = open();
        assertTrue(shown(chart).contains(chart.getString(R.string.welcome_to_optocharts) + ". " + chart.getString(R.string.tap_for_menu)));
        click(chart, R.id.tut_next);
        assertTrue(shown(chart).contains(chart.getString(R.string.tutorial_menu)));
        ((android.widget.CheckBox) chart.findViewById(R.id.tut_check)).setChecked(true);
        click(chart, R.id.tut_skip);
        assertEquals(View.GONE, chart.findViewById(R.id.overlayTut).getVisibility());
        assertFalse(chart.prefs.getBoolean("tutorial", true));
    }

    @Test
    public void theCustomScreensaverShowsAfterTheIdleTimeAndSleepBlanksTheScreen() throws Exception {
        // sleeptime 1: after one idle minute on the clock the screensaver shows.
        prefs().putInt("sleeptime", 1).commit();
        // An 8 x 8 PNG saved in the app's files folder as customscreensaver.png.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "customscreensaver.png"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ChartActivity chart = open();
        ImageView screensaver = chart.findViewById(R.id.screensaver);
        assertEquals(View.GONE, screensaver.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, screensaver.getVisibility());
        await(() -> screensaver.getDrawable() != null && screensaver.getDrawable().getIntrinsicWidth() > 0); // the picture chosen in Settings
        // A click on the screensaver hides it.
        screensaver.performClick();
        assertEquals(View.GONE, screensaver.getVisibility());
        menu(chart, R.id.btn_set);
        // The sleep entry of the settings page shows the sleeping view.
        click(chart, R.id.submenusleep);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.sleeping).getVisibility());
    }

    @Test
    public void soundMirrorCursorCrowdingAndNegative() {
        prefs().putBoolean("mirrored", true).putInt("defaultchart", 14).commit();
        ChartActivity chart = open();
        // mirrored flips the letters horizontally, so scaleX is -1.
        assertEquals(-1f, chart.imageViews.get(0).getScaleX(), 0f);
        click(chart, R.id.btn_set);
        click(chart, R.id.submenusoundtog);
        assertTrue(chart.prefs.getBoolean("beep", false));
        long t = SystemClock.uptimeMillis();
        chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0)); // a long press: the cursor
        // One second held still before the up makes this a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chart.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 500, 300, 0));
        idle();
        View cursor = chart.findViewById(R.id.lower_pointer);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        float x = cursor.getX();
        stroke(chart, 300, 300, 800, 300); // a swipe to the right: the next letter
        assertTrue(cursor.getX() > x);
        menu(chart, R.id.btn_set, 5); // crowding bars around every letter
        assertEquals(View.VISIBLE, chart.extraImages.get(0).getVisibility());
        assertEquals(View.GONE, cursor.getVisibility());
        // The shadow records every tone played; the first one must have type 94.
        assertEquals(94, ((ShadowToneGenerator) Shadow.extract(chart.toneGenerator)).getPlayedTones().get(0).type()); // the beep after the redraw
        menu(chart, R.id.btn_extra, 1); // the target, white on black
        // Slot 1 of the extra page sets gridEnabled.
        assertTrue(chart.gridEnabled);
        // Negative clears gridEnabled and paints negativeside white.
        menu(chart, R.id.btn_set, 4); // negative: black on white
        assertFalse(chart.gridEnabled);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) chart.findViewById(R.id.negativeside).getBackground()).getColor());
    }

    @Test
    public void theCalibrationWarningFontEditorVideosAndGalleryOpenTheirScreens() {
        prefs().remove("pxsinmillix").remove("pxsinmilliy").commit();
        ChartActivity chart = open();
        View warning = chart.findViewById(R.id.error_btn);
        assertEquals(View.VISIBLE, warning.getVisibility()); // no calibration: sizes are estimated
        warning.performClick();
        confirm();
        Intent settings = shadowOf(chart).getNextStartedActivity();
        assertEquals(com.belvotro.OptoCharts.SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("window", 0)); // the calibration tab
        menu(chart, R.id.btn_charts, 7); // custom optotypes: none saved yet
        assertTrue(dialogTexts().contains(chart.getString(R.string.create_custom_notice)));
        confirm();
        assertEquals(com.belvotro.optochartsplus.tools.CustomOptotypesEditor.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
        com.belvotro.optochartsplus.tools.CustomOptotypesEditor.OptotypeSettings slot = com.belvotro.optochartsplus.tools.CustomOptotypesEditor.OptotypeSettings.load(chart, 1);
        // Slot 1 gets four letters, so the custom page has something to show.
        slot.setAlphabet("XQJW");
        slot.save(chart); // as the editor saves slot 1
        menu(chart, R.id.btn_charts, 7, 0); // its page: each letter fills its row's box, the top row's the largest
        // Each row's letter fills its box, so the first optotype's text is larger than the last's.
        assertTrue(chart.optotypeViews.get(0).getTextSize() > chart.optotypeViews.get(chart.optotypeViews.size() - 1).getTextSize());
        // Slot 0 of the gallery page starts the video player; slot 2 on the same page starts the
        // image gallery.
        menu(chart, R.id.btn_gallery, 0);
        assertEquals(com.belvotro.OptoCharts.VideoPlayerActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
        click(chart, SLOTS[2]);
        assertEquals(com.belvotro.OptoCharts.ImageGalleryActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone's side: a BackService client, as the phone remote (RemoteNCActivity) runs one. */
    static class Phone implements BackService.StatusListener {
        /**
         * Every text the phone received, newest last.
         */
        final List<String> texts = new ArrayList<>();
        int status;

        public void onStatus(int s) { status = s; }
        public void onProgress(int p) { }
        public void onText(String t) { texts.add(t); }
        public void onMessage(BtMessage m) { }
    }

    /** Runs the main looper until the condition holds (the sockets work on their own threads). */
    private static void await(java.util.function.BooleanSupplier done) {
        // 30 s deadline. Each round polls the looper for up to 50 ms so posts from the socket
        // threads are picked up, then runs everything that is due.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
            idle();
        }
    }

    @Test
    public void aPhoneRemoteConnectsMovesTheChartGetsItsStateAndShowsItsPicture() {
        Context app = RuntimeEnvironment.getApplication();
        // Network and location permissions, granted before either service starts.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        prefs().putInt("defaultchart", 14).commit();
        // The model is set before open(), so the chart's service starts under the TV name that is
        // looked up below.
        ShadowBuild.setModel("TV");
        ChartActivity chart = open();
        BackService phoneService = null;
        try {
            chart.findViewById(R.id.submenuremote).performClick();
            confirm(); // connect: the connection methods
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // NSD + TCP
            idle();
            // The remote entry, then confirm, then item 2, put the chart's own service in hosting
            // mode.
            assertEquals(1, chart.backService.getStatus()); // hosting, waiting for the phone

            // Switched before setupService, so the second service starts under the phone name.
            ShadowBuild.setModel("Phone");
            phoneService = Robolectric.setupService(BackService.class);
            Phone phone = new Phone();
            phoneService.attach(chart, phone);
            phoneService.startConnection(2, 2);
            android.net.nsd.NsdManager nsd = app.getSystemService(android.net.nsd.NsdManager.class);
            android.net.nsd.NsdServiceInfo tv = new android.net.nsd.NsdServiceInfo();
            tv.setServiceName("OptoCharts TV");
            tv.setServiceType("_http._tcp.");
            tv = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(tv));
            android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
            found.setServiceName(tv.getServiceName());
            found.setServiceType("_http._tcp.");
            // Only one discovery has started in this test, so index 0 is that one.
            shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found); // NsdManager's part
            tv.setHost(java.net.InetAddress.getLoopbackAddress());
            shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(tv);
            idle();
            confirm(); // "Connect to TV?"
            // Waits for the chart's flag and the phone listener at 4.
            await(() -> chart.remoteConnected && phone.status == 4);

            int row = chart.defaultRow;
            phone.texts.clear();
            phoneService.sendText("69"); // the phone's "up"
            // The move makes the TV send its state to the phone, so the wait covers both the row
            // change and a reply.
            await(() -> chart.defaultRow > row && !phone.texts.isEmpty());
            BtMessage state = new BtMessage(phone.texts.get(phone.texts.size() - 1));
            assertEquals(14, state.getTrack()); // the chart
            assertEquals(chart.defaultRow, state.getSlot()); // its first row

            // A 40 x 30 picture sent as an image message; the TV shows it in the screensaver view,
            // as wide as maincontainer.
            phoneService.sendMessage(new BtMessage(android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)));
            ImageView picture = chart.findViewById(R.id.screensaver);
            await(() -> picture.getVisibility() == View.VISIBLE);
            assertEquals(40, chart.receivedImage.getWidth());
            assertEquals(picture.getWidth(), chart.findViewById(R.id.maincontainer).getWidth()); // full screen
        } finally {
            // Both services are stopped in finally, so their sockets and the NSD registration do
            // not outlive a failed test.
            if (phoneService != null) phoneService.stopAll();
            if (chart.backService != null) chart.backService.stopAll();
        }
    }

    @Test
    public void theVideoCommandsOpenTheVideoCatalogAndTheChildrenVideosCommandItsChildrenTab() {
        prefs().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ChartActivity chart = open();
        menu(chart, R.id.btn_gallery);
        for (int slot = 0; slot < 2; slot++) { // commands 76 (videos) and 77 (children's videos)
            click(chart, SLOTS[slot]);
            Intent started = shadowOf(chart).getNextStartedActivity();
            // The intent the chart started is given to a real VideoPlayerActivity. Slot 0 must
            // select tab 0 with category "surical", and slot 1 tab 1 with "child".
            com.belvotro.OptoCharts.VideoPlayerActivity videos = Robolectric.buildActivity(
                    com.belvotro.OptoCharts.VideoPlayerActivity.class, started).setup().get();
            assertEquals(slot, videos.categoryTabs.getSelectedTabPosition());
            assertEquals(slot == 0 ? "surical" : "child", videos.category);
        }
    }
}
