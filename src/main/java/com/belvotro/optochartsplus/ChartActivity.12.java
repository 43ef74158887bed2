package com.belvotro.optochartsplus;

import android.app.Dialog;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.SpatialFrequencyView;
import com.belvotro.optochartsplus.tools.ChartLayout;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;
import java.util.ArrayList;

/**
 * Shows the test charts and turns touches, key presses and remote messages into numeric orders for
 * handleKey and applyOrder.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener{
	
    int stage = 0;
    /**
     * Set back to -1 whenever the chart is reset.
     */
    int anchorIndex2 = -1;
    int imageLoadMode = 0;
    int fontIndex = 0;
    boolean animationEnabled = true;
    boolean isCalibrated = false;

    boolean connected = false;
    float basicSizeX = 0f;
    float basicSizeY = 0f;
    float lastX = 0f, lastY = 0f;
    int chartIndex = 0;
    ArrayList<ImageView> img_const_cois = new ArrayList<ImageView>();
    ArrayList<TextView> txt_const_cois = new ArrayList<TextView>();
    ArrayList<AppCompatTextView> opt_const_cois = new ArrayList<AppCompatTextView>();
    int chartType, chartImages[], chartTexts[], gridPositions[];
    boolean dimmed = false, chartLoaded = false, gridFilled = false,
            chartForm = true,
            altMenu = false, compactMode = false, selMode = false,
            fullscreen = false;
    int lastOrder = 0;
    boolean isTV = false;
    Dialog alert = null;
    IshiharaTest ishiharaTest = null;
    ChartLayout curChartLayout = null;
    SpatialFrequencyView chartView = null;
    ImageView chartImage = null;
    FrameLayout mctChart = null;
    FrameLayout fullFrame = null;
    ArrayList<ImageView> dyn_chartViews = new ArrayList<ImageView>();
    boolean connectedRemote = false;
    Bitmap rmtImg = null;

    /**
     * Order 26 is applied after the result dialog is shown.
     */
    private void showColorResult() {
        AppUtils.showTestResultDialog(this, getString(R.string.color_vision_test), ishiharaTest.getResultText(this), null);

        applyOrder(26, false);
    }

    private void showColorPlate() {
        ImageView image = findViewById(R.id.extrachart);

        // A value of zero or less means no plate is left, so the result is shown instead.
        int chartImage = ishiharaTest.nextPlate();
        if (chartImage <= 0) {
            showColorResult();
            return;
        }

        final String[] choices = ishiharaTest.getPlateOptions();
        // Without options the plate is not drawn, and the buttons keep their old labels and
        // listeners.
        if (choices == null)
            return;

        loadTinted(image, chartImage);
        showMessage("Plate\n" + String.valueOf(ishiharaTest.getPlateIndex()));

        // The five buttons read choices[0] to choices[4] with no length check, so the test must
        // give at least five options. Each listener is replaced per plate and keeps this plate's
        // options. A true answer from recordAnswer moves to the next plate; a false one ends the
        // test with the result.
        Button button1 = findViewById(R.id.choice_1);
        button1.setText(choices[0]);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ishiharaTest.recordAnswer(choices[0]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });
        button1.requestFocus();

        Button button2 = findViewById(R.id.choice_2);
        button2.setText(choices[1]);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ishiharaTest.recordAnswer(choices[1]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });

        Button button3 = findViewById(R.id.choice_3);
        button3.setText(choices[2]);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ishiharaTest.recordAnswer(choices[2]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });

        Button button4 = findViewById(R.id.choice_4);
        button4.setText(choices[3]);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ishiharaTest.recordAnswer(choices[3]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });

        Button button5 = findViewById(R.id.choice_5);
        button5.setText(choices[4]);
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ishiharaTest.recordAnswer(choices[4]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });

        button1.requestFocus();
    }

    private void showColorChoices() {
        // Without a running test there are no plates, so the buttons stay hidden.
        if (ishiharaTest == null)
            return;

        // The container and all five buttons are made visible before the first plate, because
        // showColorPlate only relabels them.
        findViewById(R.id.choices).setVisibility(View.VISIBLE);
        findViewById(R.id.choice_1).setVisibility(View.VISIBLE);
        findViewById(R.id.choice_2).setVisibility(View.VISIBLE);
        findViewById(R.id.choice_3).setVisibility(View.VISIBLE);
        findViewById(R.id.choice_4).setVisibility(View.VISIBLE);
        findViewById(R.id.choice_5).setVisibility(View.VISIBLE);

        showColorPlate();
    }

    // Chart utils

    private void hideAllViews() {
        // Clears every overlay and resets dimmed and gridFilled, so the next chart starts undimmed
        // and with an empty grid.
        setRedGreenFilter(false);

        if (img_const_cois.size() > 0)
            for (ImageView image : img_const_cois)
                image.setVisibility(View.GONE);

        if (chartImage != null)
            chartImage.setVisibility(View.GONE);

        int size = opt_const_cois.size();
        if (size > 0)
            for (int i = 0; i < size; ++i)
                opt_const_cois.get(i).setVisibility(View.GONE);

        if (dyn_chartViews.size() > 0)
            for (ImageView image : dyn_chartViews)
                image.setVisibility(View.GONE);

        if (txt_const_cois.size() > 0)
            for (TextView text : txt_const_cois)
                text.setVisibility(View.GONE);

        toggleOkn(false);

        ImageView viewBack = findViewById(R.id.background);
        viewBack.setImageResource(android.R.color.transparent);
        viewBack.setVisibility(View.GONE);
        dimmed = false;
        gridFilled = false;
    }

    private void resetChart() {
        // Order 28 turned on the OKN view, so it is turned off. Any other last order may have
        // inverted the colors, which are reset.
        if (lastOrder == 28)
            toggleOkn(false);
        else
            setInvertedColors(false);

        ImageView image = findViewById(R.id.extrachart);

        View dynChart = findViewById(R.id.extrachart_dynamic);
        dynChart.setVisibility(View.GONE);
        image.setVisibility(View.GONE);

        ImageView viewBack = findViewById(R.id.background);
        viewBack.setImageResource(android.R.color.transparent);
        viewBack.setVisibility(View.GONE);

        showMessage((String) null);

        findViewById(R.id.choices).setVisibility(View.GONE);
        // chartView must be set before this runs.
        chartView.setVisibility(View.GONE);
        // -1 marks no anchor. Together with chartLoaded false and no layout, the next chart starts
        // from a fresh state.
        anchorIndex2 = -1;
        chartLoaded = false;
        curChartLayout = null;
    }

    private void navigateUp() {
        // Chart types 11 to 20 move by row, or move the selection while selMode is on. Types 21 to
        // 30, 93 and 96 to 99 are resized instead. Other types ignore the key.
        if ((chartType > 10) && (chartType <= 20)) {
            if (!selMode)
                moveToPreviousRow();
            else
                moveSelection(48);
        } else if (((chartType > 20) && (chartType <= 30))
                || ((chartType > 95) && (chartType <= 99))
                || (chartType == 93))
            enlargeChart();
    }

    private void navigateDown() {
        // Same ranges as navigateUp, in the opposite direction.
        if ((chartType > 10) && (chartType <= 20)) {
            if (!selMode)
                moveToNextRow();
            else
                moveSelection(80);
        } else if (((chartType > 20) && (chartType <= 30))
                || ((chartType > 95) && (chartType <= 99))
                || (chartType == 93))
            shrinkChart();

    }
    /* Listeners */

    @Override
    public void onGesture(int gesture, MotionEvent event) {
        // Zero means no order. Gestures that act directly leave it at zero, so applyOrder is
        // skipped.
        int order = 0;
        switch (gesture) {
            case 1:
                // On non-TV, a tap right of the chart selects the row under the touch's Y, and a
                // tap inside the chart toggles it. On TV the event is not read.
                if (!isTV)
                    if (event.getX() > mctChart.getWidth()) // Select row if tap
                        // beyond chart side
                        selectByTouch((int) event.getY());
                    else
                        // Swipe in chart to toggle chart
                        setChartVisible(!chartForm);
                else
                    handleKey(63, false);
                break;
            case 2:
                if (isTV)
                    setChartVisible(!chartForm);
                else
                    order = 66;
                break;
            case 3:
                order = 33;
                break;
            case 4:
                order = 32;
                break;
            case 5:
                order = 61;
                break;
            case 6:
                showSleeping(true);
                break;
            case 7:
                handleKey(KeyEvent.KEYCODE_MENU, false);
                break;
            case 8:
                navigateRight();
                break;
            case 9:
                navigateLeft();
                break;
            case 10:
                // Vertical swipes right of the chart step the extra unit. Inside the chart they
                // move rows or resize, as chartType allows.
                if (event.getX() > mctChart.getWidth())
                    nextExtraUnit();
                else
                    navigateDown(); // For charts moving vertically
                break;
            case 11:
                if (event.getX() > mctChart.getWidth())
                    previousExtraUnit();
                else
                    navigateUp(); // For charts moving vertically
                break;
            case 12:
                order = 34;
                break;
            case 13:
                order = 31;
                break;
            case 101:
                order = 14;
                break;
            case 102:
                order = 12;
                break;
            case 103:
                order = 11;
                break;
            case 104:
                order = 15;
                break;
        }
        if (order != 0)
            applyOrder(order, false);
    }

    @Override
    public void onMessage(RemoteMessage message) {
        Log.d("optoremote_chart", "Received message");
        // Null or unparsed messages are dropped after a debug toast.
        if ((message == null) || (!message.isParsed())) {
            AppUtils.showDebugToast(this, "Not valid");
            Log.d("optoremote_chart", "Not valid");
            return;
        }

        AppUtils.showDebugToast(this, String.valueOf(message.getType()));
        if (message.getType() == RemoteMessage.TYPE_VALUE) {
            handleKey(message.getMode(), false);
            Log.d("optoremote_chart", "Order");
        } else if (message.getType() == RemoteMessage.TYPE_IMAGE) {
            Log.d("optoremote_chart", "Received Image");
            // The bitmap is stored before order 93 is handled, so the handler can read it from
            // rmtImg. A null bitmap sends no order.
            rmtImg = message.getBitmap();
            if (rmtImg != null) {
                AppUtils.showDebugToast(this, "Showing image");
                handleKey(93, false);
            } else
                AppUtils.showDebugToast(this, "Null image");
        } else
            AppUtils.showDebugToast(this, "No data");
    }

    @Override
    public void onText(String msgStr) {
        Log.d("optoremote_chart", "Received: " + msgStr);
        // The catch also covers handleKey. A NumberFormatException thrown while handling a numeric
        // order is retried as a control message.
        try {
            int order;
            Integer orderObj = Integer.valueOf(msgStr);
            order = orderObj.intValue();
            Log.d("optoremote_chart", "Order: " + msgStr);

            // Any order other than 65 wakes the sleeping screen, and any order other than 66
            // leaves the screensaver. This lets those two orders act on their own state.
            if ((altMenu) && (order != 65))
                showSleeping(false);
            if ((compactMode) && (order != 66))
                showScreensaver(false);

            // Remote orders 22 and 23 act differently when that chart is already shown. Order 22
            // on chart type 22 becomes 29, and order 23 on chart type 23 becomes 22.
            if ((order == 22) && (chartType == 22))
                order = 29;
            else if ((order == 23) && (chartType == 23))
                order = 22;
            handleKey(order, false);

        } catch (NumberFormatException nFE) {
            Log.d("optoremote_chart", "Message");
            // Text that is not an integer is tried as a control message. If that also fails, the
            // user gets a toast and nothing else changes.
            RemoteMessage msg = new RemoteMessage(msgStr); // See if control message
            if (msg.isParsed())
                onMessage(msg);
            else
                Toast.makeText(this, R.string.not_recognized_order, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStatus(int state) {
        // The TV layout uses a different button. Either may be absent, so each use checks for
        // null.
        int tvId = R.id.submenuremote;
        if (isTV)
            tvId = R.id.tv_submenuremote;
        Button remote = findViewById(tvId);

        // Don't die with power saving mode
        if (!connected)
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // States 1 to 3 are pending: the remote counts as not connected, but fullscreen is set.
        // State 0 disables the remote and clears fullscreen. Only state 4 marks it connected.
        // Other values change nothing here.
        switch (state) {
            case 1:
                AppUtils.showToast(this, getString(R.string.waiting_connection));
                connectedRemote = false;
                fullscreen = true;
                if (!isTV) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.waiting));
                }

                Crashlytics.log(1, "NearbyConnections", "Device ready");
                return;
            case 2:
                AppUtils.showToast(this, getString(R.string.searching_connection));

                connectedRemote = false;
                fullscreen = true;
                if (!isTV) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.searching));
                }

                return;
            case 3:
                AppUtils.showToast(this, getString(R.string.connecting));

                connectedRemote = false;
                fullscreen = true;
                if (!isTV) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.connecting));
                }
                return;
            case 0:
                connectedRemote = false;
                fullscreen = false;
                if (!isTV) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disabled);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disabled, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote_control));
                }
                return;
            case 4:
                Toast.makeText(this, R.string.connected, Toast.LENGTH_SHORT).show();
                connectedRemote = true;
                fullscreen = true;

                Crashlytics.log(1, "NearbyConnections", "Device connected");
                if (!isTV) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_connected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_connected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.connected));
                }

                // Keep the screen on while a remote is connected
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    @Override
    public void onProgress(int value){
        if (value == 10){
            AppUtils.showDebugToast(this, "initiating");
            // Nothing to do while the progress dialog is already showing
            if (alert != null){
                if (alert.isShowing())
                    return;
            }
            if (alert == null){
                // The dialog is created once and reused on later value-10 calls.
                alert = new Dialog(this, R.style.NewDialog);
                alert.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                alert.setCancelable(true);
            }
            alert.show();
        }
        else if (value == 11){
            // Value 11 closes the dialog. Any value other than 10 or 11 is ignored.
            if ((alert != null) && (alert.isShowing()))
                alert.dismiss();
        }
    }
}
