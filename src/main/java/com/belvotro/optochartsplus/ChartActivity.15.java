package com.belvotro.optochartsplus;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;

public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {

    int clickedItem = 0;       //key code passed with the launching intent, replayed once the activity resumes
    int counter = 0;
    int columnCount = 0;
    int lastFlag = 0;

    boolean connected = false;


    ArrayList<ImageView> extraImageViews = new ArrayList<>();

    int defaultRow = 0;
    int defaultSpacing = 1;
    int chartType = 0;
    int defaultViewMode = 0;
    int defaultUnit = 0;
    int defaultRegional = 0;



    int maxColumns = 6;

    int defaultFillMode = 41;
    int maxRows = 3;

    boolean hasShownHint = false;
    boolean contrastEnabled = false;

    boolean flipped = true;
    boolean subMenuOpen = false;
    boolean altMenuShown = false;

    boolean compact = false;
    boolean mirrored = false;
    boolean casted = false;
    boolean activated = false;
    boolean controlsEnabled = false;
    boolean boxTrialWarning = false;
    boolean alwaysFull = false;
    boolean whiteSlider = false;

    int distanceFeet= 0;
    int distanceCm = 0;

    int contrastMode = 0;
    int customChartIndex = 1;

    boolean bluetoothReady = false;
    boolean compactLayout = false;

    int lastFocusedMenuId = 0;
    int lastFocusedSubmenuId = 0;

    int minOffset;
    int activePointer = -1;

    private PowerManager.WakeLock wakeLock;

    private GestureHandler chartUiHelper;

    boolean isSnapshotSaved = false;



    @Override
    protected void onDestroy() {
        if (backService != null){
            backService.detach();
        }

        releaseResources();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null){
            // Only stored here; onResume runs after this and replays it.
            clickedItem = intent.getIntExtra("clicked", 0);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the idle timer while paused; onResume restarts it.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (backService != null) {
            // The service sees the result before this activity acts on it.
            backService.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


        switch (requestCode) {
            case 1:
                // For request 1 the permission is checked again instead of reading grantResults;
                // activation only runs once it is granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(this, getString(R.string.permission_error));
                } else {
                    checkActivation();

                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brings the UI in line with the service status, which may have changed while paused.
        if (backService != null) {
            onStatus(backService.getStatus());
        }

        if (connected) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else if(compactLayout){
            resumeRemoteMode();
        }

        restartIdleTimer();

        //pull any modifications made on the preference screens
        defaultRegional = prefs.getInt("defaultregional", 0);




        //has the distance or the display mode changed? then the activity is recreated
        int newDistanceFeet = prefs.getInt("distancef", 20);
        int newDistanceCm = prefs.getInt("distancecm", 600);
        boolean newmirrored = prefs.getBoolean("mirrored", false);
        boolean newcasted = prefs.getBoolean("casted", false);
        //override with casted settings
        if (newcasted) {
            // In cast mode the cast distances win, and each falls back to the plain distance (600
            // cm, 20 ft when unset) if no cast value is stored.
            newDistanceCm = prefs.getInt("castdistancecm", prefs.getInt("distancecm", 600));
            newDistanceFeet = prefs.getInt("castdistancef", prefs.getInt("distancef", 20));
        }

        // Spacing is stored as a float but compared as an int, so 1.4 rounds to 1 and counts as
        // unchanged, while 1.5 rounds to 2.
        int newdefaultSpacing = Math.round(prefs.getFloat("defaultspacing", 1));

        // Any change in distance, mirroring, casting or rounded spacing rebuilds the activity, and
        // the return keeps the rest of onResume from running on an instance that is about to be
        // replaced.
        if (newDistanceFeet != distanceFeet || newDistanceCm != distanceCm || (newmirrored && !mirrored) || (!newmirrored && mirrored) || (newcasted && !casted) || (!newcasted && casted) || newdefaultSpacing != defaultSpacing) {
            recreate();
            return;
        }

        //rows, step and unit size changes also need the activity to be recreated
        int newmaxRows = prefs.getInt("maxrows", 3);
        int newcontrastMode = prefs.getInt("defaultstep", 0);
        //custom settings builds always use step 2
        if (getResources().getBoolean(R.bool.customSettings)) {
            // Forced before the comparison below, so on these builds a stored "defaultstep" never
            // triggers a rebuild on its own.
            newcontrastMode = 2;
        }


        int newMinOffset = prefs.getInt("unitsize", 0);

        // The unit size only forces a rebuild on the compact layout; elsewhere a changed
        // "unitsize" is ignored here.
        if (newmaxRows != maxRows || newcontrastMode != contrastMode || (compactLayout && (newMinOffset != minOffset))) {
            recreate();
            return;
        }


        // Read on every resume without a rebuild; the stored default of 3 replaces the initial 6.
        maxColumns = prefs.getInt("maxcolumns", 3);
        alwaysFull = prefs.getBoolean("alwaysfull", false);
        // Defaults to on for the compact layout.
        whiteSlider = prefs.getBoolean("whiteslider", compactLayout);




        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );



        // The key from the launching intent is replayed once (clickedItem is then zeroed), and
        // only as an ACTION_DOWN; otherwise the chart config is applied.
        if (hasShownHint) {
            //replay the key passed with the launching intent
            if (clickedItem > 0) {
                int kludge = clickedItem;
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kludge));
                clickedItem = 0;
            } else {
                applyChartConfig();

            }
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored keys differ from field names: "isactive" holds bluetoothReady, "ispro" holds
        // activated, "isproplus" holds boxTrialWarning, "islite" holds controlsEnabled and
        // "currentfont" holds customChartIndex.
        outState.putBoolean("isactive", bluetoothReady);
        outState.putBoolean("ispro", activated);
        outState.putBoolean("isproplus", boxTrialWarning);
        outState.putBoolean("islite", controlsEnabled);

        outState.putInt("defaultrow", defaultRow);
        outState.putInt("defaultviewmode", defaultViewMode);
        outState.putInt("defaultchart", chartType);
        outState.putInt("defaultfillmode", defaultFillMode);
        outState.putInt("defaultunit", defaultUnit);

        outState.putBoolean("isContrast", contrastEnabled);
        outState.putInt("currentfont", customChartIndex);

        super.onSaveInstanceState(outState);

    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // In this overload "isactive" is only written while not activated.
        if (!activated) {
            outState.putBoolean("isactive", bluetoothReady);
        }
        outState.putBoolean("ispro", activated);
        outState.putBoolean("isproplus", boxTrialWarning);
        outState.putBoolean("islite", controlsEnabled);
        outState.putInt("defaultrow", defaultRow);
        outState.putInt("defaultviewmode", defaultViewMode);
        outState.putInt("defaultchart", chartType);
        outState.putInt("defaultfillmode", defaultFillMode);
        outState.putInt("defaultunit", defaultUnit);
        outState.putBoolean("isContrast", contrastEnabled);
        outState.putInt("currentfont", customChartIndex);

        super.onSaveInstanceState(outState, outPersistentState);
    }

    int[] choiceIds;
    int[] altChoiceIds;

    CountDownTimer countDownTimer;

private ArrayList<Integer> keyMappings;

    /****Remote control *****/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true and tracking the key is what makes onKeyLongPress fire; the short press
        // is then handled in onKeyUp. Volume keys are only taken over on the compact layout with
        // no menu open, otherwise the system keeps them.
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && compactLayout && !flipped && !subMenuOpen)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && compactLayout && !flipped && !subMenuOpen)
                || keyCode == KeyEvent.KEYCODE_UNKNOWN
                || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            //track the key so that a long press is reported
            event.startTracking();

            return true;
        }


    return super.onKeyDown(keyCode, event);
 }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Every handled long press sets isSnapshotSaved so that the matching key up is swallowed
        // and the short-press action does not also run.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleKey(65, false);
                isSnapshotSaved = true;
                return true;

            case KeyEvent.KEYCODE_UNKNOWN:
                //opens the screen mirroring app
                if (getMirrorIntent()!= null){
                    // The warning toast only appears while no "shortcut_package" is stored.
                    if (prefs.getString("shortcut_package","").isEmpty()) {
                        AppUtils.showToast(asContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
                    }
                    startActivity(getMirrorIntent());
                }
                isSnapshotSaved = true;
                return true;
            case KeyEvent.KEYCODE_MENU:
                handleKey(67, false);
                isSnapshotSaved = true;
                return true;
            case KeyEvent.KEYCODE_ENTER:
                handleKey(82, false);
                isSnapshotSaved = true;
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handleKey(82, false);
                isSnapshotSaved = true;
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                handleKey(102, false);
                isSnapshotSaved = true;
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handleKey(114, false);
                isSnapshotSaved = true;
                return true;

            case KeyEvent.KEYCODE_PAGE_UP:
                // In "AndroidTV" remote mode the page keys map to a different pair of codes on
                // long press.
                if (prefs.getString("remotebuttonsmode","").equals("AndroidTV")){
                    handleKey(32, false);
                }else {
                    handleKey(73, false);
                }
                isSnapshotSaved = true;
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (prefs.getString("remotebuttonsmode","").equals("AndroidTV")) {
                    handleKey(33, false);
                }else{
                    handleKey(74, false);
                }
                isSnapshotSaved = true;
                return true;

            default:


                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        // Repeated key events are consumed and do nothing.
        return true;
    }

@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            //the key up after a long press is swallowed
            if (isSnapshotSaved){
                isSnapshotSaved = false;
                return true;
            }
            isSnapshotSaved = false;

            // Order matters: the alternate menu, then compact mode, then the flipped menu, then an
            // open submenu, then the compact layout; only when none apply does Back get its
            // default handling.
            if (altMenuShown) {
                handleKey(65, false);

            } else
                if (compact) {
                    handleKey(66, false);
                } else

                        if (flipped) {
                            setChartVisible(false);

                } else if (subMenuOpen && compactLayout) {
                            hideSubMenu();

                    } else if (compactLayout){
                            setChartVisible(true);
                } else {
                    return super.onKeyUp(keyCode, event);
                }
            return true;


        case KeyEvent.KEYCODE_UNKNOWN:

                if (isSnapshotSaved){
                    isSnapshotSaved = false;
                    return true;
                }

            if (altMenuShown) {
                handleKey(65, false);

            } else {
                handleKey(66, false);
            }

            return true;

        case KeyEvent.KEYCODE_MENU:

                if (isSnapshotSaved){
                    isSnapshotSaved = false;
                    return true;
                }

                isSnapshotSaved = false;

            if (altMenuShown) {
                handleKey(65, false);

            } else
                if (compact) {
                    handleKey(66, false);
                } else {
                    handleKey(64, false);
                }
            return true;


        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            //with a menu shown the key is left to the focused view
            if (flipped || subMenuOpen) {
                return super.onKeyUp(keyCode, event);
            }

            if (isSnapshotSaved){
                isSnapshotSaved = false;
                return true;
            }

            if (altMenuShown) {
                handleKey(65, false);

            } else
                if (compact) {
                    handleKey(66, false);

                } else {
                    // A mapped remote key wins when translateRemoteKey gives a value above zero;
                    // zero or less falls through to the build's default action.
                    if (keyMappings != null) {
                        int mappedKey = translateRemoteKey(keyCode);
                        if (mappedKey > 0) {
                            handleKey(mappedKey, false);
                            return true;
                        }
                    }

                    if (getResources().getBoolean(R.bool.customSettings)) {
                        handleKey(69, false);
                    } else {
                        handleKey(70, false);
                    }
                }
            return true;

        case KeyEvent.KEYCODE_POWER:
            return super.onKeyUp(keyCode, event);

        // Every key up not listed above ends here and is consumed, except arrow keys while a menu
        // is shown, which go to the default handler for focus movement.
        default:

            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && (flipped || subMenuOpen)) {
                return super.onKeyUp(keyCode, event);

            } else if ((keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && compactLayout) {

                if (isSnapshotSaved){
                    isSnapshotSaved = false;
                    return true;
                }
                isSnapshotSaved = false;
                if (altMenuShown) {
                    handleKey(65, false);

                } else
                    if (compact) {
                        handleKey(66, false);

                    } else {

                        // With a menu shown, the same call Back uses on a flipped menu runs first,
                        // and then the key is handled as usual.
                        if (flipped || subMenuOpen) {
                            setChartVisible(false);
                        }

                        if (keyMappings != null) {
                            int mappedKey = translateRemoteKey(keyCode);
                            if (mappedKey > 0) {
                                handleKey(mappedKey, false);
                                return true;
                            }
                        }

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_UP: {
                                int newkeyCode = 102;
                                // "TVBox" mode maps volume keys to the page codes; "AndroidTV"
                                // mode only changes the page keys below.
                                if (prefs.getString("remotebuttonsmode", "").equals("TVBox")) {
                                    newkeyCode = 32;
                                }
                                handleKey(newkeyCode, false);
                                break;
                            }
                            case KeyEvent.KEYCODE_VOLUME_DOWN: {

                                int newkeyCode = 114;
                                if (prefs.getString("remotebuttonsmode", "").equals("TVBox")) {
                                    newkeyCode = 33;
                                } else if (getResources().getBoolean(R.bool.customSettings)) {
                                    newkeyCode = 70;
                                }
                                handleKey(newkeyCode, false);
                                break;
                            }
                            case KeyEvent.KEYCODE_PAGE_UP:
                            case KeyEvent.KEYCODE_PAGE_DOWN: {
                                int newkeyCode;
                                if (prefs.getString("remotebuttonsmode", "").equals("TVBox")
                                        || prefs.getString("remotebuttonsmode", "").equals("AndroidTV")) {
                                    newkeyCode = keyCode == KeyEvent.KEYCODE_PAGE_DOWN ? 31 : 34;
                                } else if (getResources().getBoolean(R.bool.customSettings)) {
                                    newkeyCode = keyCode == KeyEvent.KEYCODE_PAGE_UP ? 69 : 68;
                                } else {
                                    newkeyCode = keyCode == KeyEvent.KEYCODE_PAGE_UP ? 73 : 74;
                                }
                                handleKey(newkeyCode, false);
                                break;
                            }
                        }
                    }
            }
            return true;
    }
}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
            // While a pointer is being tracked, touches get the default handling.
            if (activePointer >=0){
                return super.onTouchEvent(event);
            }

            //on remote controlled layouts a touch clicks the focused menu item
            if (compactLayout){
                // An id of 0 means nothing has been focused yet, so the touch is consumed without
                // a click.
                if (subMenuOpen && lastFocusedSubmenuId == 0){
                    return true;
                }else if (!subMenuOpen && (!flipped || lastFocusedMenuId == 0)){
                    return true;
                }
                // On the compact layout every touch acts as a click on the last focused item of
                // whichever menu is open.
                int viewId = subMenuOpen? lastFocusedSubmenuId : lastFocusedMenuId;
                findViewById(viewId).performClick();

                return true;
            }
            // Only reached off the compact layout, so chartUiHelper has to exist for those
            // layouts.
            if (chartUiHelper.onTouchEvent(event)){
                return true;
            }

        return super.onTouchEvent(event);
    }



    private BackService backService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        backService = ((BackService.LocalBinder) service).getService();
        // The current status is pushed right after attaching, so the UI does not wait for the next
        // change.
        backService.attach(this, this);
        onStatus(backService.getStatus());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        backService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindService in onStop, so the service is bound only while the activity is
        // started.
        bindService(new Intent(this, BackService.class), this, Context.BIND_AUTO_CREATE);
        if (compactLayout) {
            // On the compact layout a partial wake lock is taken on every start with no timeout
            // and held until onStop.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OptoCharts::ChartWakelock");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
        Bundle params = new Bundle();

        // The device's ANDROID_ID is logged under "serial" with every chart start.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        params.putString("serial", android_id);
        FirebaseAnalytics.getInstance(this).logEvent("started_chart", params);

        if (checkSignature() == 1) {
            com.crashlytics.android.a_2.e().f();
        }

    }

    @Override
    protected void onStop() {
        unbindService(this);
        // unbindService does not call onServiceDisconnected, so the reference is cleared here by
        // hand.
        backService = null;
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Undoes the keep-screen-on flag that onResume sets while connected.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever focus comes back, because the system can drop immersive mode
            // while the window is unfocused.
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );
        }
    }


    String[] chartDescriptions = ChartData.imperialSnellenLabels;

    int[] activeChartSet = {};



    SharedPreferences prefs;

}
