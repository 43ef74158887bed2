package com.belvotro.optochartsplus;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.ChartPlate;
import com.belvotro.optochartsplus.tools.GestureHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-screen chart activity. It builds either a touch layout or a compact remote-driven layout,
 * selected by the isBox resource, gates chart access on stored purchase and usage state, and
 * listens to the background service and gestures.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener,
        GestureHandler.GestureListener {

    public static String orderKey = "ordered";
    int clickedItem = 0, counter = 0, columnCount = 0, idleMinutes = 0;
    SharedPreferences prefs;
    long lastActivityTime = 0;
    CountDownTimer countDownTimer;
    int lastFlag = 0;
    int stage = 0, bitmapIndex = 0;
    int currentIndex = -1, imageLoadMode = 0;
    int[] valueIds;
    int[][] valueTable;
    int unitSizeIndex;
    ToneGenerator toneGenerator;
    private GestureHandler chartUiHelper;
    FrameLayout chartContainer;
    FrameLayout mainFrame;
    boolean isCalibrated = false, connected = false;
    float[] contrastLevels = ChartData.decimalAcuityValues;
    int contrastMode = 0;
    String[] decimalLabels = ChartData.decimalAcuityLabels,
            chartNames = ChartData.metricSnellenLabels,
            chartDescriptions = ChartData.imperialSnellenLabels,
            labelsFourth = ChartData.sphereLabels;
    ArrayList<TextView> labelViews = new ArrayList<>();
    ArrayList<Button> menuButtons = new ArrayList<>();
    ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    ArrayList<ImageView> extraImageViews = new ArrayList<>();
    ArrayList<TextView> itemLabels = new ArrayList<>();

    private TextView statusText;
    int defaultRow = 0, chartType = 0, defaultViewMode = 0, defaultUnit = 0, lastMenu = 51,
            defaultRegional = 0, defaultFillMode = 41, choiceIds[], maxColumns = 6, maxRows = 3;
    boolean isMonocular = false, controlsEnabled = false, chartLoaded = false, flipped = true,
        subMenuOpen = false, altMenuShown = false, compactLayout = false,
            mirrored = false, casted = false, activated = false, boxTrialWarning = false,
            dualView = false, alwaysFull = false, compact = false, whiteSlider = false;
    private BackService backService;
    Bundle savedState;
    int fontSize = 24, defaultSpacing = 1, currentMenuId = 0, lastFocusedMenuId = 0, lastFocusedSubmenuId = 0;
    float oknSpeed;
    int oknSize, timeLimitMs = 60000;
    boolean bluetoothReady = false, remoteConnected = false, isFullscreen = false,
            debugMode = false, isSnapshotSaved = false;
    ChartPlate activePlate = null;

    View.OnClickListener remoteClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        debugMode = getResources().getBoolean(R.bool.iscustom);
        compactLayout = getResources().getBoolean(R.bool.isBox);
        if (debugMode) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.setUserProperty("Custom", "VIP");
            firebaseAnalytics.setUserProperty("Agent", getResources().getString(R.string.agent));
            // Started as well as bound, so the service keeps running independently of this
            // activity's binding.
            Intent startServiceIntent = new Intent(this, BackService.class);
            startService(startServiceIntent);
        }
        Crashlytics.setBool("VIP", debugMode);
        Crashlytics.setBool("BOX", compactLayout);
        Crashlytics.setBool("TV", getResources().getBoolean(R.bool.istv));
        // Volume 90 on ToneGenerator's 0 to 100 scale. Hardware volume keys are routed to the same
        // DTMF stream.
        toneGenerator = new ToneGenerator (
                AudioManager.STREAM_DTMF, 90);
        setVolumeControlStream(AudioManager.STREAM_DTMF);
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Crashlytics.b(android_id);
        if (verifySignature(this)==1) { Crashlytics.getInstance().f(); }
        final SharedPreferences purchaseStatusSettings = getSharedPreferences("purchasestatus", MODE_PRIVATE);
        prefs = getSharedPreferences("savedsettings", MODE_PRIVATE);
        mirrored = prefs.getBoolean("mirrored", false);
        casted = prefs.getBoolean("casted", false);
        // A stored 0 means no code has been written yet.
        if (prefs.getInt("crashcode", 0) == 0) {
            SharedPreferences.Editor crashCodeEditor = prefs.edit();
            Random rand = new Random();
            crashCodeEditor.putString("agent", getResources().getString(R.string.agent));
            // nextInt(9000) + 1000 gives 1000..9999 and never 0, so the code is generated once per
            // install and kept from then on. commit() writes synchronously.
            crashCodeEditor.putInt("crashcode", rand.nextInt(9000) + 1000);
            crashCodeEditor.commit();
        }
        chartUiHelper = new GestureHandler(this, this);
        columnCount = 0;
        idleMinutes = prefs.getInt("sleeptime", 0);
        if (idleMinutes > 0) {
            // Sleep timer: shows the screensaver once the idle time has passed
            countDownTimer = new CountDownTimer(idleMinutes * 60 * 1000, idleMinutes * 60 * 1000) {
                @Override
                public void onTick (long l) { }

                @Override
                public void onFinish () {
                    // Skipped while altMenuShown or compact is set. The timer is not rearmed, so
                    // no later firing follows.
                    if (!altMenuShown && !compact) {
                        try {
                            if (new File(getFilesDir(), "customscreensaver.png").exists()) {
                                // Key 66 is used when a custom screensaver image exists in app
                                // files, 65 otherwise.
                                ChartActivity.this.handleKey(66, false);
                            } else {
                                ChartActivity.this.handleKey(65, false);
                            }
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
            };
            countDownTimer.start();
        }
        lastFlag = 0;
        imageLoadMode = prefs.getInt("imageprocessor", 0);
        activated = purchaseStatusSettings.getBoolean("pro", false);
        Crashlytics.setBool("Pro", activated);
        counter = purchaseStatusSettings.getInt("status", 0);
        if (counter < 5) {
            // Same preferences file as purchaseStatusSettings. Mode 0 equals MODE_PRIVATE.
            boolean freeAccess = (getSharedPreferences("purchasestatus", 0)).getBoolean("free", false);
            // Usage time is evaluated only on a fresh start. After a configuration change the
            // unlocked state is read back from the "isactive" key.
            if (savedInstanceState == null) {
                // Trial: the used time decides whether the full chart set is unlocked
                long totalUsageTime = loadUsageTime(freeAccess);
                // Counter 0 always locks, whatever time has been used.
                if (counter == 0) {
                    bluetoothReady = false;
                    Toast.makeText(this, R.string.demo_warn_sign_in, Toast.LENGTH_LONG).show();
                } else if (totalUsageTime > timeLimitMs) {
                    bluetoothReady = false;
                    Toast.makeText(this, (freeAccess ? R.string.temporary_lock : R.string.trial_ended), Toast.LENGTH_LONG).show();
                } else if (totalUsageTime < timeLimitMs && totalUsageTime > Math.round(timeLimitMs / 2.0f)) {
                    bluetoothReady = true;
                    if (compactLayout && !freeAccess) { boxTrialWarning = true; }
                    if (!freeAccess) {
                        // Minutes left are rounded and then raised by one. For example, 45000 ms
                        // used gives 15000 / 60000 = 0.25, which rounds to 0, plus 1 = 1 minute.
                        long remainingMinutes = Math.round((timeLimitMs - totalUsageTime) / 60000.0) + 1;
                        // Outside debugMode the warning always shows in this range. In debugMode
                        // it shows only after 75% of the limit, that is past 45000 ms.
                        if (!debugMode) {
                            Toast.makeText(this, getString(R.string.trial_minutes_left, String.valueOf(remainingMinutes)), Toast.LENGTH_LONG).show();
                        } else if (totalUsageTime > Math.round(timeLimitMs * 0.75f)) {
                            Toast.makeText(this, getString(R.string.trial_minutes_left, String.valueOf(remainingMinutes)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        AppUtils.showToastById(this, R.string.connect_soon);
                    }
                } else if (totalUsageTime < timeLimitMs && totalUsageTime > 0) {
                    if (compactLayout && !freeAccess) { boxTrialWarning = true; }
                    bluetoothReady = true;
                }
            } else {
                bluetoothReady = savedInstanceState.getBoolean("isactive", false);
            }

        }
        else if ((counter == 10 && !compactLayout) || (counter == 11 && compactLayout)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Runtime requests exist only from M on. Below that, a missing grant locks the
                // charts and shows an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.permission_needed).setMessage(R.string.permission_needed_message).setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // requestPermissions on the activity is an M-level call, so the
                            // version is checked again inside the callback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1); }
                        }
                    }).setCancelable(true);
                    builder.show();
                } else { bluetoothReady = false; AppUtils.showToast(this,getString(R.string.permission_error)); }
            } else { checkActivation(); }
        }
        defaultRegional = prefs.getInt("defaultregional", 0);
        // Only on a fresh start. recreate() passes saved state to the new instance, so that pass
        // skips this branch and cannot loop. Nothing below this block runs in the current
        // instance.
        if (savedInstanceState == null && casted && prefs.getBoolean("forcelandscape", false)) {
            // When locked, chart, view and fill fall back to 12, 31 and 41 whatever the stored
            // preferences say.
            if (bluetoothReady) {
                chartType = prefs.getInt("defaultchart", 11);
                defaultViewMode = prefs.getInt("defaultviewmode", 31);
                defaultFillMode = prefs.getInt("defaultfillmode", 41);
            } else {
                chartType = 12;
                defaultViewMode = 31;
                defaultFillMode = 41;
            }
            defaultUnit = prefs.getInt("defaultunit", 51);
            // customSettings always forces unit 52, overriding the stored one.
            if (getResources().getBoolean(R.bool.customSettings)) {
                defaultUnit = 52;
            }
            lastMenu = defaultUnit;
            defaultRow = prefs.getInt("defaultrow", 7);
            // Clamps the stored row to the last index of the shorter value arrays. For example,
            // row 7 against a 5-entry array becomes 4.
            if (contrastMode == 2) { defaultRow = Math.min(defaultRow, ChartData.shortDecimalValues.length - 1); }
            else if (contrastMode == 3) { defaultRow = Math.min(defaultRow, ChartData.extendedDecimalValues.length  - 1); }
            if (getResources().getBoolean(R.bool.customSettings)) {
                defaultViewMode = 34;
                defaultFillMode = 41;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); recreate(); return; }
        else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
        // All view lookups below depend on this choice: the compact layout has the tv_ ids, the
        // other layout has the btn_ and submenubtn ids.
        setContentView((compactLayout) ? R.layout.activity_chart_tvbox : R.layout.activity_chart);
        if (compactLayout) { if (!getResources().getString(R.string.agent).contains("Choroida") && !getResources().getBoolean(R.bool.isKEC)) {
            findViewById(R.id.menu_logo).setVisibility(View.VISIBLE); findViewById(R.id.menu_logo_).setVisibility(View.VISIBLE); } }
        Crashlytics.setBool("mirror", mirrored);
        Crashlytics.setBool("casted", casted);
        chartContainer = (FrameLayout) findViewById(R.id.canvas);
        mainFrame = (FrameLayout) findViewById(R.id.slider);
        statusText = (TextView) findViewById(R.id.textbox);
        alwaysFull = prefs.getBoolean("alwaysfull", false);
        // The white slider defaults to on for the compact layout only.
        whiteSlider = prefs.getBoolean("whiteslider", compactLayout);
        isCalibrated = prefs.getBoolean("powersaver", false);
        connected = prefs.getBoolean("preventsleep", false);
        maxRows = prefs.getInt("maxrows", 3);
        // The stored default here is 3, not the field's initial 6.
        maxColumns = prefs.getInt("maxcolumns", 3);
        defaultFillMode = prefs.getInt("defaultfillmode", 41);
        // Stored as a float and rounded. For example, 1.4 gives 1 and 1.5 gives 2.
        defaultSpacing = Math.round(prefs.getFloat("defaultspacing", 1.0f));
        contrastMode = prefs.getInt("defaultstep", 0);
        // Modes 0 and 1 are replaced by 2 when controlsEnabled is set. customSettings forces 2 in
        // every case.
        if (controlsEnabled && (contrastMode == 0 || contrastMode == 1)) { contrastMode = 2; }
        if (getResources().getBoolean(R.bool.customSettings)) { contrastMode = 2; }
        // The five label and value arrays are always switched together, so one row index reads a
        // matching value and its labels. Mode 0 keeps the field defaults.
        if (contrastMode == 1) {
            contrastLevels = ChartData.altDecimalValues;
            decimalLabels = ChartData.altDecimalLabels;
            chartNames = ChartData.altMetricLabels;
            chartDescriptions = ChartData.altImperialLabels;
            labelsFourth = ChartData.altSphereLabels;
            // Only mode 1 turns on dualView.
            dualView = true;
        } else if (contrastMode == 2) {
            contrastLevels = ChartData.shortDecimalValues;
            decimalLabels = ChartData.shortDecimalLabels;
            chartNames = ChartData.shortMetricLabels;
            chartDescriptions = ChartData.shortImperialLabels;
            labelsFourth = labelsFourth = ChartData.shortSphereLabels;
        } else if (contrastMode == 3) {
            contrastLevels = ChartData.extendedDecimalValues;
            decimalLabels = ChartData.extendedDecimalLabels;
            chartNames = ChartData.extendedMetricLabels;
            chartDescriptions = ChartData.extendedImperialLabels;
            labelsFourth = labelsFourth = ChartData.extendedSphereLabels;
        }
        // Applied after the preference read at 245, so customSettings always wins over the stored
        // fill mode.
        if (getResources().getBoolean(R.bool.customSettings)) {
            defaultViewMode = 34;
            defaultFillMode = 41;
        }
        oknSpeed = prefs.getFloat("oknspeed", 0);
        oknSize = prefs.getInt("oknsize", 0);
        calibrateDisplay();
        // Posted so setUpViews runs after onCreate returns and the container is attached and laid
        // out. calibrateDisplay has already run by then.
        chartContainer.post(new Runnable() {
            public void run() {
                setUpViews();
            }
        });
        if (!compactLayout) {
            ((Button) findViewById(R.id.btn_charts)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    populateMenu(1);
                }
            });
            ((Button) findViewById(R.id.btn_extra)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    populateMenu(2);
                }
            });
            ((Button) findViewById(R.id.btn_view)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    populateMenu(6);
                }
            });
            ((Button) findViewById(R.id.btn_set)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    populateMenu(4);
                }
            });
            ((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            ((Button) findViewById(R.id.btn_gallery)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    populateMenu(5);
                }
            });
            ((Button) findViewById(R.id.uprow)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigateUp();
                }
            });
            ((Button) findViewById(R.id.downrow)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigateDown();
                }
            });
        } else {
            findViewById(R.id.tv_menu_chart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(1); }
            });
            findViewById(R.id.tv_menu_chart).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_chart; } }
            });
            findViewById(R.id.tv_menu_extra).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(2); }
            });
            findViewById(R.id.tv_menu_extra).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_extra; } }
            });
            findViewById(R.id.tv_menu_child).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(7); }
            });
            findViewById(R.id.tv_menu_child).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_child; } }
            });
            findViewById(R.id.tv_menu_binocular).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(6); }
            });
            findViewById(R.id.tv_menu_binocular).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_binocular; } }
            });
            findViewById(R.id.tv_menu_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(3); }
            });
            findViewById(R.id.tv_menu_view).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_view; } }
            });
            findViewById(R.id.tv_menu_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(4); }
            });
            findViewById(R.id.tv_menu_options).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_options; } }
            });
            findViewById(R.id.tv_menu_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentMenuId = R.id.tv_menu_back;
                    // In debugMode the activity finishes directly instead of going through
                    // onBackPressed.
                    if (debugMode) { finish(); } else { onBackPressed(); }
                }
            });
            findViewById(R.id.tv_menu_back).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_back; } }
            });
            findViewById(R.id.tv_menu_videos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showMenu(5); }
            });
            findViewById(R.id.tv_menu_videos).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_videos; } }
            });
            findViewById(R.id.tv_menu_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { currentMenuId = R.id.tv_menu_settings; startActivity(new Intent(ChartActivity.this, SettingsActivity.class)); }
            });
            findViewById(R.id.tv_menu_settings).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_menu_settings; } }
            });
            findViewById(R.id.tv_submenusoundtog).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_submenusoundtog; } }
            });
            findViewById(R.id.tv_submenuscrsaver).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_submenuscrsaver; } }
            });
            findViewById(R.id.tv_submenusleep).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_submenusleep; } }
            });
            findViewById(R.id.tv_submenuremote).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) { lastFocusedMenuId = R.id.tv_submenuremote; } }
            });
            // Clicks on ACTION_DOWN and consumes the whole gesture, so a touch acts at once
            // instead of on release. tv_menu_back is not given this listener and clicks on release
            // as usual.
            View.OnTouchListener mainMenuButtonListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { v.performClick(); }
                    return true;
                }
            };
            findViewById(R.id.tv_menu_chart).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_extra).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_binocular).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_view).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_options).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_videos).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_settings).setOnTouchListener(mainMenuButtonListener);
            findViewById(R.id.tv_menu_child).setOnTouchListener(mainMenuButtonListener);
        }
        if (!compactLayout) {
            // This list and infoTextIds are index-paired: button i belongs to info text i. Both
            // must keep the same 15 entries in the same order.
            int[] menuButtonIds = new int[]{R.id.submenubtn1, R.id.submenubtn2, R.id.submenubtn3, R.id.submenubtn4, R.id.submenubtn5, R.id.submenubtn6, R.id.submenubtn7, R.id.submenubtn8, R.id.submenubtn9, R.id.submenubtn10, R.id.submenubtn11, R.id.submenuscrsaver, R.id.submenusleep, R.id.submenusoundtog, R.id.submenuremote};
            for (int menuButtonId : menuButtonIds) { Button btn = (Button) findViewById(menuButtonId); menuButtons.add(btn); }
            int[] infoTextIds = new int[]{R.id.info1, R.id.info2, R.id.info3, R.id.info4, R.id.info5, R.id.info6, R.id.info7, R.id.info8, R.id.info9, R.id.info10, R.id.info11, R.id.infoscrsaver, R.id.infosleeping, R.id.infosoundtog, R.id.inforemote};
            for (int infoTextId : infoTextIds) { TextView info = (TextView) findViewById(infoTextId); labelViews.add(info); }
        }
        if (compactLayout) {
            int[] itemIds = new int[]{R.id.tv_submenu_1, R.id.tv_submenu_2, R.id.tv_submenu_3, R.id.tv_submenu_4, R.id.tv_submenu_5, R.id.tv_submenu_6, R.id.tv_submenu_7, R.id.tv_submenu_8, R.id.tv_submenu_9};
            int[] iconIds = new int[]{R.id.tv_submenu_1_icon, R.id.tv_submenu_2_icon, R.id.tv_submenu_3_icon, R.id.tv_submenu_4_icon, R.id.tv_submenu_5_icon, R.id.tv_submenu_6_icon, R.id.tv_submenu_7_icon, R.id.tv_submenu_8_icon, R.id.tv_submenu_9_icon};
            int[] textIds = new int[]{R.id.tv_submenu_1_text, R.id.tv_submenu_2_text, R.id.tv_submenu_3_text, R.id.tv_submenu_4_text, R.id.tv_submenu_5_text, R.id.tv_submenu_6_text, R.id.tv_submenu_7_text, R.id.tv_submenu_8_text, R.id.tv_submenu_9_text};
            View.OnTouchListener buttonGroupListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { v.performClick(); }
                    return true;
                }
            };
            // itemIds, iconIds and textIds are parallel, 9 entries each. itemLayouts,
            // extraImageViews and itemLabels therefore share one index per submenu slot.
            for (int i = 0; i < itemIds.length; i++) {
                // Final copy so the focus listener records the id of its own slot.
                final int itemId = itemIds[i];
                LinearLayout layout = (LinearLayout) findViewById(itemId);
                layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            lastFocusedSubmenuId = itemId;
                        }
                    }
                });
                layout.setOnTouchListener(buttonGroupListener);
                itemLayouts.add(layout);
                ImageView icon = (ImageView) findViewById(iconIds[i]);
                extraImageViews.add(icon);
                TextView label = (TextView) findViewById(textIds[i]);
                itemLabels.add(label);
            }
            int[] fontSizes = new int[]{24, 33, 42, 16};
            unitSizeIndex = prefs.getInt("unitsize", 0);
            // Indexes of 4 or more keep the default size of 24.
            if (unitSizeIndex < fontSizes.length) {
                fontSize = fontSizes[unitSizeIndex];
            }
            FrameLayout main = (FrameLayout) findViewById(R.id.unitmaincontainer);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
            // INVISIBLE still takes layout space, so the container is at least as wide as this
            // sample text at the chosen font size.
            TextView tempLabel = new TextView(ChartActivity.this);
            tempLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            tempLabel.setText("200/200");
            tempLabel.setVisibility(View.INVISIBLE);
            main.addView(tempLabel, params1);
            if (getResources().getString(R.string.agent).contains("Choroida")) { findViewById(R.id.tv_submenuremote).setVisibility(View.GONE); }
        }
        BluetoothAdapter.getDefaultAdapter();
        remoteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remote connection needs location permission first. If coarse is already granted,
                // only fine is requested. Otherwise both are requested together.
                if (ActivityCompat.checkSelfPermission(ChartActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(ChartActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    } else {
                        AppUtils.showToast(ChartActivity.this, getString(R.string.permission_error));
                    }
                } else {
                    // The connect dialog appears only when no remote is connected and not in
                    // fullscreen. Otherwise the disconnect dialog is offered.
                    if (!remoteConnected && !isFullscreen) {
                        new android.support.v7.app.AlertDialog.Builder(ChartActivity.this).setTitle(R.string.connect_remote).setMessage(R.string.connect_remote_instruction)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.connect_remote_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // backService can be null here. Then only the error toast
                                        // is shown and no method can be chosen.
                                        if (backService == null) {
                                            AppUtils.showToast(ChartActivity.this, getString(R.string.connection_error));
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
                                            builder.setTitle(R.string.select_method);
                                            List<String> modelList = new ArrayList<>();
                                            modelList.add(getString(R.string.method_legacy));
                                            modelList.add(getString(R.string.method_main));
                                            modelList.add(getString(R.string.method_secondry));
                                            final CharSequence[] items = modelList.toArray(new String[modelList.size()]);
                                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // List items 0 and 1 both select mode 1. Item 2
                                                    // selects mode 2.
                                                    switch (which) {
                                                        case 0:
                                                        case 1:
                                                        case 3:
                                                            backService.setMode(1, 1);
                                                            break;
                                                        case 2:
                                                            backService.setMode(2, 1);
                                                            break;
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    }
                                }).setCancelable(false).create().show();
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(ChartActivity.this).setTitle(R.string.disconnect_remote).setMessage(R.string.disconnect_remote_warn)
                                .setNegativeButton(R.string.disconnect_remote_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.disconnect_remote_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (backService != null)
                                            backService.stopAll();
                                    }
                                }).setCancelable(false).create().show();
                    }
                }
            }
        };
        showTestResult();
        if (compactLayout) {
            setChartVisible(false);
            findViewById(R.id.maincontainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSnapshotSaved = false;
                    // A tap goes to the plate only when no menu or submenu is shown, chart 24 is
                    // loaded with bitmapIndex above 0 and a plate exists. Otherwise it is replayed
                    // as a remote OK key release.
                    if (!flipped && !subMenuOpen && chartType == 24 && bitmapIndex > 0 && chartLoaded && activePlate != null) { handlePlateTap(); }
                    else { onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)); }
                }
            });
            findViewById(R.id.maincontainer).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press is handled as a long press of the remote OK key.
                    onKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                    isSnapshotSaved = false;
                    return true;
                }
            });
            findViewById(R.id.maincontainer).setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View view, MotionEvent event) {
                    // Mouse wheel scrolling on TV boxes
                    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        // A negative vertical scroll maps to key code 68, anything else to 69. The
                        // event is consumed only for pointer sources.
                        if (event.getAction() == MotionEvent.ACTION_SCROLL) { handleKey((event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) ? 68 : 69, false); return true; }
                    }
                    return false;
                }
            });
            findViewById(R.id.main_menu_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-clicks the last focused main-menu entry, but only while the main menu is
                    // showing without a submenu. 0 means nothing has been focused yet.
                    if (!subMenuOpen && flipped && lastFocusedMenuId != 0) {
                        findViewById(lastFocusedMenuId).performClick();
                    }
                }
            });
            findViewById(R.id.sub_menu_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the main-menu back, for the last focused submenu slot.
                    if(subMenuOpen && lastFocusedSubmenuId != 0 ) {
                        findViewById(lastFocusedSubmenuId).performClick();
                    }
                }
            });
        }
    }
}
