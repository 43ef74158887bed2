/*
 * Drives the display and overlay states of a chart screen: chart label sets, the background mode,
 * the OKN drum, the red-green filter, the sleep and screensaver overlays, the beep toggle, the
 * tutorial and gesture hints, and an upgrade prompt. Each setter records its mode in a public
 * field and then shows or hides views from the layout. The attached flag picks one of two layouts
 * throughout, choosing different views, messages and controls. Several setters send a ChartState
 * through pushState, and the idle timer leads to a screensaver through dispatchCommand.
 */
package com.belvotro.OptoCharts;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.belvotro.OptoCharts.help.BackService;

import java.io.File;
import java.util.ArrayList;
import kc.ChartState;
import nc.ChartModel;
import f.BaseActivity;
import e8.ChartResources;
import o2.RequestOptions;
import y1.l_2;

public class ChartActivity extends BaseActivity
        implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {

    public static final int CLASS_ID = 0;
    public ToneGenerator toneGenerator;
    public CountDownTimer idleTimer;
    public SharedPreferences prefs;
    public ChartModel chartModel;
    public FrameLayout contentFrame;
    /**
     * Speed and size handed to startOkn each time setOkn turns the drum on.
     */
    public float oknSpeed;
    public int oknSize;
    public int[] chartIndices;
    public ChartState chartState;
    public int purchaseStatus = 0;
    public int idleMinutes = 0;
    public int chartCount = 0;
    public int extraCount = 0;
    public boolean isEnabled = true;
    public boolean toggled = false;
    /**
     * Label array that setChartType fills the text views from; it stays empty until a type from 51
     * to 56 is chosen.
     */
    public String[] currentLabels = new String[0];
    public String[] labelSetThree = ChartResources.SET_THREE_LABELS;
    public String[] decimalLabels = ChartResources.DECIMAL_LABELS;
    public String[] defaultLabels = ChartResources.DEFAULT_LABELS;
    public String[] alternateLabels = ChartResources.ALTERNATE_LABELS;
    public boolean primaryEnabled = true;
    public boolean secondaryEnabled = false;
    public final ArrayList<TextView> textViews = new ArrayList<>();
    public final ArrayList<TextView> gestureTextViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();
    public final ArrayList<LinearLayout> rowLayouts = new ArrayList<>();
    public int currentRow = 0;
    public int altStartIndex = 0;
    public int rowOffset = 0;
    public int chartType = 0;
    public int viewMode = 0;
    /**
     * Current label type; setChartType writes it and copies it into chartState.
     */
    public int chartType2 = 0;
    /**
     * Last label type chosen outside 55 and 56, kept by setChartType.
     */
    public int defaultContrast = 51;
    public int selectedIndex = 0;
    public int[] chartDrawables = {R.drawable.chart_e};
    public int fillMode = 41;
    public boolean beepEnabled = false;
    public int maxRows = 6;
    public int minRows = 3;
    public int chartStartIndex = 0;
    /**
     * Number of text views setChartType fills; the others are hidden, so the starting value of -1
     * hides all of them.
     */
    public int chartCount2 = -1;
    public boolean extraModeEnabled = false;
    public boolean answered = false;
    public boolean alternateOffsets = false;
    public boolean extraChartVisible = false;
    /**
     * True while the black sleeping overlay is up; setScreensaver and setCustomScreensaver clear
     * it.
     */
    public boolean active = false;
    /**
     * True while a screensaver overlay is up; setSleeping clears it.
     */
    public boolean screensaverShown = false;
    public boolean animateSubMenu = false;
    public boolean extraFlag = false;
    public boolean overrideBackground = false;
    public int bitmapIndex = 0;
    public boolean customScreensaverEnabled = false;
    /**
     * Picks between the two layouts: when true, the tutorial and gesture hints are skipped and the
     * sound toggle is an ImageButton.
     */
    public boolean attached = false;
    public boolean isCustomBuild = false;
    public boolean oknEnabled = false;
    public boolean bitmapLoaded = false;
    public Bitmap screensaverBitmap = null;
    public int tutorialStep = -1;

    /**
     * Shows the tutorial overlay from step 0, unless attached is set. Next and taps on the overlay
     * move to the next step through updateTutorialStep. Skip hides the overlay and stores whether
     * the tutorial should show again. It then shows the menu with sub-menu 1 and resets
     * tutorialStep to -1.
     */
    public final void showTutorial() {
        if (attached) return;
        tutorialStep = 0;
        findViewById(R.id.overlayTut).setVisibility(View.VISIBLE);
        findViewById(R.id.overlayTut).setOnClickListener(v -> updateTutorialStep());
        findViewById(R.id.tut_next).setOnClickListener(v -> updateTutorialStep());
        findViewById(R.id.tut_skip).setOnClickListener(v -> {
            findViewById(R.id.overlayTut).setVisibility(View.GONE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // A ticked check box stores false under "tutorial".
            prefsEditor.putBoolean("tutorial", !((CheckBox)findViewById(R.id.tut_check)).isChecked());
            prefsEditor.apply();
            setMenuVisible(!attached);
            if (!attached) {
                populateSubMenu(1);
            }
            tutorialStep = -1;
        });
        updateTutorialStep();
    }

    /**
     * Starts or restarts the idle countdown. An existing timer is cancelled and started again with
     * the duration it was built with. A new timer is built only when none exists and idleMinutes
     * is positive. When idleMinutes is 0 or less, nothing is started, although an existing timer
     * is still cancelled.
     */
    public final void restartIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }else if (idleMinutes > 0) {
            // The duration and the tick interval are the same, so onTick does no work before
            // onFinish; for example, 5 minutes gives 5*60*1000 = 300000 ms for both.
            idleTimer = new CountDownTimer(idleMinutes*60*1000, idleMinutes*60*1000) {
                @Override
                public void onTick(long millisUntilFinished) { }
                @Override
                public void onFinish() {
                    // No screensaver is raised over the sleeping overlay or over one already
                    // showing.
                    if (!active && !screensaverShown) {
                        try {
                            // Command 66 is sent when a saved custom screensaver image exists, and
                            // command 65 otherwise.
                            if (new File(getFilesDir(), "customscreensaver.png").exists()) {
                                dispatchCommand(66, false);
                            } else {
                                dispatchCommand(65, false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
        }
        if (idleMinutes > 0 && idleTimer != null) {
            idleTimer.start();
        }
    }

    /**
     * Shows or hides the bitmap screensaver. A tap on it turns it off again. Showing it also hides
     * the menu and pushes a ChartState built from the current fields, with 93 in its second slot.
     */
    public final void setScreensaver(boolean enabled) {
        screensaverShown = enabled;
        active = false;
        ImageView sleepingSaver = findViewById(R.id.screensaver);
            if (enabled) {
                setMenuVisible(false);
                Glide.c(this).d(this).n(screensaverBitmap).t(new RequestOptions().d(l_2.a).p()).v(sleepingSaver);
                sleepingSaver.setVisibility(View.VISIBLE);
                sleepingSaver.setOnClickListener(v -> setScreensaver(false));
                pushState(
                        new ChartState(bitmapIndex,
                                93,
                                viewMode,
                                chartType2,fillMode,
                                chartStartIndex,chartCount2,
                                answered,
                                extraChartVisible,
                                active,screensaverShown,
                                extraFlag));
            } else sleepingSaver.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the gesture help buttons and the per-button hint labels. The hints and
     * buttons are paired by index, so buttons needs at least as many entries as gestureTextViews.
     */
    public final void setGestureInfo(boolean enabled) {
        if (attached) return;
        animateSubMenu = enabled;
        Button sub = findViewById(R.id.info_gestures);
        if (enabled) {
            sub.setVisibility(View.VISIBLE);
            if (!attached) {
                findViewById(R.id.info_showtutorial).setVisibility(View.VISIBLE);
                findViewById(R.id.info_showtutorial).setOnClickListener(v -> showTutorial());
            }
            sub.setOnClickListener(v -> {
                Intent gestureInfo = new Intent(ChartActivity.this, SettingsActivity.class);
                gestureInfo.putExtra("window", 2);
                ChartActivity.this.startActivity(gestureInfo);
            });

            for (int i = 0; i < gestureTextViews.size(); i++) {
                if (buttons.get(i).getVisibility() == View.VISIBLE) {
                    TextView gestureText = gestureTextViews.get(i);
                    Button gestureButton = buttons.get(i);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The hint goes at the button's own Y offset; when isEnabled is false it uses
                    // the button's position in the window instead.
                    int buttonPosition = (int) gestureButton.getY();
                    if (!isEnabled) {
                        int[] xy = new int[2];
                        gestureButton.getLocationInWindow(xy);
                        buttonPosition = xy[1];
                    }
                    params.setMargins(0, (int) buttonPosition, 0, 0);
                    params.gravity = Gravity.RIGHT;
                    gestureText.setLayoutParams(params);
                    gestureText.setVisibility(View.VISIBLE);
                    gestureText.requestLayout();
                } else {
                    gestureTextViews.get(i).setVisibility(View.GONE);
                }
            }
        } else {
            sub.setVisibility(View.GONE);
            findViewById(R.id.info_showtutorial).setVisibility(View.GONE);
            for (int i = 0; i < gestureTextViews.size(); i++) {
                gestureTextViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the dark chart background and the plain white one. In the non-attached
     * layout, it also shows the negative side panel for the listed chart types.
     */
    public final void setChartBackground(boolean enabled) {
        extraChartVisible = enabled;
        int backColor;
        ImageView chartBackground = findViewById(R.id.background);
        ImageView extraChartBackground = findViewById(R.id.extrachart);
        ImageView extraChartBackgroundCompanion = findViewById(R.id.extrachartcompanion);
        if (!attached) {
            if (chartType == 93 || chartType == 23 || chartType == 22 || chartType == 27 || chartType == 96 || chartType == 29 || chartType == 21 || chartType == 28 || chartType == 24 || chartType == 25) {
                findViewById(R.id.negativeside).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.negativeside).setVisibility(View.GONE);
            }
        }
        if (enabled) {
            // The dark mode turns the extra chart images fully white with an opaque white filter
            // and blacks out the side panel and the main layout.
            applyBackground();
            extraChartBackground.setColorFilter(Color.argb(255, 255, 255, 255));
            extraChartBackgroundCompanion.setColorFilter(Color.argb(255, 255, 255, 255));
            if (!attached) {
                findViewById(R.id.negativeside).setBackgroundColor(Color.BLACK);
                findViewById(R.id.mainLayout).setBackgroundColor(Color.BLACK);
            }
        } else {
            // The plain mode clears the filters, hides the background image, paints the main
            // container white and makes the main layout transparent. The content frame and unit
            // container turn white only when overrideBackground and attached are both set.
            chartBackground.setVisibility(View.GONE);
            if (overrideBackground && attached) {
                contentFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
                findViewById(R.id.unitmaincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            extraChartBackground.setColorFilter(null);
            extraChartBackgroundCompanion.setColorFilter(null);
            backColor = Color.TRANSPARENT;
            int white = Color.WHITE;
            findViewById(R.id.maincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            if (!attached) {
                findViewById(R.id.negativeside).setBackgroundColor(white);
                findViewById(R.id.mainLayout).setBackgroundColor(backColor);
            }
        }
    }

    /**
     * Turns the OKN drum on or off. setChartBackground runs first, so the drum always appears over
     * the dark background. Enabling it shows a hint whose text depends on attached, then starts
     * the drum with the stored size and speed.
     */
    public final void setOkn(boolean enabled) {
        setChartBackground(enabled);
        RecyclerView rvOkn = findViewById(R.id.okndrum);
        oknEnabled = enabled;
        if (enabled) {
            if (attached) ToastHelper.showMessage(this, getString(R.string.okn_info_box));
            else ToastHelper.showMessage(this, getString(R.string.okn_info_touch));
            startOkn(oknSize, oknSpeed);
        } else {
            // Turning it off detaches the adapter, hides the drum and its cover, and clears u0
            // when it is present.
            rvOkn.setAdapter(null);
            rvOkn.setVisibility(View.GONE);
            if (rvOkn.u0 != null) rvOkn.u0.clear();
            findViewById(R.id.okndrumcover).setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the red-green filter and keeps its state in answered. When "overrideredgreen"
     * is set, the background image is hidden and two colored views use the saved colors, which
     * default to #c80000 and #00a000. Otherwise the charte_redgreen drawable is shown in the
     * background view. gigsyDraw holds a visibility constant in the first branch and a drawable id
     * in the second.
     */
    public final void setRedGreenFilter(boolean enabled) {
        answered = enabled;
        int gigsyDraw;
        ImageView chartBackground = findViewById(R.id.background);

        if (enabled) {
            if (prefs.getBoolean("overrideredgreen", false)) {
                chartBackground.setImageResource(android.R.color.transparent);
                chartBackground.setVisibility(View.GONE);
                findViewById(R.id.redFilter_H).setBackgroundColor(prefs.getInt("overridered", Color.parseColor("#c80000")));
                findViewById(R.id.greenFilter_H).setBackgroundColor(prefs.getInt("overridegreen", Color.parseColor("#00a000")));
                gigsyDraw = View.VISIBLE;
                findViewById(R.id.redGreenFilter_H).setVisibility(gigsyDraw);
            } else {
                gigsyDraw = R.drawable.charte_redgreen;
                chartBackground.setImageResource(gigsyDraw);
                chartBackground.setVisibility(View.VISIBLE);
                findViewById(R.id.redGreenFilter_H).setVisibility(View.GONE);
            }
        } else {
            chartBackground.setVisibility(View.GONE);
            findViewById(R.id.redGreenFilter_H).setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the custom screensaver, and a tap hides it again. The saved image is loaded
     * only when the file exists and customScreensaverEnabled is true. Failing that, a build whose
     * isKEC resource is true shows its color and raw image, and any other build shows an empty
     * image. An exception is printed and skips the lines that make the overlay visible.
     */
    public final void setCustomScreensaver(boolean enabled) {
        screensaverShown = enabled;
        active = false;
        ImageView customSaver = findViewById(R.id.screensaver);
        if (enabled) {
            setMenuVisible(false);
            try {
                File customFile = new File(getFilesDir(),"customscreensaver.png");
                if (customFile.exists() && customScreensaverEnabled) {
                    // load the saved image file as a drawable
                    RequestManager requestManager = Glide.c(this).d(this);
                    RequestBuilder<Drawable> requestBuilder = new RequestBuilder<>(requestManager.l, requestManager, Drawable.class, requestManager.m);
                    requestBuilder.Q = customFile;
                    requestBuilder.T = true;
                    requestBuilder.t(new RequestOptions().d(l_2.a).p()).v(customSaver);

                } else if (getResources().getBoolean(R.bool.isKEC)) {
                    customSaver.setBackgroundColor(getResources().getColor(R.color.colorKEC));
                    Glide.c(this).d(this).o(R.raw.kecbkg).v(customSaver);
                } else {
                    customSaver.setImageBitmap(null);
                }
                customSaver.setVisibility(View.VISIBLE);
                customSaver.setOnClickListener(v -> setCustomScreensaver(false));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else customSaver.setVisibility(View.GONE);
    }

    /**
     * Raises or drops a black overlay that hides the menu; a tap drops it again. It sets active
     * and clears screensaverShown, so the idle timer raises no screensaver while it is up.
     */
    public final void setSleeping(boolean enabled) {
        active = enabled;
        screensaverShown = false;
        ImageView sleeping = findViewById(R.id.sleeping);
        if (enabled) {
            sleeping.setBackgroundColor(Color.BLACK);
            setMenuVisible(false);
            sleeping.setVisibility(View.VISIBLE);
            sleeping.setOnClickListener(v -> setSleeping(false));
        } else sleeping.setVisibility(View.GONE);
    }

    /**
     * Saves the beep setting under "beep" at once and updates the sound icon in whichever layout
     * is in use. Turning it on plays a 200 ms tone, so toneGenerator must already be set by then.
     */
    public final void setBeep(boolean enabled) {
        beepEnabled = enabled;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("beep", enabled);
        prefsEditor.apply();
        if (!attached) {
            Button b = findViewById(R.id.submenusoundtog);
            if (beepEnabled) {
                b.setBackgroundResource(R.mipmap.icon_soundon);
                if (beepEnabled) {
                    toneGenerator.startTone(94, 200);
                }
            } else b.setBackgroundResource(R.mipmap.icon_soundoff);
        } else {
            ImageButton b = findViewById(R.id.tv_submenusoundtog);
            if (beepEnabled) {
                b.setImageResource(R.mipmap.icon_soundon);
                if (beepEnabled) {
                    toneGenerator.startTone(94, 200);
                }
            } else b.setImageResource(R.mipmap.icon_soundoff);
        }
    }

    /**
     * Changes the label type and refills the visible labels. Types outside 51 to 56 change
     * chartType2 but keep the previous label array. For example, with chartType2 at 52, a call
     * with 55 sets defaultContrast to 52; a later call with 56 keeps it at 52; and a call with 51
     * from there sets it to 51.
     */
    public final void setChartType(int type) {
        // remember the last type outside 55 and 56
        if (chartType2 == 55 || chartType2 == 56) {
            if (type != 55 && type != 56) defaultContrast = type;
        } else defaultContrast = chartType2;
        chartType2 = type;
        switch (chartType2) {
            case 51: currentLabels = defaultLabels; break;
            case 52: currentLabels = decimalLabels; break;
            case 53: currentLabels = labelSetThree; break;
            case 54: currentLabels = alternateLabels; break;
            case 55: currentLabels = ChartResources.INF; break;
            case 56: currentLabels = ChartResources.RandINF; break;
        }
        int startValue;
        // Labels are read from altStartIndex when alternateOffsets is set, and from currentRow
        // otherwise. The array needs entries up to that start plus chartCount2 minus 1.
        if (alternateOffsets) startValue = altStartIndex;
        else startValue = currentRow;
        for (int j = 0, k = startValue; j < textViews.size(); j++, k++) {
            if (j < chartCount2) {
                textViews.get(j).setText(currentLabels[k]);
            } else {
                // This loop only hides views and never makes a hidden one visible again.
                textViews.get(j).setVisibility(View.GONE);
            }
        }
        // The new type is written into the shared chartState and pushed, so other holders of that
        // state see it.
        if (chartState != null) {
            chartState.r = chartType2;
            pushState(chartState);
        }
    }

    /**
     * Shows the upgrade prompt, with a default title when bypass is null. On a loaded bitmap, a
     * custom build or a TV build, only a short toast is shown.
     */
    public final void showProDialog(String bypass) {
        if (bypass == null) bypass = getString(R.string.ask_pro_title);
        if (!bitmapLoaded && !isCustomBuild && !getResources().getBoolean(R.bool.istv)) {
            // When FirebaseAuth's f is null and purchaseStatus is 0, the confirm button starts
            // sign-in. Otherwise the prompt offers a purchase instead.
            if (FirebaseAuth.getInstance().f == null && !isCustomBuild && purchaseStatus == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertController.AlertParams controller = builder.a;
                controller.e = bypass;
                builder.c(R.string.ask_pro_message);

                builder.d(R.string.ask_pro_cancel, (dialog, id) -> dialog.dismiss());
                builder.f(R.string.ask_pro_confirm, (dialog, id) -> {
                    dialog.dismiss();
                    startSignIn(ChartActivity.this);
                });

                controller.n = true;
                AlertDialog dialog = builder.a();
                dialog.show();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertController.AlertParams controller = builder.a;
                controller.e = bypass;
                builder.c(R.string.ask_pro_logged);
                builder.d(R.string.ask_pro_cancel, (dialog, id) -> dialog.dismiss());
                builder.f(R.string.purchase_now, (dialog, id) -> {

                    dialog.dismiss();
                    // The purchase screen opens with "order" set to 1 and request code 5, so its
                    // result returns through onActivityResult with code 5.
                    Intent purchaseIntent = new Intent(ChartActivity.this, UpgradeActivity.class);
                    purchaseIntent.putExtra("order", 1);
                    ChartActivity.this.startActivityForResult(purchaseIntent, 5);
                });

                controller.n = true;
                AlertDialog dialog = builder.a();
                dialog.show();
            }
        } else {
            Toast.makeText(this, R.string.ask_pro_toast, Toast.LENGTH_SHORT).show();
        }
    }

}
