package com.belvotro.optochartsplus;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Chart screen that reacts to the background service status, gestures, touches and remote keys. It
 * switches between the chart, a sleeping menu and a screensaver.
 */
public class ChartActivity extends android.support.v7.app.AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {

    public static String orderedKey = "ordered";

    SharedPreferences prefs;

    int[] heights;
    int[] keyCodeValues;
    FrameLayout mainFrame;

    int chartBuiltFor = 0;

    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<TextView> labelViews = new ArrayList<>();
    ArrayList<Button> menuButtons = new ArrayList<>();

    float[] rowSizes = ChartData.rowSizes;
    String[] gallery53Labels = ChartData.gallery53Labels;
    String[] gallery52Labels = ChartData.gallery52Labels;
    String[] gallery51Labels = ChartData.gallery51Labels;
    String[] gallery54Labels = ChartData.gallery54Labels;

    int starterRow = 0;
    int orderState = 0;
    int defaultRow = 0;
    int colIndex = 0;
    int defaultViewMode = 0;
    int defaultGallery = 0;
    int lastUsedGallery = 51;
    int fillState = 41;
    boolean beepEnabled = false;
    boolean defaultScale = false;
    int chartNumber = 0;
    int idleMinutes = 0;
    int visibleCharts = -1;
    boolean darkBground = false;
    boolean showAverages = false;
    BtMessage chartState;
    boolean altMenuShown = false;
    boolean readyToGo = false;
    boolean animateMenu = false;
    boolean mirrored = false;
    boolean controlsEnabled = false;
    boolean animationEnabled = true;
    boolean customScreensaverEnabled = false;
    boolean tabletFormat = false;
    int timeLimitMs = 60000;
    Bitmap receivedImage = null;
    private ArrayList<Integer> keyMappings;
    CountDownTimer countDownTimer;
    private String[] labels = new String[0];

    private void showSleeping(boolean alternativeMenu) {
        // Showing the sleeping screen and the screensaver both clear readyToGo and altMenuShown,
        // so only one of the two flags is ever set at a time.
        altMenuShown = alternativeMenu;
        readyToGo = false;
        ImageView sleepingScreen = (ImageView) findViewById(R.id.sleeping);
        if (alternativeMenu) {
            setChartVisible(false);
            sleepingScreen.setVisibility(View.VISIBLE);

            sleepingScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSleeping(false);
                }
            });
        } else {
            sleepingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the touch position onto a row index and clamps it to 0..rowSizes.length-1, so touches
     * outside the frame select the first or last row. With 10 row sizes, frame X 0, height 1000
     * and a touch at 250, this gives row 2, sent as applyOrder(102).
     */
    private void selectByTouch(int coordinates) {
        //Map the touch position to a row index
        int chart = (int)((coordinates - mainFrame.getX()) / mainFrame.getHeight() * rowSizes.length);
        chart = Math.max(chart, 0);
        chart = Math.min(chart, rowSizes.length-1);
        // The row index is offset by 100 before it goes to applyOrder.
        applyOrder(chart + 100, false);
    }

    private void showScreensaver(boolean readyToWork) {
        this.readyToGo = readyToWork;
        this.altMenuShown = false;
        final ImageView screenSaver = (ImageView) findViewById(R.id.screensaver);
        if (readyToWork) {
            setChartVisible(false);
            try {
                File customScreensaver = new File (getFilesDir(), "customscreensaver.png");
                //Set custom image...
                if (customScreensaver.exists() && customScreensaverEnabled) {
                    // Caching is turned off so that a replaced customscreensaver.png is shown
                    // instead of an older cached copy.
                    RequestBuilder<Drawable> drawable = Glide.with(this).load( customScreensaver).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true));
                    drawable.into(screenSaver);
                } else {
                    if (!getResources().getBoolean(R.bool.isKEC))
                        screenSaver.setImageBitmap(null);
                    else {
                        screenSaver.setBackgroundColor(getResources().getColor(R.color.colorKEC));
                        RequestBuilder<Drawable> drawable = Glide.with(this).load(Integer.valueOf(R.raw.kecbkg));
                        drawable.into(screenSaver);
                    }
                }
                screenSaver.setVisibility(View.VISIBLE);
                screenSaver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showScreensaver(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            screenSaver.setVisibility(View.GONE);
        }
    }

    private void setLabelSet(int position) {

        //With controls enabled, galleries 53 and 54 fall back to 52
        if (controlsEnabled && (position == 53 || position == 54))
            position = 52;

        //Remember the last gallery that is not 55 or 56
        if (defaultGallery != 55 && defaultGallery != 56)
            lastUsedGallery = defaultGallery;
        else
            if (position != 55 && position != 56)
                lastUsedGallery = position;

        // The previous defaultGallery is read above, so it must be overwritten only after
        // lastUsedGallery is decided.
        defaultGallery = position;

        // A position outside 51..56 keeps the label set that was already loaded.
        switch(position) {
            case 51:
                labels = gallery51Labels;
                break;
            case 52:
                labels = gallery52Labels;
                break;
            case 53:
                labels = gallery53Labels;
                break;
            case 54:
                labels = gallery54Labels;
                break;
            case 55:
                labels = ChartData.gallery55Labels;
                break;
            case 56:
                labels = ChartData.gallery56Labels;
                break;
        }

        // Labels are read one after another from this start index, one per visible column. The
        // start index plus visibleCharts must not exceed the length of the chosen label array.
        int index = defaultScale ? colIndex : defaultRow;
        for (int column = 0; column < textViews.size(); column++) {
            // With visibleCharts at its initial -1, every column is hidden.
            if (column < visibleCharts)
                textViews.get(column).setText(labels[index++]);
            else
                textViews.get(column).setVisibility(View.GONE);
        }

        if (chartState != null) {
            chartState.setMode(defaultGallery);
            attachState(chartState);
        }

    }

    private void showScreensaverBitmap(boolean readyToWork) {
        this.readyToGo = readyToWork;
        this.altMenuShown = false;
        ImageView screenSaver = (ImageView) findViewById(R.id.screensaver);
        if (readyToWork) {
            setChartVisible(false);
            RequestBuilder<Drawable> drawable = Glide.with(this).load( receivedImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true));
            drawable.into(screenSaver);
            screenSaver.setVisibility(View.VISIBLE);
            screenSaver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showScreensaverBitmap(false);
                }
            });
            // The state is built after readyToGo and altMenuShown are set, so it carries the
            // screensaver state.
            attachState(new BtMessage(chartBuiltFor, 93, defaultViewMode, defaultGallery, fillState, chartNumber, visibleCharts, darkBground, showAverages, altMenuShown, readyToGo, mirrored));
        } else {
            screenSaver.setVisibility(View.GONE);
        }
    }

    private int translateRemoteKey(int keyCode) {
        if (keyMappings == null)
            return 0;
        if (keyCode == 0)
            return 0;
        // The index found here is used in the parallel ChartData key arrays, so they must follow
        // the same order as keyMappings. A result of 0 means the key has no chart action.
        int keyIndex = keyMappings.indexOf(keyCode);
        if (keyIndex == -1)
            return 0;
        // When no mode is stored, the empty string selects keyCodeMapOne.
        String configKeyCodes = prefs.getString("remotebuttonsmode", "");
        //Navigation keys that the selected remote mode already uses are not remapped
        if (keyCode == 15 || keyCode == 132
                || keyCode == 23 || keyCode == 66
                || keyCode == 22 || keyCode == 21
                || keyCode == 19 || keyCode == 20 ) {
            // TVBox mode checks two maps, so a key in either one is left alone.
            if (configKeyCodes.equals("TVBox")
                    && ChartData.keyCodeMapThree[keyIndex] == keyCode)
                return 0;
            if (configKeyCodes.equals("TVBox")
                    && ChartData.keyCodeMapTwo[keyIndex] == keyCode)
                return 0;
            if (configKeyCodes.equals("AndroidTV")
                    && ChartData.keyCodeMapFour[keyIndex] == keyCode)
                return 0;
            if (configKeyCodes.equals("")
                    && ChartData.keyCodeMapOne[keyIndex] == keyCode)
                return 0;
        }
        return ChartData.keyCodeMapValues[keyIndex];
    }

    private void setSoundEnabled(boolean enabledSound) {
        beepEnabled = enabledSound;
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("beep", beepEnabled);
        // The setting is saved before the button is updated, so it is stored even on the early
        // returns below.
        prefEditor.apply();
        //The tone is only played when sound gets switched on
        if (!tabletFormat) {
            Button switchSound = (Button) findViewById(R.id.submenusoundtog);
            if (!beepEnabled) {
                switchSound.setBackgroundResource(R.mipmap.icon_soundoff);
                return;
            } else
                switchSound.setBackgroundResource(R.mipmap.icon_soundon);
        } else {
            ImageButton switchSound = (ImageButton) findViewById(R.id.tv_submenusoundtog);
            if (!beepEnabled) {
                switchSound.setImageResource(R.mipmap.icon_soundoff);
                return;
            } else
                switchSound.setImageResource(R.mipmap.icon_soundon);

        }
        playTone();
    }

    private void showGestureInfo(boolean showDesc) {
        // Gesture info is never shown in tablet format.
        if (tabletFormat)
            return;
        animateMenu = showDesc;
        Button panner = (Button)findViewById(R.id.info_gestures);
        if (showDesc) {

            //Show basic gesture info
            panner.setVisibility(View.VISIBLE);
            if (!tabletFormat ) {
                findViewById(R.id.info_showtutorial).setVisibility(View.VISIBLE);
                findViewById(R.id.info_showtutorial).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTutorial();
                    }
                });
            }
            panner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent(ChartActivity.this, SettingsActivity.class);
                    returnIntent.putExtra("window", 2);
                    startActivity(returnIntent);
                }
            });
            // labelViews and menuButtons are read in parallel by index, so menuButtons must hold
            // at least as many entries as labelViews.
            for (int index = 0; index < labelViews.size(); index++) {
                if (menuButtons.get(index).getVisibility() == View.VISIBLE) {
                    //Position labels on top of buttons
                    TextView currentText = labelViews.get(index);
                    Button currentBtn = menuButtons.get(index);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // getY is relative to the parent. Without animation, the window position is
                    // used instead.
                    int buttonY = (int) currentBtn.getY();
                    if (!animationEnabled) {
                        int[] buttonCoords = new int[2];
                        currentBtn.getLocationInWindow(buttonCoords);
                        buttonY = buttonCoords[1];
                    }

                    params.setMargins(0, buttonY, 0, 0);
                    params.gravity = Gravity.RIGHT;
                    currentText.setLayoutParams(params);
                    currentText.setVisibility(View.VISIBLE);
                    currentText.requestLayout();
                } else
                    labelViews.get(index).setVisibility(View.GONE);
            }

        } else {
            panner.setVisibility(View.GONE);
            findViewById(R.id.info_showtutorial).setVisibility(View.GONE);
            for (int index = 0; index < labelViews.size(); index++) {
                labelViews.get(index).setVisibility(View.GONE);
            }
        }
    }

    private long loadUsageTime(boolean apiCall) {
        // The stored value is in minutes: 5 gives a limit of 300000 ms. A missing key counts as 1
        // minute.
        timeLimitMs = (apiCall ?   prefs.getInt("freeminutes", 1) : prefs.getInt("trialminutes", 1)) * 60000;

        // elapsedRealtime counts from boot, so the saved "last" value starts over after a restart.
        long lastUse = SystemClock.elapsedRealtime();
        long usageTime = prefs.getLong("past",1);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last", lastUse);
        // commit writes synchronously, so "last" is stored before the caller goes on.
        editor.commit();

        Crashlytics.setLong("past", usageTime);

        // Returns the stored "past" value as read, or 1 if it was never saved.
        return usageTime;
    }

    /**
     * A timer that already exists is cancelled and started again with the length it was built
     * with. A later change to idleMinutes does not change that length. An idleMinutes of 0 only
     * stops the restart.
     */
    private void restartIdleTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        else {
            if (idleMinutes > 0) {
                // The tick interval equals the full length, so onTick does no real work. Three
                // minutes gives 180000 ms. The int product overflows above about 35791 minutes.
                countDownTimer = new CountDownTimer(idleMinutes * 60000, idleMinutes * 60000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Idle timeout has no effect while the sleeping menu or a screensaver is
                        // already shown.
                        if (altMenuShown || readyToGo)
                            return;
                        try {
                            File customScreensaver = new File(getFilesDir(), "customscreensaver.png");
                            // A different key code is sent depending on whether a custom
                            // screensaver file exists.
                            if (customScreensaver.exists())
                                handleKey(66, false);
                            else
                                handleKey(65, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
        }
        if (idleMinutes > 0 && countDownTimer != null)
            countDownTimer.start();
    }

    private void emptyHook() {

    }
}
