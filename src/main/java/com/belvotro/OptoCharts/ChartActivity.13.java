/*
 * Runs a full-screen chart screen driven by hardware keys, touches and messages from a bound
 * background service. onStart binds BackService and onStop unbinds it, and the connection
 * registers this activity as the service's listener and callback so that remote messages arrive in
 * onMessage. onResume compares stored preferences with the fields to choose between a cheap
 * refresh and recreate(). Key input is split across onKeyDown (which starts tracking),
 * onKeyLongPress and onKeyUp; these share the longPressHandled flag so one press does not fire
 * both a long and a short action, and most branches end in dispatchCommand with a numeric command.
 * nextRow advances the visible row, or the contrast level, using rowStep, rowsVisible and
 * rowLetterCounts.
 */
package com.belvotro.OptoCharts;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.OptoCharts.help.BackService;
import java.security.MessageDigest;
import java.util.ArrayList;
import chartdata.ChartResources;
import model.ChartModel;
import remote.RemoteMessage;

/**
 * The activity itself is the ChartModel callback, the service listener and the ServiceConnection,
 * so bindService and both service fields all point back at this one instance.
 */
public class ChartActivity extends f.h_2 implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {

    public int unitSize;
    public CountDownTimer idleTimer;
    public SharedPreferences prefs;
    public ChartModel chartModel;
    public PowerManager.WakeLock wakeLock;
    public BackService backService;
    public FrameLayout chartFrame;
    /**
     * Letters per row; nextRow treats a row with 0 letters as unusable, giving a no_space toast at
     * row 0 and a silent stop in the single-step view modes.
     */
    public int[] rowLetterCounts;
    /**
     * Rows that fit on screen starting from each row; nextRow uses it to size rowStep and, in
     * alwaysFull mode, to step back until the remaining rows fill the screen.
     */
    public int[] rowsVisible;
    public int[] rowOffsets;
    public int[] rowOrder;
    /**
     * Indexed by row in nextRow's grouped mode; each entry is a ToastHelper.ChartGroup whose row
     * field is the row to jump to, and a null entry makes the move do nothing.
     */
    public ArrayList rowGroups;
    /**
     * When non-null, onKeyUp asks mapKeyToCode for a command first and falls back to its built-in
     * mappings only when the result is 0 or less.
     */
    public ArrayList<Integer> remoteButtonCodes;
    /**
     * Key code taken from the intent in onNewIntent; onResume replays it as an ACTION_DOWN
     * KeyEvent once the chart is ready, then resets it to 0.
     */
    public int clickedKey = 0;
    public boolean keepScreenOn = false;
    /**
     * Both initializers assign the ChartResources arrays by reference, so writing an element
     * through these fields changes the shared arrays too.
     */
    public float[] rowSizes = ChartResources.rowSizes;
    public String[] rowLabels = ChartResources.rowLabels;
    public boolean groupedRows = true;
    public boolean fanBlockEnabled = false;
    public int currentRow = 0;
    public int contrastLevel = 0;
    public int chartType = 0;
    public int viewMode = 0;
    public int currentUnit = 0;
    public int letterSet = 51;
    public int regionalChart = 0;
    /**
     * Single drawable by default; onResume replaces it with raw resource ids whenever the
     * "defaultregional" preference is 0.
     */
    public int[] regionalCharts = {R.drawable.chart_e};
    public int fillMode = 41;
    public int maxColumns = 6;
    public int maxRows = 3;
    /**
     * Rows moved per nextRow call and also the increment for contrastLevel; it starts at -1, and
     * the free-mode branch of nextRow resets it to min(rowsVisible[row], maxRows) after each move.
     */
    public int rowStep = -1;
    public boolean chartReady = false;
    public boolean chartLoaded = false;
    public boolean contrastMode = false;
    public boolean menuVisible = true;
    public boolean submenuVisible = false;
    public boolean autoPlay = false;
    public boolean overlayVisible = false;
    public boolean mirrored = false;
    public boolean casted = false;
    public boolean isPro = false;
    public boolean isLite = false;
    public boolean isProPlus = false;
    public boolean alwaysFull = false;
    public boolean whiteSlider = false;
    /**
     * Last applied distances; onResume compares them, together with mirrored, casted and spacing,
     * against the preferences and calls recreate() on any difference.
     */
    public int distanceFeet = 0;
    public int distanceCm = 0;
    public int currentSize = 0;
    public int defaultStep = 0;
    public int currentFont = 1;
    public boolean isActive = false;
    public boolean remoteMode = false;
    public int spacing = 1;
    /**
     * View ids clicked by onTouchEvent in remote mode, the submenu id while the submenu is visible
     * and otherwise the menu id; 0 means nothing is clicked.
     */
    public int menuActionId = 0;
    public int submenuActionId = 0;
    public boolean imageMode = false;
    /**
     * Set from type-3 remote messages in onMessage just before command 93 is dispatched.
     */
    public Bitmap remoteImage = null;
    /**
     * Set when onKeyLongPress handles a key, so the matching onKeyUp returns early instead of also
     * running the short-press action, and cleared there.
     */
    public boolean longPressHandled = false;
    /**
     * While this is 0 or more, onTouchEvent hands events straight to the superclass, bypassing
     * both the remote-mode clicks and chartModel.
     */
    public int activeTouchId = -1;

    @Override
    public final void onDestroy() {
        // Drops the service's references to this activity so later service events no longer reach
        // it once it is destroyed.
        BackService service = backService;
        if (service != null) {
            service.listener = null;
            service.callback = null;
        }
        releaseResources();
        super.onDestroy();
    }

    // Key codes: 92/93 page up/down, 24/25 volume up/down, 4 back, 82 menu, 66 enter, 23 d-pad center
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Page up/down, key code 0, back, menu, enter and d-pad center are always tracked; volume
        // keys are tracked only in remote mode with no menu or submenu showing. startTracking is
        // what lets onKeyLongPress fire, and returning true consumes the down event; all other
        // keys, including volume keys outside remote mode, go to the superclass.
        if (keyCode != 92 && keyCode != 93 && (keyCode != 24 || !remoteMode || menuVisible || submenuVisible)
                && (keyCode != 25 || !remoteMode || menuVisible || submenuVisible) && keyCode != 0 && keyCode != 4
                && keyCode != 82 && keyCode != 66 && keyCode != 23) {
            return super.onKeyDown(keyCode, event);
        }
        event.startTracking();
        return true;
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-press mapping: 0 opens the shortcut intent, back sends 65, enter sends 82, menu 67,
        // page up 32 on "AndroidTV" else 73, page down 33 or 74, volume up 102 and volume down
        // 114; every handled case sets longPressHandled.
        if (keyCode != 0) {
            if (keyCode != 4) {
                if (keyCode != 66) {
                    if (keyCode == 82) {
                        dispatchCommand(67, false);
                        longPressHandled = true;
                        return true;
                    }
                    if (keyCode == 92) {
                        if (prefs.getString("remotebuttonsmode", "").equals("AndroidTV")) {
                            dispatchCommand(32, false);
                        } else {
                            dispatchCommand(73, false);
                        }
                        longPressHandled = true;
                        return true;
                    }
                    if (keyCode == 93) {
                        if (prefs.getString("remotebuttonsmode", "").equals("AndroidTV")) {
                            dispatchCommand(33, false);
                        } else {
                            dispatchCommand(74, false);
                        }
                        longPressHandled = true;
                        return true;
                    }
                    switch (keyCode) {
                        // Breaking out of the switch falls through to dispatchCommand(82), the
                        // same action as a long-pressed enter.
                        case 23:
                            break;
                        case 24:
                            dispatchCommand(102, false);
                            longPressHandled = true;
                            return true;
                        case 25:
                            dispatchCommand(114, false);
                            longPressHandled = true;
                            return true;
                        default:
                            return super.onKeyLongPress(keyCode, event);
                    }
                }
                dispatchCommand(82, false);
                longPressHandled = true;
                return true;
            }
            dispatchCommand(65, false);
            longPressHandled = true;
            return true;
        }
        // The mirroring hint is shown only while "shortcut_package" is empty; getShortcutIntent is
        // called twice, once for the null check and once to start the activity.
        if (getShortcutIntent() != null) {
            if (prefs.getString("shortcut_package", "").isEmpty()) {
                ToastHelper.showMessage(this,
                        "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
            }
            startActivity(getShortcutIntent());
        }
        longPressHandled = true;
        return true;
    }

    @Override
    public final boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Swallows multiple-key events so they never reach the superclass.
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back, in priority order: end after a long press, stop autoplay (65), close the overlay
        // (66), hide the menu, hide the submenu in remote mode, show the menu in remote mode; only
        // when none applies does the superclass see it.
        if (keyCode == 4) {
            if (longPressHandled) {
                longPressHandled = false;
                return true;
            }
            longPressHandled = false;
            if (autoPlay) {
                dispatchCommand(65, false);
                return true;
            }
            if (overlayVisible) {
                dispatchCommand(66, false);
                return true;
            }
            if (menuVisible) {
                showMenu(false);
                return true;
            }
            if (submenuVisible && remoteMode) {
                hideSubmenu();
                return true;
            }
            if (remoteMode) {
                showMenu(true);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        // Key code 0 clears a pending long press; otherwise it sends 65 while autoplaying, else
        // 66.
        if (keyCode == 0) {
            if (longPressHandled) {
                longPressHandled = false;
                return true;
            }
            if (autoPlay) {
                dispatchCommand(65, false);
                return true;
            }
            dispatchCommand(66, false);
            return true;
        }
        // The menu key uses the same autoplay and overlay precedence as back, then sends 64.
        if (keyCode == 82) {
            if (longPressHandled) {
                longPressHandled = false;
                return true;
            }
            if (autoPlay) {
                dispatchCommand(65, false);
                return true;
            }
            if (overlayVisible) {
                dispatchCommand(66, false);
                return true;
            }
            dispatchCommand(64, false);
            return true;
        }
        boolean menuOpen = menuVisible;
        // Enter or d-pad center acts on the chart only with no menu showing; with a menu open they
        // fall through to the superclass at the end so normal focus navigation handles them.
        if (!menuOpen && !submenuVisible && (keyCode == 66 || keyCode == 23)) {
            if (longPressHandled) {
                longPressHandled = false;
                return true;
            }
            if (autoPlay) {
                dispatchCommand(65, false);
                return true;
            }
            if (overlayVisible) {
                dispatchCommand(66, false);
                return true;
            }
            // A positive code from mapKeyToCode overrides every built-in action below.
            if (remoteButtonCodes != null) {
                int command = mapKeyToCode(keyCode);
                if (command > 0) {
                    dispatchCommand(command, false);
                    return true;
                }
            }
            // With the customSettings resource true, enter always sends 69 and the fan-block
            // toggle is never reached.
            if (getResources().getBoolean(R.bool.customSettings)) {
                dispatchCommand(69, false);
                return true;
            }
            // Center/enter toggles the fan block when the companion chart is shown
            if (chartType == 21 && findViewById(R.id.extrachartcompanion).getVisibility() == 0
                    && currentSize > 0) {
                // Turning the block on needs isActive or isLite, otherwise showProDialog runs;
                // turning it off has no such check. The hint text depends on remoteMode.
                if (!fanBlockEnabled) {
                    if (!isActive && !isLite) {
                        showProDialog("Fan block");
                    } else {
                        ToastHelper.showMessage(this,
                                getString(remoteMode ? R.string.rotate_block_swipe
                                : R.string.rotate_block_click));
                        fanBlockEnabled = true;
                    }
                } else {
                    fanBlockEnabled = false;
                }
            } else {
                // Any other chart type, or a hidden companion view, or a size of 0, sends 70.
                dispatchCommand(70, false);
            }
            return true;
        }
        // The power key goes to the superclass untouched.
        if (keyCode == 26) {
            return super.onKeyUp(keyCode, event);
        }
        // D-pad arrows, center and enter reach the superclass only while a menu or submenu is
        // open; every other key enters this block and is consumed by the return true, whether or
        // not it is mapped.
        if (keyCode != 20 && keyCode != 22 && keyCode != 21 && keyCode != 19 && keyCode != 23 && keyCode != 66
                || !menuOpen && !submenuVisible) {
            // Remote-mode page and volume keys share back's precedence, close any open menu, then
            // try mapKeyToCode before the fixed mappings below.
            if ((keyCode == 93 || keyCode == 92 || keyCode == 24 || keyCode == 25) && remoteMode) {
                if (longPressHandled) {
                    longPressHandled = false;
                    return true;
                }
                longPressHandled = false;
                if (autoPlay) {
                    dispatchCommand(65, false);
                    return true;
                }
                if (overlayVisible) {
                    dispatchCommand(66, false);
                    return true;
                }
                if (menuOpen || submenuVisible) {
                    showMenu(false);
                }
                if (remoteButtonCodes != null) {
                    int command = mapKeyToCode(keyCode);
                    if (command > 0) {
                        dispatchCommand(command, false);
                        return true;
                    }
                }
                // Fixed mappings: volume up 32 on TVBox else 102; volume down 33 on TVBox, 70 with
                // customSettings, else 114; page up 34 on TVBox or AndroidTV, 69 with
                // customSettings, else 73; page down 31 on TVBox or AndroidTV, 68 with
                // customSettings, else 74.
                if (keyCode != 24) {
                    if (keyCode != 25) {
                        if (keyCode != 92) {
                            if (keyCode == 93) {
                                if (!prefs.getString("remotebuttonsmode", "").equals("TVBox")
                                        && !prefs.getString("remotebuttonsmode", "").equals("AndroidTV")) {
                                    if (getResources().getBoolean(R.bool.customSettings)) {
                                        dispatchCommand(68, false);
                                    } else {
                                        dispatchCommand(74, false);
                                    }
                                } else {
                                    dispatchCommand(31, false);
                                }
                            }
                        } else if (!prefs.getString("remotebuttonsmode", "").equals("TVBox")
                                && !prefs.getString("remotebuttonsmode", "").equals("AndroidTV")) {
                            if (getResources().getBoolean(R.bool.customSettings)) {
                                dispatchCommand(69, false);
                            } else {
                                dispatchCommand(73, false);
                            }
                        } else {
                            dispatchCommand(34, false);
                        }
                    } else if (prefs.getString("remotebuttonsmode", "").equals("TVBox")) {
                        dispatchCommand(33, false);
                    } else if (getResources().getBoolean(R.bool.customSettings)) {
                        dispatchCommand(70, false);
                    } else {
                        dispatchCommand(114, false);
                    }
                } else if (prefs.getString("remotebuttonsmode", "").equals("TVBox")) {
                    dispatchCommand(32, false);
                } else {
                    dispatchCommand(102, false);
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing "clicked" extra resets clickedKey to 0, dropping any key saved by an earlier
        // intent.
        if (intent != null) {
            clickedKey = intent.getIntExtra("clicked", 0);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the idle countdown while the activity is not in the foreground.
        CountDownTimer timer = idleTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service gets every permission result first; only request code 1 goes on to the
        // phone-state check.
        BackService service = backService;
        if (service != null) {
            service.onPermissionsResult(requestCode, grantResults);
        }
        if (requestCode != 1) {
            return;
        }
        // A nonzero result for READ_PHONE_STATE shows permission_error and skips checkActivation.
        if (b0.a_2.a(this, "android.permission.READ_PHONE_STATE") != 0) {
            ToastHelper.showMessage(this, getString(R.string.permission_error));
            return;
        }
        checkActivation();
    }

    @Override
    public final void onResume() {
        super.onResume();
        BackService service = backService;
        if (service != null) {
            // Covers resumes with the service already bound; a fresh connection is synced in
            // onServiceConnected instead.
            updateConnectionState(service.connectionState);
        }
        if (keepScreenOn) {
            // 128 is FLAG_KEEP_SCREEN_ON, which onStop clears again.
            getWindow().addFlags(128);
        }
        loadSettings();
        // Build the regional chart list from the letters chosen in the settings
        if ((regionalChart = prefs.getInt("defaultregional", 0)) == 0) {
            // Walks A to Z in order, so the list is alphabetical whatever order the preference
            // uses and each letter appears once; the default 17-letter string yields 17 ids.
            // Characters outside A to Z are ignored, and getIdentifier returns 0 for a letter with
            // no chart_r_ raw resource.
            ArrayList<Integer> list = new ArrayList<>();
            String regionalLetters = prefs.getString("regionalalphabet", "ACDEFHKLNOPRTUVXZ").toUpperCase();
            char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            for (char letter : alphabet) {
                Character character = letter;
                if (regionalLetters.contains(character.toString())) {
                    list.add(Integer.valueOf(getResources()
                            .getIdentifier("chart_r_" + character.toString().toLowerCase(), "raw", getPackageName())));
                }
            }
            regionalCharts = new int[list.size()];
            for (int index = 0; index < regionalCharts.length; index++) {
                regionalCharts[index] = list.get(index);
            }
        }
        int feet = prefs.getInt("distancef", 20);
        int cm = prefs.getInt("distancecm", 600);
        boolean isMirrored = prefs.getBoolean("mirrored", false);
        boolean isCasted = prefs.getBoolean("casted", false);
        // A cast display has its own distances, each falling back to the ordinary distance and
        // then to 20 ft or 600 cm.
        if (isCasted) {
            SharedPreferences preferences = prefs;
            cm = preferences.getInt("castdistancecm", preferences.getInt("distancecm", 600));
            SharedPreferences preferences1 = prefs;
            feet = preferences1.getInt("castdistancef", preferences1.getInt("distancef", 20));
        }
        // Spacing is rounded to an int: 1.4 stays 1 and 1.5 becomes 2, so a change within the same
        // rounded value does not trigger a rebuild.
        int newSpacing = Math.round(prefs.getFloat("defaultspacing", 1.0F));
        // Any change to distance, mirroring, casting or spacing needs a full rebuild
        if (feet == distanceFeet && cm == distanceCm && (!isMirrored || mirrored) && (isMirrored || !mirrored)
                && (!isCasted || casted) && (isCasted || !casted) && newSpacing == spacing) {
            int rows = prefs.getInt("maxrows", 3);
            int units = prefs.getInt("unitsize", 0);
            int step = prefs.getInt("defaultstep", 0);
            // customSettings forces step 2, so the stored "defaultstep" is ignored in that build;
            // the unit size only counts in remote mode.
            int effectiveStep = getResources().getBoolean(R.bool.customSettings) ? 2 : step;
            if (rows == maxRows && effectiveStep == defaultStep && (!remoteMode || units == unitSize)) {
                maxColumns = prefs.getInt("maxcolumns", 3);
                alwaysFull = prefs.getBoolean("alwaysfull", true);
                whiteSlider = prefs.getBoolean("whiteslider", remoteMode);
                // 4614 combines the immersive-sticky, layout-hide-navigation, fullscreen and
                // hide-navigation flags.
                getWindow().getDecorView().setSystemUiVisibility(4614);
                if (chartReady) {
                    // A key saved by onNewIntent replaces the plain refresh; it goes through
                    // dispatchKeyEvent, so onKeyDown's tracking rules apply to it.
                    if (clickedKey > 0) {
                        dispatchKeyEvent(new KeyEvent(0, clickedKey));
                        clickedKey = 0;
                    } else {
                        refreshChart();
                    }
                }
                return;
            }
            // Rows, step or unit size differ, so the layout is rebuilt.
            recreate();
            return;
        }
        recreate();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Saves the activation flags and chart state that the recreate() calls in onResume would
        // otherwise lose.
        bundle.putBoolean("isactive", isActive);
        bundle.putBoolean("ispro", isPro);
        bundle.putBoolean("isproplus", isProPlus);
        bundle.putBoolean("islite", isLite);
        bundle.putInt("defaultrow", currentRow);
        bundle.putInt("defaultviewmode", viewMode);
        bundle.putInt("defaultchart", chartType);
        bundle.putInt("defaultfillmode", fillMode);
        bundle.putInt("defaultunit", currentUnit);
        bundle.putBoolean("isContrast", contrastMode);
        bundle.putInt("currentfont", currentFont);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Registers this activity for both service interfaces and pushes the current connection
        // state right away.
        BackService service = ((BackService.LocalBinder) binder).getService();
        backService = service;
        service.listener = this;
        service.callback = this;
        updateConnectionState(service.connectionState);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the local reference is cleared here.
        backService = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running; onStop
        // unbinds.
        bindService(new Intent(this, BackService.class), this, 1);
        if (remoteMode) {
            // Level 1 is PARTIAL_WAKE_LOCK, keeping the CPU awake in remote mode until onStop
            // releases it.
            PowerManager.WakeLock lock = ((PowerManager) getSystemService("power"))
                    .newWakeLock(1, "OptoCharts::ChartWakelock");
            wakeLock = lock;
            if (lock != null) {
                lock.acquire();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("serial", Settings.Secure.getString(getContentResolver(), "android_id"));
        FirebaseAnalytics.getInstance(this).a(bundle, "started_chart");

        // The app deliberately crashes when it is not signed with a known certificate
        String signatureList = "";
        boolean valid = false;
        boolean checked = false;
        try {
            // 64 is GET_SIGNATURES; each certificate is hashed with SHA, Base64-encoded with "="
            // padding removed, and the hashes are collected into signatureList for the log.
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), 64).signatures;
            signatureList = "";
            for (Signature signature : signatures) {
                signature.toByteArray();
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                String hash = Base64.encodeToString(digest.digest(), 0).replace("=", "");
                signatureList = signatureList + hash + ", ";
                // A certificate passes when its hash and one of three known values are equal or
                // one contains the other; the first match ends the loop.
                if ("j94xc2TUWNmAimBJifCBPlo/Qw8".equals(hash) || hash.contains("j94xc2TUWNmAimBJifCBPlo/Qw8")
                        || "j94xc2TUWNmAimBJifCBPlo/Qw8".contains(hash)
                        || "ViLOyVSqePFHfqvpLXMO4/TPEnU".equals(hash)
                        || hash.contains("ViLOyVSqePFHfqvpLXMO4/TPEnU")
                        || "ViLOyVSqePFHfqvpLXMO4/TPEnU".contains(hash)
                        || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY".equals(hash)
                        || hash.contains("vI4mBa8Cm1HrHwhyPSjeMRd8wtY")
                        || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY".contains(hash)) {
                    b9.g_2.a().b("ChartVALID");
                    valid = true;
                    break;
                }
            }
            // Reached only when the lookup threw nothing; with no match, valid stays false and the
            // division by zero below throws ArithmeticException.
            checked = true;
        } catch (Exception e) {
            // Any lookup exception is logged with the hashes gathered so far and also ends in the
            // division by zero.
            b9.g_2.a().b(e.toString());
            b9.g_2.a().b("ChartINVALID: " + signatureList);
            int crash = 1920 / 0;
        }
        if (checked && !valid) {
            b9.g_2.a().b("ChartINVALID: " + signatureList);
            int crash = 1920 / 0;
        }
        if (!valid) {
            throw new RuntimeException("Force Crash");
        }
    }

    @Override
    public final void onStop() {
        // Undoes onStart and onResume: unbinds, releases the wake lock and clears the
        // keep-screen-on flag.
        unbindService(this);
        backService = null;
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            lock.release();
        }
        getWindow().clearFlags(128);
        super.onStop();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (activeTouchId >= 0) {
            return super.onTouchEvent(event);
        }
        // In remote mode every touch is consumed: it clicks the submenu's action view if the
        // submenu is visible, otherwise the menu's, and never reaches chartModel.
        if (remoteMode) {
            if (submenuVisible) {
                int viewId = submenuActionId;
                if (viewId != 0) {
                    findViewById(viewId).performClick();
                }
            } else if (menuVisible) {
                int viewId = menuActionId;
                if (viewId != 0) {
                    findViewById(viewId).performClick();
                }
            }
            return true;
        }
        // chartModel handles the touch first; when it returns false the superclass gets the event.
        if (chartModel.handleTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applies the immersive flags each time focus returns, as the system bars can
            // reappear while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(4614);
        }
    }

    public final void nextRow() {
        if (contrastMode) {
            int step = rowStep;
            // Moves contrastLevel by rowStep, capped at 11 - rowStep: with step 1, level 9 becomes
            // 10 and then stays at 10. The level indexes ChartResources.contrastLevels.
            int level = contrastLevel = Math.min(contrastLevel + step, 11 - step);
            float contrast = ChartResources.contrastLevels[level];
            refreshChart();
        } else {
            if (groupedRows) {
                // Grouped view modes 31 and 33 accept a target equal to rowSizes.length by
                // clamping it to the last row; e.g. 11 rows, currentRow 9 and rowStep 2 give
                // target 11, clamped to 10, then currentRow becomes that group's starting row.
                if (viewMode == 31 || viewMode == 33) {
                    int target = currentRow + rowStep;
                    if (target > rowSizes.length) {
                        ToastHelper.showMessage(this, getString(R.string.last_row));
                        return;
                    }
                    int row = Math.min(target, rowSizes.length - 1);
                    ToastHelper.ChartGroup group = (ToastHelper.ChartGroup) rowGroups.get(row);
                    // A null group, or one starting at the current row, leaves everything
                    // unchanged.
                    if (group != null) {
                        int groupRow = group.row;
                        if (groupRow != currentRow) {
                            currentRow = groupRow;
                            refreshChart();
                            return;
                        }
                    }
                    return;
                }
            }
            if (alwaysFull) {
                // Step back until the rows from here on still fill the screen
                int row;
                int previous;
                // Example: 11 rows, rowStep 3, rowsVisible 3 everywhere, currentRow 9: start at
                // 10; 3+9 is not below 11, so go to 9; 3+8 still is not, so go to 8; at 8, 3+7=10
                // stops the loop, so rows 8 to 10 fill the screen.
                for (row = Math.min(currentRow + rowStep, rowSizes.length - 1); row > 0; row = previous) {
                    previous = row - 1;
                    if (Math.min(rowsVisible[previous], rowStep) + row - 1 < rowSizes.length) {
                        break;
                    }
                }
                // Reaching row 0 when even it has no letters or no visible rows means nothing
                // fits, so the current row is kept.
                if (row == 0 && (rowLetterCounts[row] == 0 || rowsVisible[row] == 0)) {
                    Toast.makeText(this, R.string.no_space, 0).show();
                    return;
                }
                currentRow = row;
                refreshChart();
                return;
            }
            if (viewMode != 34 && viewMode != 32) {
                // In free view modes, row > currentRow + rowStep - 1 holds only when target was
                // not clamped: with 11 rows and rowStep 2, currentRow 8 moves to 10, while
                // currentRow 9 gives target 11, clamped to 10, and shows last_row.
                int target = currentRow + rowStep;
                if (target > rowSizes.length) {
                    ToastHelper.showMessage(this, getString(R.string.last_row));
                    return;
                }
                int row = Math.min(rowSizes.length - 1, target);
                if (row > currentRow + rowStep - 1) {
                    rowStep = Math.min(rowsVisible[row], maxRows);
                    currentRow = row;
                    refreshChart();
                } else {
                    ToastHelper.showMessage(this, getString(R.string.last_row));
                }
            } else {
                // View modes 32 and 34 move one row at a time; a next row with no letters or no
                // visible rows silently keeps the current row.
                int next = currentRow + 1;
                if (next > rowSizes.length - 1) {
                    ToastHelper.showMessage(this, getString(R.string.last_row));
                } else if (rowLetterCounts[next] != 0 && rowsVisible[next] != 0) {
                    currentRow = next;
                    refreshChart();
                }
            }
        }
    }

    @Override
    public final void onMessage(RemoteMessage message) {
        Log.d("optoremote_chart", "Received message");
        // Null or invalid messages only log; type 2 carries a command, type 3 an image kept in
        // remoteImage and shown through command 93, and other types only produce a debug message.
        if (message != null && message.valid) {
            int type = message.type;
            ToastHelper.showDebugMessage(this, String.valueOf(type));
            if (type == 2) {
                dispatchCommand(message.command, false);
                Log.d("optoremote_chart", "Order");
            } else if (type == 3) {
                Log.d("optoremote_chart", "Received Image");
                if ((remoteImage = message.image) != null) {
                    ToastHelper.showDebugMessage(this, "Showing image");
                    dispatchCommand(93, false);
                } else {
                    ToastHelper.showDebugMessage(this, "Null image");
                }
            } else {
                ToastHelper.showDebugMessage(this, "No data");
            }
            return;
        }
        ToastHelper.showDebugMessage(this, "Not valid");
        Log.d("optoremote_chart", "Not valid");
    }
}
