/*
 * Turns remote text orders and hardware key presses into numeric chart commands passed to
 * dispatchCommand, shows a colour-vision test result, and derives display scales from stored
 * calibration and viewing distance. Messages that parse as integers become commands, and other
 * messages are parsed into a ChartState. Key events go through dispatchKeyEvent, which tries
 * mapKeyToCode for user-assigned remote buttons before falling back to a fixed key-to-command
 * table. Numeric orders and most keys first clear sleep and screensaver mode, and the shared
 * fields chartType, attached, canNavigate and autoFlag decide which keys are consumed and which
 * get default Android handling. loadDistanceSettings needs prefs set and the error_btn view
 * inflated, and fills widthScale, heightScale, capturedX, capturedY, plus baseSize and oknSpeed
 * only while they are still zero.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import base.BaseActivity;
import chart.ChartController;
import chart.ChartModel;
import chart.CurrentTest;
import com.belvotro.OptoCharts.help.BackService;
import config.ChartResources;
import java.util.ArrayList;
import remote.ChartState;

/**
 * Remote orders arrive through onMessage and hardware keys through dispatchKeyEvent, and both end
 * in dispatchCommand with a numeric code; most public fields below are state those paths read to
 * choose a route.
 */
public class ChartActivity extends BaseActivity implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {
    public SharedPreferences prefs;
    /**
     * Set by loadDistanceSettings only while it is zero, so a speed set earlier survives a reload;
     * baseSize below follows the same rule.
     */
    public float oknSpeed;
    public int baseSize;
    public int[] alternateIds;
    /**
     * Key codes assigned to remote buttons; a key's position in this list is the index into the
     * ChartResources key and command arrays, and null turns custom mapping off.
     */
    public ArrayList<Integer> remoteButtonCodes;
    public int status = 0;
    // true in portrait orientation
    public boolean isEnabled = true;
    /**
     * Scale times the distance factor from loadDistanceSettings; at the default 600 cm the factor
     * is 8.727, so 10 px/mm gives 87.27.
     */
    public float capturedX = 0.0F;
    public float capturedY = 0.0F;
    /**
     * Pixels per millimetre, read from calibration preferences or estimated as xdpi divided by
     * 25.4; heightScale is the vertical counterpart.
     */
    public float widthScale = 0.0F;
    public float heightScale = 0.0F;
    public int chartKind = 0;
    public String[] currentLabels = new String[0];
    public int currentSelection = 0;
    public int displayMode = 0;
    /**
     * Chart code checked by key and message routing; the ranges near 10 to 20, 21 to 30 and 96 to
     * 99 and the single values 22, 23, 24 and 26 change how keys and commands are treated.
     */
    public int chartType = 0;
    public int viewId = 0;
    public int baseCount = 3;
    public int stableCounter = 0;
    public boolean animationRunning = false;
    /**
     * When false, direction and select keys no longer go to default handling in the main key
     * block, and volume keys can reach commands 102 and 114.
     */
    public boolean canNavigate = true;
    /**
     * When true, every key that reaches the main key block goes to default handling, whatever
     * canNavigate says.
     */
    public boolean autoFlag = false;
    /**
     * Cleared by any numeric remote order except 65 and by keys reaching the main key block;
     * screensaverActive is cleared the same way, except by order 66.
     */
    public boolean sleepMode = false;
    public boolean screensaverActive = false;
    public boolean castMode = false;
    public boolean locked = false;
    public int distanceFeet = 0;
    public int defaultDistance = 0;
    public int currentRow = 0;
    public boolean alternateMode = false;
    /**
     * When true, volume keys go to default handling and custom key mapping runs even if
     * isFullVersion is false.
     */
    public boolean attached = false;
    public boolean isFullVersion = false;
    /**
     * Read by showIshiharaResult; while it is non-null and attached is set, select, enter and
     * left/right keys go to default handling.
     */
    public CurrentTest activeConnection = null;
    public ChartController chartController = null;
    public boolean shuffleFlag = false;

    /**
     * Needs activeConnection non-null, and outside auto-fast mode an answers array of at least 18
     * entries; the text is shown with a title and command 26 is sent afterwards.
     */
    public final void showIshiharaResult() {
        String message;

        // Auto-fast mode judges on score alone: below 6 is defective, 6 or more is normal.
        if (activeConnection.autoFast) {

            message =
                    activeConnection.score < 6
                            ? getResources().getString(R.string.ishihara_defective_autofast)
                            : getResources().getString(R.string.ishihara_normal_autofast);

        } else {

            // Answers 16 and 17 equal to 6 and 2 add the prot suffix, and 2 and 4 add the deut
            // suffix; answer 16 cannot be both values, so at most one suffix is added.
            boolean protan = activeConnection.answers[16] == 6 && activeConnection.answers[17] == 2;

            boolean deutan = activeConnection.answers[16] == 2 && activeConnection.answers[17] == 4;

            StringBuilder builder = new StringBuilder();

            // This check comes first, so a score of 0 or a wrong answer 1 gives abnormal even for
            // a high score. The bands then run 1, 13 and up, 10 to 12, and the rest; for example,
            // score 11 with answers 16 and 17 of 6 and 2 gives the abnormal text, a space, then
            // the prot text.
            if (activeConnection.score == 0 || activeConnection.answers[1] != 12) {

                builder.append(getResources().getString(R.string.ishihara_abnormal));

            } else if (activeConnection.score == 1) {

                builder.append(getResources().getString(R.string.ishihara_blind));

            } else if (activeConnection.score >= 13) {

                // At 13 or more, hasDeficiency alone chooses abnormal or normal, and no suffix is
                // added.
                if (activeConnection.hasDeficiency) {
                    builder.append(getResources().getString(R.string.ishihara_abnormal));
                } else {
                    builder.append(getResources().getString(R.string.ishihara_normal));
                }

            } else if (activeConnection.score > 9) {

                builder.append(getResources().getString(R.string.ishihara_abnormal));

                if (protan) {
                    builder.append(" ");
                    builder.append(getResources().getString(R.string.ishihara_prot));
                }

                if (deutan) {
                    builder.append(" ");
                    builder.append(getResources().getString(R.string.ishihara_deut));
                }

            } else {

                builder.append(getResources().getString(R.string.ishihara_defective));

                if (protan) {
                    builder.append(" ");
                    builder.append(getResources().getString(R.string.ishihara_prot));
                }

                if (deutan) {
                    builder.append(" ");
                    builder.append(getResources().getString(R.string.ishihara_deut));
                }
            }

            message = builder.toString();
        }

        String title = getString(R.string.color_vision_test);
        ToastHelper.showWithTitle(this, title, message);

        // The same code the fast-forward key sends.
        dispatchCommand(26, false);
    }

    @Override
    public final void onMessage(String message) {

        // Only a whole message that Integer.parseInt accepts becomes a command; text, or a number
        // beyond int range, is parsed as a ChartState instead.
        Log.d("optoremote_chart", "Received: " + message);

        try {

            int command = Integer.parseInt(message);

            Log.d("optoremote_chart", "Order: " + message);

            // Waking happens only for numeric orders, so a state message leaves both sleep and
            // screensaver mode as they are.
            if (sleepMode && command != 65) {
                setSleeping(false);
            }

            if (screensaverActive && command != 66) {
                setCustomScreensaver(false);
            }

            // Sending the current chart's own code maps to another command: 22 on chart 22 becomes
            // 29, and 23 on chart 23 becomes 22. A 23 turned into 22 is not turned again, because
            // chartType is 23, not 22.
            if (command == 22 && chartType == 22) {
                command = 29;
            }

            if (command == 23 && chartType == 23) {
                command = 22;
            }

            dispatchCommand(command, false);

        } catch (NumberFormatException nfe) {

            // Any NumberFormatException thrown inside the try, including one from dispatchCommand,
            // lands here, and the message is read again as a state.
            Log.d("optoremote_chart", "Message");

            ChartState state = new ChartState(message);

            if (state.valid) {
                applyState(state);
            } else {
                // A message that is neither an integer nor a valid state only shows a short toast.
                Toast.makeText(this, R.string.not_recognized_order, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the command for a remote-assigned key, or 0 when none applies. Example: a key at
     * index 3 that is not a navigation key in its layout's own slot returns
     * ChartResources.commandCodes[3].
     */
    public final int mapKeyToCode(int keyCode) {

        int challengeKey = 0;

        int result = 0;

        if (remoteButtonCodes == null || keyCode == 0) {
            return 0;
        }

        // indexOf returns the first slot, so a key listed twice always maps to its earliest slot;
        // the ChartResources arrays must be at least as long as this list.
        result = remoteButtonCodes.indexOf(keyCode);

        if (result == -1) {
            return 0;
        }

        // A missing preference yields the default, which selects the defaultKeys check; any mode
        // other than the three tested skips the check, so the mapped command is returned.
        String remoteMode = prefs.getString("remotebuttonsmode", "");

        boolean navigationKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_8
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_ENTER;

        // A navigation key that is the layout's own key for this slot keeps its default handling
        if (navigationKey) {

            if (remoteMode.equals("TVBox")) {

                // TVBox counts a match in either its main or its alternate key table.
                if (ChartResources.tvBoxKeys[result] == keyCode) {

                    challengeKey = keyCode;

                } else if (ChartResources.tvBoxAltKeys[result] == keyCode) {

                    challengeKey = keyCode;
                }

            } else if (remoteMode.equals("AndroidTV")) {

                if (ChartResources.androidTvKeys[result] == keyCode) {
                    challengeKey = keyCode;
                }

            } else if (remoteMode.equals("")) {

                if (ChartResources.defaultKeys[result] == keyCode) {
                    challengeKey = keyCode;
                }
            }
        }

        if (challengeKey != 0) {
            return 0;
        }

        return ChartResources.commandCodes[result];
    }

    /**
     * A consumed key returns true for both its down and up events, but a command is sent only on
     * the down event, so each press dispatches once.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Commands are sent on key down
        boolean processed = false;

        if (action == KeyEvent.ACTION_DOWN) {
            processed = true;
        }

        // While attached, and either chart 26 shows its choices or a test connection exists,
        // select, enter and left/right keep default handling, which lets on-screen views receive
        // them.
        if (attached && ((chartType == 26 && findViewById(R.id.choices).getVisibility() == View.VISIBLE) || activeConnection != null)
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return super.dispatchKeyEvent(event);
        }

        // On chart 24 with navigation locked past row 0 and auto mode off, select or enter
        // confirms an answer while an animation runs and a controller exists. Otherwise the key
        // falls through, and both keys then end in default handling.
        if (canNavigate == false && !autoFlag && attached && chartType == 24 && currentRow > 0 && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

            if (findViewById(R.id.choices).getVisibility() == View.VISIBLE) {
                return super.dispatchKeyEvent(event);
            }

            if (animationRunning && chartController != null) {

                if (processed) {
                    confirmAnswer();
                }

                return true;
            }
        }

        // Unknown, back and select keys skip the main block and go straight to default handling.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN && keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {

            // Power, enter, menu, TV power and page keys are returned to the system before any
            // waking, so they never clear sleep or screensaver mode.
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                return super.dispatchKeyEvent(event);
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU) {
                return super.dispatchKeyEvent(event);
            }

            if (keyCode == KeyEvent.KEYCODE_TV_POWER) {
                return super.dispatchKeyEvent(event);
            }

            if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                return super.dispatchKeyEvent(event);
            }

            if (sleepMode) {
                setSleeping(false);
            }

            if (screensaverActive && keyCode != 0) {
                setCustomScreensaver(false);
            }

            // Precedence makes this (navigation key and canNavigate) or autoFlag, so with autoFlag
            // set every remaining key goes to default handling.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && canNavigate
                    || autoFlag) {

                if (!attached && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                    ToastHelper.showNotice(this, getString(R.string.volume_notice));
                }

                return super.dispatchKeyEvent(event);
            }

            // Unattached volume keys on charts 10 to 20 are consumed: down sends 68 and up calls
            // pressIncrease. On other charts they go on to the checks below.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !attached) {

                if (chartType <= 20 && chartType >= 10) {

                    if (processed && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        dispatchCommand(68, false);
                    }

                    if (processed && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        pressIncrease();
                    }

                    return true;
                }
            }

            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && attached) {
                return super.dispatchKeyEvent(event);
            }

            int command = 0;
            boolean validCommand = false;

            // Without attachment and without the full version, both custom mapping and the fixed
            // table are skipped.
            if (!attached && !isFullVersion) {
                return super.dispatchKeyEvent(event);
            }

            if (remoteButtonCodes != null) {

                command = mapKeyToCode(keyCode);

                if (command > 0) {

                    validCommand = true;

                    // Direction keys mapped to some commands are refused on certain charts:
                    // command 62 on charts 11 to 20, and 41 to 44, 70, 73, 74, 79, 80 and 81 on
                    // charts 21 to 30 and 96 to 99.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                        if (chartType > 10 && chartType <= 20 && command == 62) {
                            validCommand = false;
                        } else if ((chartType > 20 && chartType <= 30) || (chartType > 95 && chartType <= 99)) {

                            if ((command >= 41 && command <= 44) || command == 73 || command == 74 || command == 81
                                    || command == 80 || command == 70 || command == 79) {

                                validCommand = false;
                            }
                        }
                    }

                    if (validCommand) {

                        if (processed) {
                            dispatchCommand(command, false);
                        }

                        return true;
                    }
                }
            }

            // command is non-zero here only when a mapped direction key was refused above, and
            // that key then gets default handling rather than the fixed table.
            if (remoteButtonCodes != null && command != 0) {
                return super.dispatchKeyEvent(event);
            }

            // Fixed table for keys with no custom mapping; each listed case sends its command only
            // on the down event, and the method then returns true.
            switch (keyCode) {

                case KeyEvent.KEYCODE_UNKNOWN:
                    if (processed) {
                        dispatchCommand(66, false);
                    }
                    break;

                case KeyEvent.KEYCODE_HOME:
                    if (processed) {
                        recreate();
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (processed) {
                        dispatchCommand(79, false);
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    if (processed) {
                        dispatchCommand(61, false);
                    }
                    break;

                case KeyEvent.KEYCODE_MUSIC:
                    if (processed) {
                        selectMode(5);
                    }
                    break;

                case KeyEvent.KEYCODE_PAGE_UP:
                    if (processed) {
                        dispatchCommand(73, false);
                    }
                    break;

                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (processed) {
                        dispatchCommand(74, false);
                    }
                    break;

                case KeyEvent.KEYCODE_0:
                    if (processed) {
                        dispatchCommand(80, false);
                    }
                    break;

                case KeyEvent.KEYCODE_1:
                    if (processed) {
                        dispatchCommand(11, false);
                    }
                    break;

                case KeyEvent.KEYCODE_2:
                    if (processed) {
                        dispatchCommand(12, false);
                    }
                    break;

                case KeyEvent.KEYCODE_3:
                    if (processed) {
                        dispatchCommand(13, false);
                    }
                    break;

                case KeyEvent.KEYCODE_4:
                    if (processed) {
                        dispatchCommand(14, false);
                    }
                    break;

                case KeyEvent.KEYCODE_5:
                    if (processed) {
                        dispatchCommand(17, false);
                    }
                    break;

                case KeyEvent.KEYCODE_6:
                    if (processed) {
                        dispatchCommand(15, false);
                    }
                    break;

                case KeyEvent.KEYCODE_7:
                    if (processed) {
                        dispatchCommand(16, false);
                    }
                    break;

                // Key 8 depends on the chart: 22 on chart 23, 29 on chart 22 in alternateMode,
                // otherwise 23.
                case KeyEvent.KEYCODE_8:
                    if (processed) {

                        if (chartType == 23) {
                            dispatchCommand(22, false);
                        } else if (chartType == 22 && alternateMode) {
                            dispatchCommand(29, false);
                        } else {
                            dispatchCommand(23, false);
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_9:
                    if (processed) {
                        dispatchCommand(21, false);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (processed) {
                        dispatchCommand(69, false);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (processed) {
                        dispatchCommand(68, false);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (processed) {
                        pressDecrease();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (processed) {
                        pressIncrease();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (processed) {
                        dispatchCommand(70, false);
                    }
                    break;

                // Volume up sends 102 and volume down sends 114 while navigation is locked outside
                // auto mode.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (!canNavigate && autoFlag == false) {
                        if (processed) {
                            dispatchCommand(102, false);
                        }
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!canNavigate && autoFlag == false) {
                        if (processed) {
                            dispatchCommand(114, false);
                        }
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                    break;

                case KeyEvent.KEYCODE_ENVELOPE:
                    if (processed) {
                        dispatchCommand(30, false);
                    }
                    break;

                case KeyEvent.KEYCODE_DEL:
                    if (processed) {
                        dispatchCommand(27, false);
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (processed) {
                        dispatchCommand(90, false);
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (processed) {
                        dispatchCommand(24, false);
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (processed) {
                        dispatchCommand(25, false);
                    }
                    break;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (processed) {
                        dispatchCommand(26, false);
                    }
                    break;

                // On charts 11 to 20, F2 sends 81; elsewhere it sends 62. F7 sends 81 only when
                // viewId is also 31, and otherwise 31.
                case KeyEvent.KEYCODE_F2:
                    if (processed) {

                        if (chartType <= 20 && chartType > 10) {
                            dispatchCommand(81, false);
                        } else {
                            dispatchCommand(62, false);
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_F3:
                    if (processed) {
                        dispatchCommand(28, false);
                    }
                    break;

                case KeyEvent.KEYCODE_F4:
                    if (processed) {
                        dispatchCommand(34, false);
                    }
                    break;

                case KeyEvent.KEYCODE_F5:
                    if (processed) {
                        dispatchCommand(33, false);
                    }
                    break;

                case KeyEvent.KEYCODE_F6:
                    if (processed) {
                        dispatchCommand(32, false);
                    }
                    break;

                case KeyEvent.KEYCODE_F7:
                    if (processed) {

                        if (chartType <= 20 && chartType > 10 && viewId == 31) {
                            dispatchCommand(81, false);
                        } else {
                            dispatchCommand(31, false);
                        }
                    }
                    break;

                // An unlisted key is consumed on its down event with no command, while its up
                // event goes to default handling.
                default:
                    if (processed) {
                        break;
                    }

                    return super.dispatchKeyEvent(event);
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads viewing distance and pixel scales from prefs, then derives the scaled sizes. When no
     * calibration is stored, it estimates the scale from the display and either asks about
     * calibration in a dialog on TV builds or shows error_btn elsewhere.
     */
    public final void loadDistanceSettings() {

        distanceFeet = prefs.getInt("distancef", 20);
        // With no stored centimetre value, 20 ft gives 600 cm and other distances convert at 30.48
        // cm per foot; for example, 10 ft gives 304.8, rounded to 305.
        defaultDistance = prefs.getInt("distancecm", (distanceFeet == 20) ? 600 : Math.round(((float)distanceFeet * 30.48F)));

        // Cast mode reads its own distance keys, falling back to the values just read.
        if (castMode) {
            distanceFeet = prefs.getInt("castdistancef", distanceFeet);
            defaultDistance = prefs.getInt("castdistancecm", defaultDistance);
        }

        float metrics = getResources().getDisplayMetrics().density;

        isEnabled = true;

        // Orientation 2 is landscape; it clears isEnabled, which selects the landscape cast
        // calibration keys below.
        if (getResources().getConfiguration().orientation == 2) {
            isEnabled = false;
        }

        ImageView errorBtn = findViewById(R.id.error_btn);

        if (castMode) {

            if (isEnabled) {
                widthScale = prefs.getFloat("pxsinmillixc", 0.0F);
                heightScale = prefs.getFloat("pxsinmilliyc", 0.0F);
            } else {
                widthScale = prefs.getFloat("pxsinmillixcl", 0.0F);
                heightScale = prefs.getFloat("pxsinmilliycl", 0.0F);
            }

        } else {

            widthScale = prefs.getFloat("pxsinmillix", 0.0F);
            heightScale = prefs.getFloat("pxsinmilliy", 0.0F);

        }

        float densityFactor;

        // Both scales must be non-zero to count as calibrated; a zero in either one falls back to
        // the display estimate.
        if (widthScale != 0.0F && heightScale != 0.0F) {

            // Distance over 600 cm times 8.727, so 600 cm gives 8.727 and 300 cm gives 4.3635.
            densityFactor = (float)defaultDistance / 600.0000F * 8.7270000F;
            capturedX = widthScale * densityFactor;
            capturedY = heightScale * densityFactor;

            errorBtn.setVisibility(View.GONE);

            // Example: at 600 cm and 10 px/mm, 6 times 200 gives 1200.
            if (baseSize == 0) {
                baseSize = Math.round(((float)defaultDistance / 100.00F) * (widthScale * 20.00F));
            }

            // Example: at 600 cm and 10 px/mm, 0.15 times 6 times 10 gives 9.
            if (oknSpeed == 0.0F) {
                float zoomInWidth = (float)defaultDistance / 100.00F;
                float speedMultiplier = 0.15F * zoomInWidth;
                oknSpeed = speedMultiplier * widthScale;
            }

        } else {

            // Not calibrated: estimate pixels per millimetre from the display density
            DisplayMetrics disMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(disMetrics);

            // Example: an xdpi of 254 gives 10 px/mm.
            widthScale = disMetrics.xdpi / 25.4F;
            heightScale = disMetrics.ydpi / 25.4F;

            // Cast mode divides the display estimate by 5 before the range check.
            if (castMode) {
                heightScale = heightScale / 5.0F;
                widthScale = widthScale / 5.0F;
            }

            // Above 30 px/mm on either axis, the estimate is replaced.
            if (widthScale > 30.00F || heightScale > 30.00F) {
                // Fallback scale for unusable density values

                widthScale = 3.0F;
                heightScale = 3.0F;

                ToastHelper.showNotice(this, getString(R.string.error_measuring));
            }

            // The factor matches the calibrated branch, but baseSize below does not use distance
            // here.
            densityFactor = (float)defaultDistance / 600.0000F * 8.7270000F;
            capturedX = densityFactor * widthScale;
            capturedY = densityFactor * heightScale;

            if (baseSize == 0) {
                // Example: 10 px/mm gives 182.93, rounded to 183, whatever the distance.
                baseSize = Math.round(widthScale * 20.0000F * 0.91463417F);
            }

            if (oknSpeed == 0.0F) {
                // This speed is proportional to the scale. At 10 px/mm it is 1.5.
                oknSpeed = 0.15F * widthScale;
            }

            // TV builds show a dialog that back and outside touches cannot dismiss; other builds
            // show error_btn with a click listener attached.
            if (getResources().getBoolean(R.bool.istv)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.calibrate_warn);
                builder.setMessage(R.string.calibrate_warn_message);
                builder.setNegativeButton(R.string.calibrate_warn_cancel, new DismissAndHideListener(errorBtn));

                builder.setPositiveButton(R.string.calibrate_warn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(ChartActivity.this, SettingsActivity.class);
                        intent.putExtra("window", 3);

                        ChartActivity.this.startActivity(intent);
                    }
                });

                builder.setIcon(R.drawable.ic_error_red);
                builder.setCancelable(false);

                builder.create().show();

            } else {

                errorBtn.setOnClickListener(new CalibrateWarnClickListener(this, errorBtn));
                errorBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
