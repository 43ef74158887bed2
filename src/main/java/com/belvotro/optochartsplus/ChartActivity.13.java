package com.belvotro.optochartsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.tools.ChartLayout;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Chart screen that turns hardware and remote keys into chart actions, and also listens for
 * service connection, status and gesture callbacks. Key handling only happens in compact layout or
 * with hasPlusCode; otherwise keys go to the framework.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {

    FrameLayout mainFrame;
    int counter = 0;
    float basicSizeX = 0;
    int chartType = 0;
    int defaultViewMode = 0;
    boolean chartLoaded = false;
    boolean flipped = true;
    boolean subMenuOpen = false;
    boolean altMenuShown = false;
    boolean compact = false;
    boolean activated = false;
    int[][] fontCounts;
    int bitmapIndex = 0;
    boolean bluetoothReady = false;
    boolean compactLayout = false;
    boolean hasPlusCode = false;
    SharedPreferences prefs;
    IshiharaTest alertHelper = null;
    ChartLayout activePlate = null;
    private ArrayList<Integer> keyMappings;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean keyDown = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyDown = true;
        }
        int keyCode = event.getKeyCode();
        // In compact layout, Enter, centre, left and right go to the framework while the choices
        // view shows on chart 26 or while alertHelper exists, instead of becoming chart actions.
        if (((chartType == 26 && compactLayout && findViewById(R.id.choices).getVisibility() == View.VISIBLE) || (alertHelper != null && compactLayout)) && (keyCode == 66 || keyCode == 23 || keyCode == 21 || keyCode == 22)) {
            return super.dispatchKeyEvent(event);
        }
        // On chart 24 in compact layout, Enter or centre shows the test result once a plate is
        // loaded. If neither that nor the choices view applies, the key goes on to the checks
        // below.
        if (!flipped && !subMenuOpen && (keyCode == 66 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && chartType == 24 && compactLayout && bitmapIndex > 0) {
            if (findViewById(R.id.choices).getVisibility() == View.VISIBLE) {
                return super.dispatchKeyEvent(event);
            } else if (chartLoaded && activePlate != null) {
                if (keyDown) {
                    showTestResult();
                }
                return true;
            }
        }
        // Unknown (0), Enter, Menu, Back and centre always reach the framework here, as do 177 (TV
        // power), 26 (power) and page up/down, so they never wake the sleep or screensaver views.
        if (keyCode == 0 || keyCode == 66 || keyCode == 82 || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            return super.dispatchKeyEvent(event);
        else if (keyCode == 177) return super.dispatchKeyEvent(event);
        else if (keyCode == 26) return super.dispatchKeyEvent(event);
        else if (keyCode != KeyEvent.KEYCODE_PAGE_UP && keyCode != KeyEvent.KEYCODE_PAGE_DOWN) {
            // Any other key first wakes the sleeping and screensaver views, then is handled.
            if (altMenuShown)
                showSleeping(false);
            if (compact && keyCode != 0)
                showScreensaver(false);
            // While flipped, volume, d-pad and Enter keys go to the framework. While a submenu is
            // open, every remaining key does.
            if (((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == 66) && flipped) || subMenuOpen) {
                // Shown on both the down and the up event of a volume key.
                if (!compactLayout && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
                    AppUtils.showToast(this, getString(R.string.volume_notice));
                return super.dispatchKeyEvent(event);

            }
            // Chart types 10 to 20 inclusive, outside compact layout: volume down acts like d-pad
            // down (68) and volume up like d-pad right. The key is consumed so the system volume
            // stays unchanged.
            if (chartType <= 20 && chartType >= 10 && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !compactLayout) {
                if (keyDown) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        handleKey(68, false);
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                        increaseSize();
                }
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && compactLayout) {
                return super.dispatchKeyEvent(event);
            }
            // Order matters: keyMappings are tried before the built-in table.
            if (compactLayout || hasPlusCode) {
                int chartCode;
                // keyMappings null means no remote remapping; only the built-in switch applies.
                if (keyMappings != null) {
                    chartCode = translateRemoteKey(keyCode);
                    // A positive code that isKeyAllowed rejects, or a negative code, reaches
                    // neither branch and goes to the framework. Only a code of 0 falls back to the
                    // switch.
                    if (chartCode > 0 && isKeyAllowed(keyCode, chartCode)) {
                        if (keyDown)
                            handleKey(chartCode, false);
                        // Both down and up are consumed, but only the down event acts, so one
                        // press triggers one action.
                        return true;
                    }
                } else chartCode = 0;

                if (keyMappings == null || chartCode == 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                            if (keyDown)
                                handleKey(80, false);
                            break;
                        case KeyEvent.KEYCODE_1:
                            if (keyDown)
                                handleKey(11, false);
                            break;
                        case KeyEvent.KEYCODE_2:
                            if (keyDown)
                                handleKey(12, false);
                            break;
                        case KeyEvent.KEYCODE_3:
                            if (keyDown)
                                handleKey(13, false);
                            break;
                        case KeyEvent.KEYCODE_4:
                            if (keyDown)
                                handleKey(14, false);
                            break;
                        case KeyEvent.KEYCODE_5:
                            if (keyDown)
                                handleKey(17, false);
                            break;
                        case KeyEvent.KEYCODE_6:
                            if (keyDown)
                                handleKey(15, false);
                            break;
                        case KeyEvent.KEYCODE_7:
                            if (keyDown)
                                handleKey(16, false);
                            break;
                        case KeyEvent.KEYCODE_8:
                            // Key 8 sends 22 on chart 23, 29 on chart 22 and 23 on every other
                            // chart.
                            if (keyDown) {
                                if (chartType == 23)
                                    handleKey(22, false);
                                else if (chartType == 22)
                                    handleKey(29, false);
                                else handleKey(23, false);
                            }
                            break;
                        case KeyEvent.KEYCODE_9:
                            if (keyDown) {
                                handleKey(21, false);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (keyDown)
                                handleKey(69, false);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (keyDown)
                                handleKey(68, false);
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (keyDown)
                                decreaseSize();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (keyDown)
                                increaseSize();
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (keyDown)
                                handleKey(70, false);
                            break;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (flipped || subMenuOpen)
                                return super.dispatchKeyEvent(event);
                            if (keyDown)
                                handleKey(102, false);
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            if (flipped || subMenuOpen)
                                return super.dispatchKeyEvent(event);
                            if (keyDown)
                                handleKey(114, false);
                            break;
                        case KeyEvent.KEYCODE_ENVELOPE:
                            if (keyDown)
                                handleKey(30, false);
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            if (keyDown)
                                handleKey(27, false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            if (keyDown)
                                handleKey(90, false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (keyDown)
                                handleKey(24, false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            if (keyDown)
                                handleKey(25, false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            if (keyDown)
                                handleKey(26, false);
                            break;
                        case KeyEvent.KEYCODE_PAGE_UP:
                            if (keyDown)
                                handleKey(73, false);
                            break;
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            if (keyDown)
                                handleKey(74, false);
                            break;
                        case KeyEvent.KEYCODE_F2:
                            // Unlike the volume-key branch, this range excludes chart type 10.
                            if (keyDown) {
                                if (chartType <= 20 && chartType > 10)
                                    handleKey(81, false);
                                else handleKey(62, false);
                            }
                            break;
                        case KeyEvent.KEYCODE_F3:
                            if (keyDown)
                                handleKey(28, false);
                            break;
                        case KeyEvent.KEYCODE_F4:
                            if (keyDown)
                                handleKey(34, false);
                            break;
                        case KeyEvent.KEYCODE_F5:
                            if (keyDown)
                                handleKey(33, false);
                            break;
                        case KeyEvent.KEYCODE_F6:
                            if (keyDown)
                                handleKey(32, false);
                            break;
                        case KeyEvent.KEYCODE_F7:
                            // Sends 81 only for chart types 11 to 20 when defaultViewMode is 31;
                            // otherwise 31.
                            if (keyDown) {
                                if (chartType <= 20 && chartType > 10 && defaultViewMode == 31)
                                    handleKey(81, false);
                                else handleKey(31, false);
                            }
                            break;
                        case KeyEvent.KEYCODE_UNKNOWN:
                            if (keyDown)
                                handleKey(66, false);
                            break;
                        case KeyEvent.KEYCODE_HOME:
                            if (keyDown)
                                recreate();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (keyDown)
                                handleKey(79, false);
                            break;
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            if (keyDown)
                                handleKey(61, false);
                            break;
                        case KeyEvent.KEYCODE_MUSIC:
                            if (keyDown)
                                populateMenu(5);
                            break;

                        // An unlisted key-down is swallowed, while its key-up still reaches the
                        // framework.
                        default:
                            if (!keyDown)
                                return super.dispatchKeyEvent(event);
                    }
                    // Every listed key is consumed for both down and up; only the down event acts.
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);

        } else return super.dispatchKeyEvent(event);
    }

    /**
     * Returns 0 as soon as one signing certificate matches a known key. If none matches, or the
     * lookup throws, it ends in an ArithmeticException from the division below, so callers only
     * ever get 0.
     */
    public int checkSignature() {
        String builder = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                signature.toByteArray();

                // "SHA" here is SHA-1: a 20-byte digest is 28 Base64 characters with one '=', and
                // 27 once '=' is stripped, matching the length of the constants below.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline, which stays in key; the
                // key.contains(...) checks still match such a value.
                String key = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).replace("=", "");
                // Collects every computed key, comma-separated, so the failure log shows what the
                // device reported.
                builder += key + ", ";
                if ("j94xc2TUWNmAimBJifCBPlo/Qw8".equals(key) || key.contains("j94xc2TUWNmAimBJifCBPlo/Qw8") || "j94xc2TUWNmAimBJifCBPlo/Qw8".contains(key) || "ViLOyVSqePFHfqvpLXMO4/TPEnU".equals(key) || key.contains("ViLOyVSqePFHfqvpLXMO4/TPEnU") || "ViLOyVSqePFHfqvpLXMO4/TPEnU".contains(key) || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY".equals(key) || key.contains("vI4mBa8Cm1HrHwhyPSjeMRd8wtY") || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY".contains(key)) {
                    Crashlytics.log(1, "Chart", "VALID");
                    return 0;
                }
            }
        } catch (Exception e) {
            // builder holds only the keys computed before the exception.
            Crashlytics.logException(e);
            Crashlytics.log(1, "Chart", "INVALID: " + builder);
            // Deliberately crash when the signature is not recognised
            int ignored = 1920 / 0;
            return 1;
        }
        Crashlytics.log(1, "Chart", "INVALID: " + builder);
        // Deliberately crash when the signature is not recognised
        int ignored = 1920 / 0;
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancel, shows the toast.
        if (requestCode == 121) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 5) {
            // Only result code 10 sets both flags. Any other result leaves them as they were.
            if (resultCode == 10) {
                bluetoothReady = true;
                activated = true;
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Preferences are read again on every configuration change, so the latest saved flags
        // apply.
        prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        // Landscape is forced only when both flags are set. This method never restores another
        // orientation once the flags are cleared.
        if (prefs.getBoolean("casted", false) && prefs.getBoolean("forcelandscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }

    }
}
