package com.belvotro.optochartsplus;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartConstants;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.VisionTest;
import java.util.ArrayList;

/**
 * Chart screen that also receives service connection, BackService status and gesture callbacks.
 */
public class ChartActivity extends AppCompatActivity
    implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {

    public static String orderedKey = "ordered";
    FrameLayout chartContainer;
    int[] chartIds;
    int[] labelIds;
    int[] offsetsX;
    int[] offsetsY;
    int[] widths;
    int[] heights;
    int[][] levels;
    ToneGenerator toneGenerator;
    SharedPreferences sp;
    FrameLayout mainFrame;
    int stage = 0;
    String[] labelsChart = ChartConstants.chartLabels;
    String[] labelsFourth = ChartConstants.unitLabels;
    int[] blankID = new int[0];
    ArrayList<ImageView> listImage = new ArrayList<>();
    ArrayList<TextView> listText = new ArrayList<>();
    int currentChart = 0;
    int selectedMode = 0;
    int currentUnit = 0;
    int baseSetting = 0;
    /**
     * Starts at 41, the first value of the view-mode cycle.
     */
    int filterMode = 41;
    boolean soundOn = false;
    boolean altUnits = false;
    boolean subMenuOpen = false;
    boolean licensed = false;
    boolean liteLicense = false;
    boolean plusFeatures = false;
    boolean blackBackground = false;
    boolean activated = false;
    boolean plusVersion = false;
    boolean extendedLicense = false;
    boolean showDeviceId = false;
    VisionTest activeTest = null;
    /**
     * Defaults to one minute in milliseconds; updateTrialTime replaces it with the stored minutes.
     */
    int trialMillis = 60000;

    /**
     * The plus layout hides its sub menu at once and restores the main menu; other builds slide
     * the submenu out with an animation.
     */
    private void hideSubMenu() {
        if (plusVersion) {
            subMenuOpen = false;
            findViewById(com.belvotro.OptoCharts.R.id.sub_menu).setVisibility(8);
            setMenuVisible(true);
            return;
        }
        LinearLayout subMenu = (LinearLayout) findViewById(com.belvotro.OptoCharts.R.id.submenu);
        // Visibility 8 is View.GONE, and 0 elsewhere is View.VISIBLE.
        subMenu.setVisibility(8);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                com.belvotro.OptoCharts.R.anim.slidefromleft);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // park the submenu just outside the chart area
                subMenu.setVisibility(8);
                subMenu.setX(ChartActivity.this.chartContainer.getWidth());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        subMenu.startAnimation(animation);
        // The open flag is cleared at once, not when the animation ends.
        subMenuOpen = false;
        setSubMenuState(false);
    }

    /**
     * The background image and main container always turn black. The chart and unit containers
     * turn black only in the plus version with blackBackground set.
     */
    private void setBlackBackground() {
        ImageView view = (ImageView) findViewById(com.belvotro.OptoCharts.R.id.background);
        view.setVisibility(0);
        view.setImageResource(android.R.color.black);
        if (blackBackground && plusVersion) {
            chartContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            findViewById(com.belvotro.OptoCharts.R.id.unitmaincontainer)
                    .setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        findViewById(com.belvotro.OptoCharts.R.id.maincontainer)
                .setBackgroundColor(getResources().getColor(android.R.color.black));
        if (!plusVersion) {
            // -16777216 is 0xFF000000, opaque black as an ARGB int; the non-plus layout also shows
            // its negative side panel.
            findViewById(com.belvotro.OptoCharts.R.id.negativeside).setBackgroundColor(-16777216);
            findViewById(com.belvotro.OptoCharts.R.id.negativeside).setVisibility(0);
            findViewById(com.belvotro.OptoCharts.R.id.mainLayout).setBackgroundColor(-16777216);
        }
    }

    // cycles the mode 41 -> 42 -> 43 -> 44 -> 41 for charts 10..20
    private void nextViewMode() {
        if (currentChart <= 20) {
            if (currentChart < 10) {
                return;
            }
            int mode = this.filterMode;
            int nextMode = 42;
            if (mode != 41) {
                if (this.filterMode == 42) {
                    applyMode(43, false);
                    return;
                }
                int mode1 = this.filterMode;
                nextMode = 44;
                // A filterMode outside 41..44 is left unchanged.
                if (mode1 != 43) {
                    if (this.filterMode == 44) {
                        applyMode(41, false);
                    }
                    return;
                }
            }
            applyMode(nextMode, false);
            return;
        }
    }

    /**
     * Picks the next display unit; the rule depends on altUnits and the lite license.
     */
    private void nextUnit() {
        int unit;
        if (!altUnits) {
            boolean lite = this.liteLicense;
            unit = 51;
            int next;
            if (!lite) {
                // The enabled units come from a comma list, and the default enables 51 through 56.
                String units = sp.getString("extraunits", "0,51,52,53,54,55,56,0");
                next = this.currentUnit;
                // Walks at most four steps upward through 51..54, wrapping 54 to 51, and stops at
                // the first enabled unit. For current 52 with "0,51,54" it tries 53, then picks
                // 54.
                for (int step = 1; step <= 4; step++) {
                    if (++next > 54) {
                        next = 51;
                    }
                    // contains is a substring test on the whole list, not a match on single
                    // entries.
                    if (units.contains(String.valueOf(next))) {
                        break;
                    }
                }
                // If no other unit is enabled, the walk returns to the current unit and nothing
                // changes.
                if (next == this.currentUnit) {
                    return;
                }
                setUnit(next);
                return;
            }
            // The lite license toggles only between 51 and 52; any other current unit is left as
            // it is.
            int current = this.currentUnit;
            next = 52;
            if (current != 52) {
                if (this.currentUnit != 51) {
                    return;
                }
                setUnit(next);
                return;
            }
        } else {
            // Alternative units toggle between 55 and 56; any other current unit becomes 55.
            int current = this.currentUnit;
            unit = 55;
            if (current == 55) {
                setUnit(56);
                return;
            }
        }
        setUnit(unit);
    }

    /**
     * Same as nextUnit without the lite-license branch: it walks downward and wraps 51 to 54.
     */
    private void previousUnit() {
        int previous;
        if (!altUnits) {
            String units = sp.getString("extraunits", "0,51,52,53,54,55,56,0");
            previous = this.currentUnit;
            for (int step = 1; step <= 4; step++) {
                if (--previous < 51) {
                    previous = 54;
                }
                if (units.contains(String.valueOf(previous))) {
                    break;
                }
            }
            if (previous == this.currentUnit) {
                return;
            }
        } else {
            int current = this.currentUnit;
            previous = 55;
            if (current == 55) {
                setUnit(56);
                return;
            }
        }
        setUnit(previous);
    }

    private void playBeep() {
        if (soundOn) {
            // The second argument is the tone duration in milliseconds.
            toneGenerator.startTone(94, 200);
        }
    }

    private void checkActivation() {
        int messageId;
        // Without the phone-state permission no id is read; only the permission message is shown.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
            messageId = com.belvotro.OptoCharts.R.string.permission_error;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            if (telephonyManager == null) {
                messageId = com.belvotro.OptoCharts.R.string.code_error;
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("purchasestatus", 0);
                // Plus and non-plus builds keep their activation codes under separate keys.
                String code = sharedPreferences.getString(plusVersion ? "propluscode" : "procode", "");
                boolean activeCrashCode = sharedPreferences.getBoolean("activecc", false);
                String deviceId = null;
                int fallbackId;
                // The id source sets the suffix rule: a telephony id leaves fallbackId at 0, while
                // a serial, the Android ID or a thrown exception sets it to 1.
                try {
                    // The telephony device id is read only below API 29; from 29 on the serial is
                    // tried directly.
                    if (Build.VERSION.SDK_INT < 29) {
                        deviceId = telephonyManager.getDeviceId();
                    }
                    if (deviceId != null && !deviceId.isEmpty()) {
                        fallbackId = 0;
                    } else {
                        if (Build.VERSION.SDK_INT >= 26) {
                            deviceId = Build.getSerial();
                        } else {
                            deviceId = Build.SERIAL;
                        }
                        fallbackId = 1;
                    }
                } catch (Exception e1) {
                    fallbackId = 1;
                }
                // Serial lookups can give null, "unknown" or an empty string, and each of these
                // falls back to the secure Android ID.
                if (deviceId == null || deviceId.equals("unknown") || deviceId.isEmpty()) {
                    deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                }
                // An id not taken from telephony gets "c" plus the stored crashcode appended. For
                // example, "X" with crashcode 3 becomes "Xc3", so its generated code differs from
                // a telephony-based one.
                if (fallbackId != 0) {
                    deviceId = deviceId + "c" + String.valueOf(sp.getInt("crashcode", 0));
                }
                // A telephony id gets the crashcode, without the "c", only when the "activecc"
                // flag is set.
                if (fallbackId == 0 && activeCrashCode) {
                    deviceId = deviceId + String.valueOf(sp.getInt("crashcode", 0));
                }
                com.crashlytics.android.a_2.b(deviceId);
                if (showDeviceId) {
                    showDeviceCode(deviceId);
                }
                // The "@" flag is passed to the generator and stripped from the stored code before
                // comparing, so "@" marks the extended form of a code.
                String expected = AppUtils.generateCode(this, deviceId, code.contains("@"));
                if (code == "") {
                    messageId = com.belvotro.OptoCharts.R.string.please_activate;
                } else {
                    if (expected != "null") {
                        if (code.replace("@", "").equals(expected)) {
                            // An "@" code enables plus features in any build; a plain code enables
                            // them only in the plus version.
                            if (code.contains("@")) {
                                extendedLicense = true;
                                plusFeatures = true;
                            } else if (plusVersion) {
                                plusFeatures = true;
                            }
                            licensed = true;
                            liteLicense = false;
                            activated = true;
                            return;
                        }
                        // A "!" code is checked against the code generated for the device id with
                        // "lt" appended. It grants the lite license only in the plus version.
                        if (code.contains("!")) {
                            String liteCode = AppUtils.generateCode(this, deviceId + "lt", false);
                            if (code.replace("!", "").equals(liteCode) && plusVersion) {
                                liteLicense = true;
                            }
                        }
                        // A stored code matching neither form returns here without a message and
                        // leaves every license flag unchanged.
                        return;
                    }
                    messageId = com.belvotro.OptoCharts.R.string.version_error;
                }
            }
        }
        AppUtils.showMessage(this, getString(messageId));
    }

    // adds the time since the last call to the used trial time
    private void updateTrialTime() {
        SharedPreferences purchasePrefs = getSharedPreferences("purchasestatus", 0);
        SharedPreferences settingsPrefs = getSharedPreferences("savedsettings", 0);
        // Minutes are stored and milliseconds are used, so 5 stored minutes gives 300000. A
        // missing key counts as 1 minute.
        trialMillis = settingsPrefs.getInt(purchasePrefs.getBoolean("free", false) ? "freeminutes" : "trialminutes", 1)
                * 60000;
        long past = settingsPrefs.getLong("past", 0L);
        long last = settingsPrefs.getLong("last", -1L);
        // elapsedRealtime counts from boot, so the stored "last" is comparable only within one
        // boot.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = settingsPrefs.edit();
        long used;
        // The first call only records a starting point and adds no time.
        if (last == -1L) {
            editor.putLong("last", elapsedRealtime);
            editor.putLong("past", 0L);
            used = past;
        } else if (elapsedRealtime > last) {
            used = past + elapsedRealtime - last;
            editor.putLong("last", elapsedRealtime);
            editor.putLong("past", used);
        } else {
            // When the clock is not past "last", as after a reboot, no time is added and "last"
            // keeps its old value.
            used = past;
        }
        editor.apply();
        // The trial-end event fires only on the call that crosses the limit. With 300000 ms
        // allowed, past at 290000 and 20000 elapsed gives 310000 and logs once; later calls start
        // with past already above the limit.
        if (past < trialMillis && used > trialMillis) {
            Bundle bundle = new Bundle();
            bundle.putString("serial", Settings.Secure.getString(getContentResolver(), "android_id"));
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
            instance.logEvent("trial_end", bundle);
            instance.setUserProperty("Trial", String.valueOf(false));
            instance.setUserProperty("TrialEnd", String.valueOf(true));
        }
    }

    /**
     * Builds up to three lines of text from the active test. A type other than 1 to 6 leaves all
     * three null, so the dialog shows only its layout.
     */
    private void showTestResult() {
        int type = activeTest.getType();
        View view = null;
        String secondText;
        String firstText;
        String thirdText;
        if (type != 1 && activeTest.getType() != 2) {
            if (activeTest.getType() != 3 && activeTest.getType() != 4) {
                if (activeTest.getType() != 5 && activeTest.getType() != 6) {
                    secondText = null;
                    firstText = null;
                    thirdText = null;
                } else {
                    float ratio = activeTest.getSizeRatio();
                    firstText = getString(activeTest.getType() == 5 ? com.belvotro.OptoCharts.R.string.vertical_meridian
                            : com.belvotro.OptoCharts.R.string.horizontal_meridian).toUpperCase();
                    StringBuilder builder;
                    Object[] args;
                    // A ratio above 100 reports the right eye as 100 - 10000/ratio, so 125 gives
                    // 20. A ratio below 100 reports the left eye as 100 - ratio, so 80 gives 20.
                    if (ratio > 100.0F) {
                        builder = new StringBuilder();
                        builder.append(getString(com.belvotro.OptoCharts.R.string.right_eye));
                        builder.append(" ");
                        args = new Object[]{String.valueOf(Math.round(100.0F - 10000.0F / ratio))};
                        secondText = builder.append(getString(com.belvotro.OptoCharts.R.string.result_aneisokonia, args))
                                .toString();
                    } else if (!(ratio < 100.0F)) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.normal);
                    } else {
                        builder = new StringBuilder();
                        builder.append(getString(com.belvotro.OptoCharts.R.string.left_eye));
                        builder.append(" ");
                        args = new Object[]{String.valueOf(Math.round(100.0F - ratio))};
                        secondText = builder.append(getString(com.belvotro.OptoCharts.R.string.result_aneisokonia, args))
                                .toString();
                    }
                    thirdText = null;
                }
            } else {
                float[] angles = activeTest.getAngles();
                float horizontal = angles[0];
                float vertical = angles[1];
                if (activeTest.getType() == 4) {
                    secondText = getString(com.belvotro.OptoCharts.R.string.vertical_alignment).toUpperCase().replace(" ", "\n");
                    StringBuilder builder = new StringBuilder()
                            .append(getString(com.belvotro.OptoCharts.R.string.if_left)).append("\n")
                            .append(String.valueOf(Math.round(Math.abs(vertical))));
                    StringBuilder builder1;
                    String direction;
                    String leftSuffix;
                    // Type 4 reads a negative vertical angle as up for the left eye, the opposite
                    // sign of types 1 and 2.
                    if (vertical < 0.0F) {
                        builder1 = new StringBuilder();
                        builder1.append("\u00b0 ");
                        direction = getString(com.belvotro.OptoCharts.R.string.up);
                        leftSuffix = builder1.append(direction).append(" ").toString();
                    } else if (!(vertical > 0.0F)) {
                        leftSuffix = "\u00b0";
                    } else {
                        builder1 = new StringBuilder();
                        builder1.append("\u00b0 ");
                        direction = getString(com.belvotro.OptoCharts.R.string.down);
                        leftSuffix = builder1.append(direction).append(" ").toString();
                    }
                    firstText = builder.append(leftSuffix).toString();
                    StringBuilder builder2 = new StringBuilder()
                            .append(getString(com.belvotro.OptoCharts.R.string.if_right)).append("\n")
                            .append(String.valueOf(Math.round(Math.abs(vertical))));
                    StringBuilder builder3;
                    String direction1;
                    String rightSuffix;
                    if (vertical > 0.0F) {
                        builder3 = new StringBuilder();
                        builder3.append("\u00b0 ");
                        direction1 = getString(com.belvotro.OptoCharts.R.string.up);
                        rightSuffix = builder3.append(direction1).append(" ").toString();
                    } else if (!(vertical < 0.0F)) {
                        rightSuffix = "\u00b0";
                    } else {
                        builder3 = new StringBuilder();
                        builder3.append("\u00b0 ");
                        direction1 = getString(com.belvotro.OptoCharts.R.string.down);
                        rightSuffix = builder3.append(direction1).append(" ").toString();
                    }
                    thirdText = builder2.append(rightSuffix).toString();
                } else {
                    firstText = getString(com.belvotro.OptoCharts.R.string.horizontal_alignment).toUpperCase()
                            .replace(" ", "\n");
                    // Type 3 reads a negative horizontal angle as temporal, whereas types 1 and 2
                    // read it as nasal.
                    if (horizontal < 0.0F) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.temporal);
                    } else if (horizontal > 0.0F) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.nasal);
                    } else {
                        secondText = "";
                    }
                    // At zero the line stays empty, with no degree value.
                    if (horizontal != 0.0F) {
                        secondText = secondText + " " + String.valueOf(Math.round(Math.abs(horizontal))) + "\u00b0";
                    }
                    thirdText = null;
                }
            }
        } else {
            float[] angles = activeTest.getAngles();
            float horizontal = angles[0];
            float vertical = angles[1];
            StringBuilder builder = new StringBuilder().append(getString(com.belvotro.OptoCharts.R.string.if_left))
                    .append("\n").append(String.valueOf(Math.round(Math.abs(vertical))));
            StringBuilder builder1;
            String direction;
            String leftSuffix;
            if (vertical > 0.0F) {
                builder1 = new StringBuilder();
                builder1.append("\u00b0 ");
                direction = getString(com.belvotro.OptoCharts.R.string.up);
                leftSuffix = builder1.append(direction).append(" ").toString();
            } else if (!(vertical < 0.0F)) {
                leftSuffix = "\u00b0";
            } else {
                builder1 = new StringBuilder();
                builder1.append("\u00b0 ");
                direction = getString(com.belvotro.OptoCharts.R.string.down);
                leftSuffix = builder1.append(direction).append(" ").toString();
            }
            firstText = builder.append(leftSuffix).toString();
            StringBuilder builder2 = new StringBuilder().append(getString(com.belvotro.OptoCharts.R.string.if_right))
                    .append("\n").append(String.valueOf(Math.round(Math.abs(vertical))));
            StringBuilder builder3;
            String direction1;
            String rightSuffix;
            if (vertical < 0.0F) {
                builder3 = new StringBuilder();
                builder3.append("\u00b0 ");
                direction1 = getString(com.belvotro.OptoCharts.R.string.up);
                rightSuffix = builder3.append(direction1).append(" ").toString();
            } else if (!(vertical > 0.0F)) {
                rightSuffix = "\u00b0";
            } else {
                builder3 = new StringBuilder();
                builder3.append("\u00b0 ");
                direction1 = getString(com.belvotro.OptoCharts.R.string.down);
                rightSuffix = builder3.append(direction1).append(" ").toString();
            }
            thirdText = builder2.append(rightSuffix).toString();
            String side;
            if (horizontal < 0.0F) {
                side = getString(com.belvotro.OptoCharts.R.string.nasal);
            } else if (horizontal > 0.0F) {
                side = getString(com.belvotro.OptoCharts.R.string.temporal);
            } else {
                side = "";
            }
            secondText = horizontal != 0.0F ? side + "\n" + String.valueOf(Math.round(Math.abs(horizontal))) + "\u00b0" : side;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getDialogContext());
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        if (inflater != null) {
            // Types 1, 2 and 4 use the horizontal layout; the others use the standard one.
            view = inflater.inflate(activeTest.getType() != 1 && activeTest.getType() != 2 && activeTest.getType() != 4
                    ? com.belvotro.OptoCharts.R.layout.dialog_test_result
                    : com.belvotro.OptoCharts.R.layout.dialog_test_result_hor, null);
        }
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        // Each line is shown only when its text exists and the layout has the matching view.
        if (firstText != null && view != null) {
            TextView textView = (TextView) view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text1);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setText(firstText);
            }
        }
        if (secondText != null && view != null) {
            TextView textView = (TextView) view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text2);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setText(secondText);
            }
        }
        if (thirdText != null && view != null) {
            TextView textView = (TextView) view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text3);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setText(thirdText);
            }
        }
        dialogBuilder.show();
    }

    private Context getDialogContext() {
        return this;
    }

    /**
     * Only charts 11..20 cycle modes, so chart 10 does not, unlike in nextViewMode.
     */
    private void nextChartMode() {
        if (currentChart > 10 && currentChart <= 20) {
            int index = -1;
            // A selectedMode missing from modeOrder leaves index at -1, so the increment picks the
            // first mode.
            for (int i = 0; i < ChartConstants.modeOrder.length; i++) {
                if (ChartConstants.modeOrder[i] == selectedMode) {
                    index = i;
                    break;
                }
            }
            int nextMode;
            if (index == ChartConstants.modeOrder.length - 1) {
                nextMode = ChartConstants.modeOrder[0];
            } else {
                int[] order = ChartConstants.modeOrder;
                index++;
                nextMode = order[index];
            }
            applyMode(nextMode, false);
            return;
        }
    }

    private void nextChart() {
        int nextChart;
        // Charts outside 11..20 always go to chart 11.
        if (currentChart > 10 && currentChart <= 20) {
            int index = -1;
            for (int i = 0; i < ChartConstants.chartOrder.length; i++) {
                if (ChartConstants.chartOrder[i] == currentChart) {
                    index = i;
                    break;
                }
            }
            // A chart missing from chartOrder, or the last entry, wraps to the first entry. When
            // chart 18 is skipped, the cycle also restarts at the first entry rather than moving
            // past 18.
            if (index >= 0 && index != ChartConstants.chartOrder.length - 1) {
                int[] order = ChartConstants.chartOrder;
                index++;
                // chart 18 is skipped while no base setting is stored
                nextChart = order[index] == 18 && baseSetting == 0 ? ChartConstants.chartOrder[0]
                        : ChartConstants.chartOrder[index];
            } else {
                nextChart = ChartConstants.chartOrder[0];
            }
        } else {
            nextChart = 11;
        }
        showChart(nextChart, false);
    }
}
