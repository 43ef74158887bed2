/*
 * Android activity that shows eye-test charts and maps remote or key presses onto them.
 * updateTrialState keeps a running total of used time in preferences and logs once when the total
 * passes the trial limit. checkActivation builds a device identifier, hashes it and compares the
 * result with the stored code to set the isPro, active, alternate, isFullVersion and duochrome
 * flags. The four press handlers branch on chartType: marker moves for types 11–20, resizing for
 * the extra chart, speed for type 28 and spatial-frequency steps for type 97, unless
 * chartController is animating. nextPlate steps a colour-vision plate test held in
 * activeConnection and rewires five answer buttons on each plate.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.OptoCharts.help.BackService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import widget.CpdChartView;
import chart.ChartController;
import chart.ChartModel;
import chart.CurrentTest;

public class ChartActivity extends f.h_2 implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {

    public SharedPreferences prefs;
    public PowerManager.WakeLock wakeLock;
    public FrameLayout chartFrame;
    public FrameLayout secondFrame;
    public float oknSpeed;
    public int baseSize;
    public int[] cellWidths;
    public int[] cellGaps;
    public int[] chartOrder2;
    public ArrayList chartHistory;
    public boolean isReady = false;
    public int extraChartSize = 0;
    public float accumulatedX = 0;
    public float accumulatedY = 0;
    public float widthScale = 0;
    public float heightScale = 0;
    public int selectedIndex2 = 0;
    public boolean fillEnabled = false;

    // Коллекции для организации кода:
    public final ArrayList<ChartImageView> chartImages = new ArrayList<>();
    public final ArrayList<AppCompatTextView> labelViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();
    public final ArrayList<LinearLayout> menuLayouts = new ArrayList<>();
    public final ArrayList<TextView> extraTextViews = new ArrayList<>();
    public int chartType = 0;
    /**
     * Number of rows that moveSelection uses for downward moves. While it stays -1, any
     * levelPosition satisfies levelPosition >= -2, so BOTTOM always calls stepForward.
     */
    public int chartCount2 = -1;
    public boolean answered = false;
    public boolean animationRunning = false;
    public boolean isPro = false;
    public boolean duochrome = false;
    public boolean alternate = false;
    public boolean flagO = false;
    public int bitmapIndex = 0;
    /**
     * Marker index for each row, read by levelPosition. moveSelection passes these entries to
     * showMarker, so TOP and BOTTOM jump between rows, and at most 11 rows fit.
     */
    public final int[] groupSlots = new int[11];
    public int markerIndex = 0;  // индекс текущего маркера в списке видимых
    public int levelPosition = 0; // позиция в groupSlots
    public boolean active = false;
    /**
     * Chooses which stored code checkActivation reads, and mirrors every chartController move and
     * companion rotation direction.
     */
    public boolean attached = false;
    public boolean isFullVersion = false;
    public boolean isCustomBuild = false;
    /**
     * Non-null while a plate test runs. pressDecrease and pressIncrease return at once in that
     * state, and nextPlate reads and advances its step and plate.
     */
    public CurrentTest activeConnection = null;
    public ChartController chartController = null;
    public CpdChartView cpdView = null;
    /**
     * One minute until updateTrialState replaces it from the stored minute count.
     */
    public int trialDurationMs = 60000;

    public final void updateTrialState() {
        SharedPreferences prefs = getSharedPreferences("purchasestatus", MODE_PRIVATE);
        SharedPreferences prefsSaved = getSharedPreferences("savedsettings", MODE_PRIVATE);

        if (prefs.getBoolean("free", false)) {
            // Minutes are converted to milliseconds, for example freeminutes 5 gives 300000. A
            // missing key counts as 1 minute.
            trialDurationMs = prefsSaved.getInt("freeminutes", 1) * 60000;
        } else {
            trialDurationMs = prefsSaved.getInt("trialminutes", 1) * 60000;
        }

        // past is the used time already counted, in milliseconds. last is the elapsedRealtime
        // value at the previous counted call, and -1 means none has been stored yet.
        long past = prefsSaved.getLong("past", 0);
        long last = prefsSaved.getLong("last", -1);
        long now = SystemClock.elapsedRealtime();

        SharedPreferences.Editor e = prefsSaved.edit();
        long total;

        // On the first call only the baseline is stored and past is reset. The time before this
        // call is not counted.
        if (last == -1) {
            // первый запуск
            e.putLong("last", now);
            e.putLong("past", 0);
            total = past;
        } else if (now > last) {
            // обычное время
            total = past + now - last;

            // Moving the baseline to now makes the next call add only the time since this one. For
            // example, past 20000, last 1000 and now 16000 give total 35000, which is stored as
            // the new past.
            e.putLong("last", now);
            e.putLong("past", total);
        } else {
            // now <= last happens when elapsedRealtime has restarted, as it does at boot. last is
            // left unchanged, so nothing more is counted until elapsedRealtime passes the stored
            // value again.
            total = past;
        }

        e.apply();

        // лог перехода
        if (past < trialDurationMs && total > trialDurationMs) {
            Bundle params = new Bundle();
            // The ANDROID_ID goes into the event bundle under the key "serial".
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            params.putString("serial", deviceId);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.a(params,"trial_end");
            firebaseAnalytics.b("Trial", String.valueOf(false));
            firebaseAnalytics.b("TrialEnd", String.valueOf(true));
        }
    }

    // направление задаётся константой Gravity
    public final void moveSelection(int direction) {
        if (direction == Gravity.RIGHT) {
            if (markerIndex + 1 < chartImages.size() && chartImages.get(markerIndex + 1).getVisibility() == View.VISIBLE) {
                showMarker(markerIndex + 1);
            } else {
                stepForward();
            }
        } else if (direction == Gravity.LEFT) {
            if (markerIndex > 0) {
                showMarker(markerIndex - 1);
            } else {
                stepBackward();
            }
        } else if (direction == Gravity.TOP) {
            if (levelPosition == 0) stepBackward();
            else showMarker(groupSlots[levelPosition - 1]);
        } else if (direction == Gravity.BOTTOM) {
            if (levelPosition >= chartCount2 - 1) stepForward();
            else showMarker(groupSlots[levelPosition + 1]);
        }
    }

    public final void checkActivation() {
        // On old builds, the activation check stops with a toast unless READ_PHONE_STATE is
        // granted. The telephony lookup below needs that permission.
        if (getResources().getBoolean(R.bool.oldbuild)) {
            if (b0.a_2.a(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ToastHelper.show(this, getString(R.string.permission_error));
                return;
            }
        }

        SharedPreferences prefs = getSharedPreferences("purchasestatus", MODE_PRIVATE);
        // The stored activation code, or "" if none is saved. attached picks the plus code over
        // the plain one.
        String code = prefs.getString(attached ? "propluscode" : "procode", "");
        // Read once here and used only after the simulate decision, to rewrite a real device
        // serial.
        boolean emulator = prefs.getBoolean("activecc", false);

        // --- получить серийник или симулировать ---
        String serial = null;
        // Starts true, so builds that skip the telephony block always take the crashcode branch
        // below.
        boolean simulate = true;

        // --- СТАРАЯ СБОРКА: серийник устройства ---
        if (getResources().getBoolean(R.bool.oldbuild)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                ToastHelper.show(this, getString(R.string.code_error));
                return;
            }
            try {
                // Stays false only when the IMEI lookup below returns a non-empty value.
                simulate = false;
                int sdkInt = Build.VERSION.SDK_INT;

                // для Android < 10 пытаемся получить IMEI
                if (sdkInt < Build.VERSION_CODES.Q) {
                    // The IMEI is tried only below Android 10. From Q on, serial stays null and
                    // the code falls through to the build serial.
                    serial = tm.getDeviceId();
                }

                // если IMEI не получен или мы на версии >= Q — пытаемся Build.getSerial или Build.SERIAL
                if (serial == null || serial.isEmpty()) {
                    // Any fallback to the build serial marks the identifier as simulated.
                    simulate = true;
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        serial = Build.getSerial();
                    } else {
                        //noinspection deprecation
                        serial = Build.SERIAL;
                    }
                }

            } catch (Exception ignored) {
                // A thrown exception, for example a SecurityException from Build.getSerial without
                // permission, also leaves simulate true. serial keeps whatever value it had before
                // the throw.
                simulate = true;
            }
        }

        // --- ПОЛУЧЕНИЕ ANDROID ID и основной код ---

        if (serial == null || serial.equals("unknown") || serial.isEmpty()) {
            // "unknown" is the platform's placeholder for an unreadable build serial. In that
            // case, and when serial is null or empty, the ANDROID_ID is used instead.
            String secureId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            serial = secureId;

            if (isCustomBuild && serial.equals("1234567890")) {
                String mac = ToastHelper.getDeviceAddress(this);
                // The address is used only if it is longer than 6 characters and has no "00:00:00"
                // run. For example, "AA:BB:CC:DD:EE:FF" becomes "#AABBCCDDEEFF".
                if (mac != null && !mac.contains("00:00:00") && !mac.isEmpty() && mac.length() > 6) {
                    serial = "#" + mac.replaceAll(":", "");
                }
            }
        }

        // если симулируем - добавляем crashcode
        if (!simulate) {
            // A real IMEI that ToastHelper.isValidId rejects is also treated as simulated.
            simulate = !ToastHelper.isValidId(serial);
        }
        if (simulate) {
            // Uses the field prefs, not the local purchase-status prefs, so the field must be set
            // before this runs. The stored crashcode, 0 by default, is appended to the value built
            // from serial.
            serial = r.g_2.e(serial, "c").append(String.valueOf(this.prefs.getInt("crashcode", 0))).toString();
        }

        // A real identifier is rewritten in a similar way only when the activecc flag is set. This
        // branch and the previous one never both run.
        if (!simulate && emulator) {
            serial = r.g_2.d(serial).append(String.valueOf(this.prefs.getInt("crashcode", 0))).toString();
        }

        b9.g_2.a().d(serial);

        // Custom builds record the final identifier, the ANDROID_ID, the current time and fixed
        // APK version fields in a map, under a path keyed by that identifier.
        if (isCustomBuild) {
            final o9.g_2 ev4 = o9.i_2.a()
                    .b("OptoChartsPlus")
                    .d(getResources().getString(R.string.agent))
                    .d("ProDevices").d(serial).d("LastConnection");
            HashMap data4 = new HashMap<>();
            data4.put("time", new Date().toString());
            data4.put("DeviceID", serial);
            data4.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            data4.put("APKversion", 40);
            data4.put("APKsubversion", 0);
            ev4.h(data4);
        }


        // считаем хеш
        boolean includeDualChrome = code.contains("@");
        // An "@" in the stored code asks for the dual-chrome variant of the hash. The marker is
        // stripped before the comparison below.
        String hash = ToastHelper.buildActivationCode(this, serial, includeDualChrome);

        // сравниваем
        if (code == "") {
            ToastHelper.show(this, getString(R.string.please_activate));
            return;
        } else if (hash == "null") {
            ToastHelper.show(this, getString(R.string.version_error));
            return;
        } else {
            // A match grants pro and active status and clears duochrome. An "@" code also sets
            // isFullVersion and alternate, while a plain code sets alternate only when attached.
            if (code.replace("@", "").equals(hash)) {
                if (code.contains("@")) {
                    isFullVersion = true;
                    alternate = true;
                } else if (attached) {
                    alternate = true;
                }
                isPro = true;
                duochrome = false;
                active = true;
            } else if (code.contains("!")) {
                String hash2 = ToastHelper.buildActivationCode(this, serial + "!", false);
                if (code.replace("!","").replace("%","").equals(hash2) && attached) {
                    duochrome = true;
                    active = false;
                }
            }
        }

    }



    public final void decreaseSize() {

        // For letter charts, 11–20, this key steps forward to the next chart, or moves one row
        // down when flagO is set.
        if (chartType > 10 && chartType <= 20) {
            if (!flagO) stepForward();
            else moveSelection(Gravity.BOTTOM);
        } else if ((chartType > 20 && chartType <= 30) || (chartType > 95 && chartType <= 99) || chartType == 93) {
            // While an animation runs, the key moves the controller instead of resizing, and the
            // new controller state is applied to the extra chart.
            if (chartController != null && animationRunning) {
                if (attached) chartController.moveUp();
                else chartController.moveDown();
                applyExtraChart(chartController.getState());
            } else {
                if (chartType == 28) { //FOSV
                    // Type 28 shrinks baseSize by 30% and keeps the speed, for example 100 becomes
                    // 70.
                    resizeChart(Math.round(baseSize*0.7f), oknSpeed);
                } else if (chartType == 97) {
                    cpdView.nextStep();
                    // The status line shows the spatial frequency after cpdView steps.
                    setStatusText(String.valueOf(cpdView.getCpd()) + " cpd");
                } else {
                    ImageView iv = findViewById(R.id.extrachart);
                    // The image shrinks by 20% but never below 20 scale units. For example, width
                    // 500 and widthScale 10 give max(200, 400) = 400.
                    int newW = (int) Math.max(widthScale * 20, iv.getWidth() * 0.8f);
                    int newH = (int) Math.max(heightScale * 20, iv.getHeight() * 0.8f);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newW, newH);
                    // Top and left margins keep the resized image centred in chartFrame.
                    int top = (int) ((chartFrame.getHeight() - newH) / 2f);
                    lp.setMargins((int) ((chartFrame.getWidth() - newW) / 2f), top, 0, 0);
                    iv.setLayoutParams(lp);
                    iv.requestLayout();
                    View v2 = findViewById(R.id.extrachartcompanion);
                    if (chartType == 21 && v2.getVisibility() == View.VISIBLE) {
                        // The companion stays square, with its side a fixed fraction of the new
                        // chart width. Its top is placed relative to the chart's top edge, so it
                        // tracks the chart when the chart is resized.
                        int compW = (int) (newW * 566f / 1474f);
                        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(compW, compW);
                        lp2.setMargins((int) ((chartFrame.getWidth() - compW) / 2f), (int) (newW * 0.83649933f + top - compW), 0, 0);
                        v2.setLayoutParams(lp2);
                        v2.requestLayout();
                    }
                    // Type 26 also keeps the new width in extraChartSize.
                    if (chartType == 26) extraChartSize = newW;
                    SharedPreferences.Editor c2 = prefs.edit();
                    // Saved per chart type under "sizeextrachart_<type>", for example
                    // "sizeextrachart_21", so each chart keeps its own size.
                    c2.putInt("sizeextrachart_" + String.valueOf(chartType), newW);
                    c2.apply();
                }
            }
        }
    }

    public final void pressDecrease() {
        // Ignored while a plate test is running, so the answer buttons alone control that test.
        if (activeConnection != null) return;
        if (chartController != null && animationRunning) {
            if (attached) chartController.moveRight();
            else chartController.moveLeft();
            applyExtraChart(chartController.getState());
        } else {
            // pressDecrease sets this flag to true before branching, and pressIncrease sets it to
            // false.
            isReady = true;
            if (chartType == 28) {
                // Speed is multiplied by 0.7 here and divided by 0.7 in pressIncrease, so one
                // press each way restores it: 10 becomes 7 and then about 10 again.
                resizeChart(baseSize, oknSpeed * 0.7f);
            } else if (chartType > 10 && chartType <= 20 && flagO) {
                moveSelection(Gravity.LEFT);
            } else if (chartType == 21 && findViewById(R.id.extrachartcompanion).getVisibility() == View.VISIBLE && bitmapIndex > 0 && fillEnabled) {
                // The companion turns in 5-degree steps, with the sign set by attached. This
                // happens only when the companion is visible, bitmapIndex > 0 and fillEnabled is
                // set.
                rotateCompanion(attached ? -5f : 5f);
            } else {
                refreshTestView();
            }
        }
    }

    public final void pressIncrease() {
        // Same early return as in pressDecrease during a plate test.
        if (activeConnection != null) return;
        if (chartController != null && animationRunning) {
            if (attached) chartController.moveLeft();
            else chartController.moveRight();
            applyExtraChart(chartController.getState());
        } else {
            isReady = false;
            if (chartType == 28) {
                resizeChart(baseSize, (oknSpeed / 0.7f));
            } else if (chartType > 10 && chartType <= 20 && flagO) {
                moveSelection(Gravity.RIGHT);
            } else if (chartType == 21 && findViewById(R.id.extrachartcompanion).getVisibility() == View.VISIBLE && bitmapIndex > 0 && fillEnabled) {
                rotateCompanion(attached ? 5f : -5f);
            } else {
                refreshTestView();
            }
        }
    }

    public final void increaseSize() {
        if (chartType > 10 && chartType <= 20) {
            // The mirror of decreaseSize: for letter charts it steps back to the previous chart,
            // or moves one row up when flagO is set.
            if (!flagO) stepBackward();
            else moveSelection(Gravity.TOP);
        } else if ((chartType > 20 && chartType <= 30) || (chartType > 95 && chartType <= 99) || chartType == 93) {
            if (chartController != null && animationRunning) {
                if (attached) chartController.moveDown();
                else chartController.moveUp();
                applyExtraChart(chartController.getState());
            } else {
                if (chartType == 28) { //FOSV
                    // The inverse of the 0.7 shrink, so 70 gives Math.round(100.0) = 100.
                    resizeChart(Math.round(baseSize/0.7f), oknSpeed);
                } else if (chartType == 97) {
                    // Steps the cpd view back one entry of scaleSteps and stops at index 0. It
                    // then recomputes the grid from the view size, for example width 1000 at scale
                    // 25 gives 40 columns.
                    if (cpdView.stepIndex > 0) {
                        cpdView.stepIndex--;
                        cpdView.scale = cpdView.scaleSteps[cpdView.stepIndex];
                        cpdView.cellCols = Math.round(cpdView.viewWidth / cpdView.scale);
                        cpdView.cellRows = Math.round(cpdView.viewHeight / cpdView.scale);
                        cpdView.invalidate();
                    }
                    setStatusText(String.valueOf(cpdView.getCpd()) + " cpd");
                } else {
                    ImageView iv = findViewById(R.id.extrachart);
                    // The image grows by 25% with the same floor as shrinking, and each side is
                    // capped at 5 pixels less than the frame.
                    int newW = (int) Math.max(iv.getWidth() * 1.25f, widthScale * 20);
                    int newH = (int) Math.max(iv.getHeight() * 1.25f, widthScale * 20);
                    newW = Math.min(chartFrame.getWidth() - 5, newW);
                    newH = Math.min(chartFrame.getHeight() - 5, newH);
                    // The resize is applied when neither new side exceeds the frame's width or
                    // height, or when the current image is not above its minimum size. Otherwise
                    // the press does nothing.
                    if (!(newH > chartFrame.getWidth() || newW > chartFrame.getWidth() || newW > chartFrame.getHeight() || newH > chartFrame.getHeight()) || !(iv.getWidth() > widthScale * 20) || !(iv.getHeight() > heightScale * 20)) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newW, newH);
                        newW = (int) Math.max(newW, widthScale * 20);
                        newH = (int) Math.max(newH, heightScale * 20);
                        int top = (int) ((chartFrame.getHeight() - newH) / 2f);
                        lp.setMargins((int) ((chartFrame.getWidth() - newW) / 2f), top, 0, 0);
                        iv.setLayoutParams(lp);
                        iv.requestLayout();
                        // The companion is resized and persisted with the same rules as in
                        // decreaseSize.
                        View v2 = findViewById(R.id.extrachartcompanion);
                        if (chartType == 21 && v2.getVisibility() == View.VISIBLE) {
                            int compW = (int) (newW * 566f / 1474f);
                            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(compW, compW);
                            lp2.setMargins((int) ((chartFrame.getWidth() - compW) / 2f), (int) (newW * 0.83649933f + top - compW), 0, 0);
                            v2.setLayoutParams(lp2);
                            v2.requestLayout();
                        }
                        if (chartType == 26) extraChartSize = newW;
                        SharedPreferences.Editor c2 = prefs.edit();
                        c2.putInt("sizeextrachart_" + String.valueOf(chartType), newW);
                        c2.apply();
                    }
                }
            }
        }
    }

    public final void nextPlate() {
        ImageView iv = findViewById(R.id.extrachart);
        int num = -1;
        // In sequential order the test advances one plate at a time up to plate 17. After that,
        // num stays -1 and the result is shown.
        if (!activeConnection.randomOrder) { // пластины по порядку
            if (activeConnection.plate < 17) {
                activeConnection.step++;
                num = CurrentTest.plateImages[++activeConnection.plate];
            }
        } else {
            Random rand = new Random();
            // In random order each step picks one plate from a fixed group: step 0 gives plate 1,
            // step 1 gives 2–3, step 2 gives 4–7, step 3 gives 8–9, step 4 gives 10–13 and step 5
            // gives 14–15. Step 6 and later match no case, so num stays -1.
            switch (activeConnection.step) {
                case 0: {
                    activeConnection.step++;
                    activeConnection.plate = 1;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
                case 1: {
                    int p1 = rand.nextInt(2);
                    activeConnection.step++;
                    activeConnection.plate = p1+2;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
                case 2: {
                    int p2 = rand.nextInt(4);
                    activeConnection.step++;
                    activeConnection.plate = p2+4;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
                case 3: {
                    int p3 = rand.nextInt(2);
                    activeConnection.step++;
                    activeConnection.plate = p3+8;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
                case 4: {
                    int p4 = rand.nextInt(4);
                    activeConnection.step++;
                    activeConnection.plate = p4+10;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
                case 5: {
                    int p5 = rand.nextInt(2);
                    activeConnection.step++;
                    activeConnection.plate = p5+14;
                    num = CurrentTest.plateImages[activeConnection.plate];
                    break;
                }
            }
        }
        // The test ends when no plate was chosen or when the image table holds a non-positive
        // entry.
        if (num <= 0) {
            showColorVisionResult();
            return;
        }
        String[] options = null;

        // Each plate offers five labelled choices, and the last one is always "--".
        switch (activeConnection.plate) {
            case 1: options = new String[] {"7", "9", "12", "20", "--"}; break;
            case 2: options = new String[] {"3", "8", "7", "5", "--"}; break;
            case 3: options = new String[] {"29", "18", "70", "45", "--"}; break;
            case 4: options = new String[] {"3", "6", "2", "5", "--"}; break;
            case 5: options = new String[] {"3", "5", "8", "27", "--"}; break;
            case 6: options = new String[] {"15", "2", "8", "17", "--"}; break;
            case 7: options = new String[] {"56", "21", "28", "74", "--"}; break;
            case 8: options = new String[] {"6", "12", "3", "50", "--"}; break;
            case 9: options = new String[] {"9", "45", "22", "8", "--"}; break;
            case 10: options = new String[] {"3", "4", "5", "6", "--"}; break;
            case 11: options = new String[] {"4", "5", "6", "7", "--"}; break;
            case 12: options = new String[] {"26", "16", "70", "46", "--"}; break;
            case 13: options = new String[] {"73", "15", "8", "3", "--"}; break;
            case 14: options = new String[] {"5", "19", "88", "33", "--"}; break;
            case 15: options = new String[] {"54", "5", "4", "45", "--"}; break;
            case 16: options = new String[] {"2", "26", "6", "62", "--"}; break;
            case 17: options = new String[] {"24", "2", "42", "4", "--"}; break;
        }
        // A plate outside 1–17 leaves the previous buttons unchanged.
        if (options == null) return;
        final String[] choices = options;
        loadChartImage(iv, num);
        setStatusText("Plate\n" + String.valueOf(activeConnection.plate));
        Button btn1 = findViewById(R.id.choice_1);
        btn1.setText(choices[0]);
        // Each press passes the button's label to checkAnswer. A correct answer calls nextPlate
        // again, which replaces these listeners. A wrong answer ends the test with the result
        // screen.
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activeConnection.checkAnswer(choices[0])) nextPlate();
                else showColorVisionResult();
            }
        });
        btn1.requestFocus();
        Button btn2 = findViewById(R.id.choice_2);
        btn2.setText(choices[1]);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activeConnection.checkAnswer(choices[1])) nextPlate();
                else showColorVisionResult();
            }
        });
        Button btn3 = findViewById(R.id.choice_3);
        btn3.setText(choices[2]);
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activeConnection.checkAnswer(choices[2])) nextPlate();
                else showColorVisionResult();
            }
        });
        Button btn4 = findViewById(R.id.choice_4);
        btn4.setText(choices[3]);
        btn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activeConnection.checkAnswer(choices[3])) nextPlate();
                else showColorVisionResult();
            }
        });
        Button btn5 = findViewById(R.id.choice_5);
        btn5.setText(choices[4]);
        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activeConnection.checkAnswer(choices[4])) nextPlate();
                else showColorVisionResult();
            }
        });
        // Focus is moved back to the first choice after all five buttons are set up.
        btn1.requestFocus();
    }

}
