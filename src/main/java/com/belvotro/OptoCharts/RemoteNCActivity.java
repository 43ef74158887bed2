/*
 * Runs a remote-control screen that binds to BackService, lets the user start or stop a
 * connection, and sends numeric command codes through it. It also redraws locally the chart state
 * that comes back. Incoming states, parsed from text in onText or delivered ready-made in
 * onMessage, go through applyChartMessage, which fills the chart fields and lastMessage.
 * redrawChart then lays out either a grid of optotype images with row labels on the slider, or one
 * centered extra chart. Touches go to a GestureHandler, and onGesture maps its ids to commands, as
 * the on-screen buttons do through their listeners. The service reference exists only between
 * onServiceConnected and onStop, so code that uses it checks for null first, and an image picked
 * in onActivityResult waits in pendingBitmap until onServiceConnected sends it.
 */
package com.belvotro.OptoCharts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvotro.OptoCharts.help.CameraIntentHelper;
import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.BtMessage;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartCell;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener for its own GestureHandler, as the status listener handed to BackService
 * through attach, and as the ServiceConnection passed to bindService in onStart.
 */
public class RemoteNCActivity extends AppCompatActivity implements GestureHandler.GestureListener, BackService.StatusListener, ServiceConnection {
    /**
     * Bound service instance, set in onServiceConnected and cleared in onStop and
     * onServiceDisconnected, so it is null whenever the activity is not bound.
     */
    public BackService service;
    /**
     * Mirror the last onStatus code: connected only for status 4, connecting for 1, 2 and 3, both
     * false for 0; any other code leaves them as they were.
     */
    public boolean connected, connecting;
    public Button connectButton;
    /**
     * Most recent chart state applied, kept so the chart can be redrawn after fullscreen changes
     * or layout, and saved in encoded form by onSaveInstanceState.
     */
    public BtMessage lastMessage = null;
    public GestureHandler gestureHelper;
    public FrameLayout chartCanvas, mainRemoteCanvas, sliderPanel;
    public boolean largeChart = false, fullscreen, backPressedOnce = false;
    /**
     * startIndex and startIndexFlipped are the first label indexes for normal and flipped label
     * order, chartType picks the branch in redrawChart, and rowCount is the number of grid rows,
     * which redrawChart divides by.
     */
    public int startIndex = 0, startIndexFlipped = 0, chartType = 0, rowCount = 0;
    public boolean redGreenOn = false, extraBackgroundOn = false, labelFlipped = false, flipped = false;
    public String[] labels = new String[]{};
    public int[] optotypeImages = new int[]{};
    /**
     * Pools of optotype views and row labels reused across redraws: redrawChart fills them from
     * index 0, adds a view only when a pool is too small, and hides the surplus instead of
     * removing it.
     */
    public final ArrayList<ImageView> imageViews = new ArrayList<>();
    public final ArrayList<TextView> textViews = new ArrayList<>();
    public ArrayList<ChartCell> optotypes = new ArrayList<>();
    /**
     * One entry per grid row holding that row's column count, built in applyChartMessage from the
     * last cell seen in each row.
     */
    public ArrayList<Integer> horizontalCounts = new ArrayList<>();
    public static final int DEFAULT_INDEX = 0;
    public Dialog progressDialog = null;
    /**
     * Image taken from the picker result, waiting to be sent from onServiceConnected or shown by
     * chart type 93.
     */
    public Bitmap pendingBitmap = null;
    /**
     * Content URI of the camera output file, read back from the chooser intent; it stays null when
     * no capture intent was offered.
     */
    public Uri tempImageUri;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        gestureHelper = new GestureHandler(this, this);
        mainRemoteCanvas = findViewById(R.id.mainremotecanvas);
        chartCanvas = findViewById(R.id.canvas);
        // Deferred with post so the canvas and button panel have been laid out and report real
        // sizes; the runnable also runs after the saved-state restore further down, so it sees the
        // restored fullscreen, largeChart and lastMessage.
        mainRemoteCanvas.post(new Runnable() {
            @Override
            public void run() {
                final float scale = getResources().getDisplayMetrics().density;
                // Button side is 55dp in pixels, rounded; at density 2 this is 110 px, and the gap
                // threeDp is 6 px.
                final int sixtyDp = (int) (55 * scale + 0.5f);
                final int threeDp = (int) (3 * scale + 0.5f);
                final int rWidth = mainRemoteCanvas.getWidth();
                final int rHeight = mainRemoteCanvas.getHeight();
                final int remoteHeight = findViewById(R.id.remotebuttons).getHeight() + threeDp + 5;
                // Fit as many rows of toolbar icons as the button panel is high
                int perColumn = 7;
                // With 110 px buttons and 6 px gaps each row needs 116 px; for a remoteHeight of
                // 500 the loop rejects 7 (812), 6 (696) and 5 (580) and stops at 4 (464), never
                // going below one row.
                while ((sixtyDp + threeDp) * perColumn >= remoteHeight && perColumn > 1)
                    --perColumn;
                // Twenty-eight icons in groups of four, one group per toolbar row; a 0 entry
                // leaves its slot empty so the wide button after it can spill into that slot.
                int[] rIcns = new int[]{0, R.mipmap.icon_down, R.mipmap.icon_column, R.mipmap.icon_row,
                        0, R.mipmap.icon_blank, R.mipmap.icon_single, R.mipmap.icon_sheet,
                        0, R.mipmap.icon_up, R.mipmap.icon_sloping, R.mipmap.icon_crowding,
                        R.mipmap.icon_numeral, R.mipmap.icon_alphabetic, R.mipmap.icon_charte, R.mipmap.icon_landlotc,
                        R.mipmap.icon_redgreen, R.mipmap.icon_illiterate, R.mipmap.icon_pediatric, R.mipmap.icon_landlotc_o,
                        R.mipmap.icon_extra_cctest, R.mipmap.icon_target, R.mipmap.icon_duochrome, R.mipmap.icon_astigmatism,
                        R.mipmap.icon_duochromeready, R.mipmap.icon_amslergrid, R.mipmap.icon_colortest, R.mipmap.icon_contrast
                };
                // Command codes parallel to rIcns, handed with the icon index to each button's
                // click listener.
                int[] rKeys = new int[]{0, 68, 33, 32, 0, 63, 34, 31, 0, 69, 81, 79,
                        15, 14, 11, 12, 61, 17, 16, 13,
                        29, 22, 24, 21, 27, 25, 26, 90
                };
                int r = -1, c = 0, count = 0, i = 0;
                // Starts so that only the last perColumn groups are placed: with perColumn 4 the
                // loop covers indexes 12 to 27, and with 7 all 28.
                for (i = (28 - (perColumn * 4)); i < 28; i++) {
                    count++;
                    // Each group of four starts a new row r, counted upward from the bottom edge,
                    // while column c counts leftward from the right edge.
                    if (count % 4 == 1) {
                        c = 0;
                        r++;
                    } else
                        c++;
                    if (rIcns[i] == 0)
                        continue;
                    FrameLayout.LayoutParams bParam;
                    // Up, down and blank span two cells plus the gap; placed at c = 1, they reach
                    // right across the empty c = 0 slot.
                    if (rIcns[i] == R.mipmap.icon_up || rIcns[i] == R.mipmap.icon_down || rIcns[i] == R.mipmap.icon_blank)
                        bParam = new FrameLayout.LayoutParams(sixtyDp * 2 + threeDp, sixtyDp);
                    else
                        bParam = new FrameLayout.LayoutParams(sixtyDp, sixtyDp);
                    android.widget.Button btn = new android.widget.Button(RemoteNCActivity.this);
                    btn.setBackgroundResource(rIcns[i]);
                    btn.setOnClickListener(new ToolbarIconClickListener(RemoteNCActivity.this, rKeys, i));
                    // Placement is by top-left margin only: column 0 sits flush right, row 0 flush
                    // at the bottom, and each step moves one button plus gap left or up.
                    bParam.setMargins(rWidth - sixtyDp - (c * (sixtyDp + threeDp)), rHeight - sixtyDp - (r * (sixtyDp + threeDp)), 0, 0);
                    mainRemoteCanvas.addView(btn, bParam);
                    btn.requestLayout();
                }
                // Restores the expanded or collapsed toolbar and redraws now that the canvas has a
                // size; setFullscreen already reapplies lastMessage, so the else handles the
                // non-fullscreen case.
                animateMainRemote(largeChart);
                if (fullscreen)
                    setFullscreen(true);
                else if (lastMessage != null)
                    applyChartMessage(lastMessage);
                findViewById(R.id.remote_5).setVisibility(View.VISIBLE);
                findViewById(R.id.remote_5).setOnClickListener(new RemoteFiveClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_1).setOnClickListener(new RemoteOneClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_2).setOnClickListener(new RemoteTwoClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_3).setOnClickListener(new RemoteThreeClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_4).setOnClickListener(new RemoteFourClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_up).setOnClickListener(new RemoteUpClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_down).setOnClickListener(new RemoteDownClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_right).setOnClickListener(new RemoteRightClickListener(RemoteNCActivity.this));
                findViewById(R.id.remote_left).setOnClickListener(new RemoteLeftClickListener(RemoteNCActivity.this));
            }
        });
        connectButton = findViewById(R.id.connect_to_server);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Fine location must be granted first; without it the click only requests it
                // (adding coarse when that is also missing) and returns, and the answer arrives in
                // onRequestPermissionsResult under request code 1.
                if ((ContextCompat.checkSelfPermission(RemoteNCActivity.this, "android.permission.ACCESS_FINE_LOCATION")) != PackageManager.PERMISSION_GRANTED ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((ContextCompat.checkSelfPermission(RemoteNCActivity.this, "android.permission.ACCESS_COARSE_LOCATION")) != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                                    "android.permission.ACCESS_FINE_LOCATION"}, 1);
                        else
                            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    } else
                        AppUtils.showToast(RemoteNCActivity.this,
                                getString(R.string.permission_error));
                    return;
                }
                // Without a bound service there is nothing to connect, so only a network error
                // toast appears.
                if (service != null) {
                    // When idle the button offers a connection method; while connected or still
                    // connecting it instead asks whether to disconnect.
                    if (!connected && !connecting) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RemoteNCActivity.this);
                        builder.setTitle(R.string.select_method);
                        ArrayList<String> methods = new ArrayList<>();
                        methods.add(getString(R.string.method_legacy));
                        methods.add(getString(R.string.method_main));
                        methods.add(getString(R.string.method_secondry));
                        builder.setItems((CharSequence[]) methods.toArray(new String[methods.size()]),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // The chosen row index picks the first argument given to
                                        // startConnection; the second argument is 2 in every
                                        // branch.
                                        switch (item) {
                                            case 0:
                                                service.startConnection(1, 2);
                                                break;
                                            case 1:
                                                service.startConnection(1, 2);
                                                break;
                                            case 2:
                                                service.startConnection(2, 2);
                                                break;
                                            case 3:
                                                service.startConnection(3, 2);
                                                break;
                                        }
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder cBuild = new androidx.appcompat.app.AlertDialog.Builder(RemoteNCActivity.this);
                        cBuild.setTitle(R.string.disconnect_remote);
                        cBuild.setMessage(R.string.disconnect_remote_warn);
                        cBuild.setNegativeButton(R.string.disconnect_remote_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        cBuild.setPositiveButton(R.string.disconnect_remote_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Rechecked because the dialog can be answered after onStop has
                                // cleared the service.
                                if (service != null) {
                                    service.stopAll();
                                }
                            }
                        });
                        // Not cancelable, so only the two buttons close the dialog.
                        cBuild.setCancelable(false);
                        androidx.appcompat.app.AlertDialog disconnectDialog = cBuild.create();
                        disconnectDialog.show();
                    }
                } else
                    AppUtils.showToast(RemoteNCActivity.this,
                            getString(R.string.network_error));
            }
        });
        // The sound, screen-saver and sleep buttons each send one fixed command code through
        // sendCommand, which refuses when not connected.
        findViewById(R.id.remote_soundtog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(67);
            }
        });
        findViewById(R.id.remote_scrsaver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(66);
            }
        });
        findViewById(R.id.remote_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(65);
            }
        });
        sliderPanel = findViewById(R.id.slider);
        CheckBox swapRtLt = findViewById(R.id.flip_rt_lt);
        // A fresh start shows the connection instructions once; a recreated activity instead
        // restores the flags and last chart from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(RemoteNCActivity.this);
            dialog.setTitle(R.string.remote_connect).setMessage(R.string.remote_instruction).setPositiveButton(R.string.
                            ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
        } else {
            fullscreen = savedInstanceState.getBoolean("fullscreen");
            flipped = savedInstanceState.getBoolean("flipped");
            // Set before the listener is attached below, so restoring the check state does not
            // trigger a redraw.
            swapRtLt.setChecked(flipped);
            largeChart = savedInstanceState.getBoolean("large");
            String tmp = savedInstanceState.getString("lastSentMessage");
            if (tmp != null)
                lastMessage = new BtMessage(tmp);
        }
        // A user toggle mirrors the chart, but no redraw happens while chartType is still 0 or
        // below.
        swapRtLt.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                flipped = isChecked;
                if (chartType > 0)
                    redrawChart();
            }
        });
    }

    /**
     * Opens a chooser over gallery pick and camera capture so an image can be sent; it needs a
     * bound and connected service, otherwise only a not-ready toast is shown.
     */
    public final void pickImage() {
        // Cleared first so a URI from an earlier pick is never reused when this pick offers no
        // capture intent.
        tempImageUri = null;
        if (service != null && connected) {
            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent litGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra("return-data", true);
            Context context = getApplicationContext();
            String authority = getPackageName() + ".provider";
            // Timestamped prefix; createTempFile appends a random part and the .jpg suffix to it.
            String imageFileName = "OptoCharts_camera_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File albumDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File image;
            // When the file cannot be created in the public Pictures directory, a fixed name in
            // the app's external cache directory is used instead.
            try {
                image = File.createTempFile(imageFileName, ".jpg", albumDir);
            } catch (IOException e) {
                e.printStackTrace();
                image = new File(getExternalCacheDir(), "tempImage");
                image.getParentFile().mkdirs();
            }
            // The capture app receives a FileProvider URI under this package's provider authority
            // rather than a raw file path.
            Uri imageURI = FileProvider.getUriForFile(context, authority, image);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            CameraIntentHelper.addResolvedIntents(this, cameraIntents, litGalleryIntent);
            CameraIntentHelper.addResolvedIntents(this, cameraIntents, captureIntent);
            Intent chooserIntent;
            // The last resolved intent becomes the chooser's main target and the rest become extra
            // initial choices; the temp URI travels on the chooser so it can be read back just
            // below.
            if (cameraIntents.size() > 0) {
                chooserIntent = Intent.createChooser(cameraIntents.remove(cameraIntents.size() - 1),
                        getString(R.string.pick_image_intent_text));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new
                        Parcelable[]{}));
                chooserIntent.putExtra("tempuri", imageURI);
            } else
                chooserIntent = Intent.createChooser(litGalleryIntent, getString(R.string.pick_image_intent_text));
            if (chooserIntent != null) {
                tempImageUri = chooserIntent.getParcelableExtra("tempuri");
                // onActivityResult does not check the request code, so it treats any returning
                // result as this pick.
                startActivityForResult(chooserIntent, 1);
            }
        } else AppUtils.showToast(this, getString(R.string.not_ready));
    }

    /**
     * Single entry for chart updates, used by onText, onMessage, setFullscreen and the deferred
     * setup in onCreate; it copies the state into fields and then redraws.
     */
    public final void applyChartMessage(BtMessage state) {
        lastMessage = state;
        chartType = state.getTrack();
        startIndex = state.getSlot();
        startIndexFlipped = state.getIndex();
        rowCount = state.getScale();
        // The value picks a label family: for 51 to 54 the enabled flag selects the alternate set,
        // otherwise position 0, 2 or 3 selects standard, short or extended; any other position or
        // value keeps the labels from the previous message.
        switch (state.getValue()) {
            case 51:
                if (state.isEnabled()) labels = ChartData.altImperialLabels;
                else if (state.getPosition() == 0) labels = ChartData.imperialSnellenLabels;
                else if (state.getPosition() == 2) labels = ChartData.shortImperialLabels;
                else if (state.getPosition() == 3) labels = ChartData.extendedImperialLabels;
                break;
            case 52:
                if (state.isEnabled()) labels = ChartData.altMetricLabels;
                else if (state.getPosition() == 0) labels = ChartData.metricSnellenLabels;
                else if (state.getPosition() == 2) labels = ChartData.shortMetricLabels;
                else if (state.getPosition() == 3) labels = ChartData.extendedMetricLabels;
                break;
            case 53:
                if (state.isEnabled()) labels = ChartData.altDecimalLabels;
                else if (state.getPosition() == 0) labels = ChartData.decimalAcuityLabels;
                else if (state.getPosition() == 2) labels = ChartData.shortDecimalLabels;
                else if (state.getPosition() == 3) labels = ChartData.extendedDecimalLabels;
                break;
            case 54:
                if (state.isEnabled()) labels = ChartData.altSphereLabels;
                else if (state.getPosition() == 0) labels = ChartData.sphereLabels;
                else if (state.getPosition() == 2) labels = ChartData.shortSphereLabels;
                else if (state.getPosition() == 3) labels = ChartData.extendedSphereLabels;
                break;
            case 55:
                labels = ChartData.contrastLogLabels;
                break;
            case 56:
                labels = ChartData.contrastPercentLabels;
                break;
        }
        // These flags decide, in redrawChart, the label start index and whether the red-green or
        // black background is shown.
        labelFlipped = state.isShuffled();
        redGreenOn = state.isMuted();
        extraBackgroundOn = state.isLooping();
        // Only types 11 to 20 are optotype grids; for those an image table is chosen, with 12 and
        // 13 sharing the Landolt images, while every other type gets an empty cell list.
        if (chartType > 10 && chartType <= 20) {
            switch (chartType) {
                case 14:
                    optotypeImages = ChartData.alphabetChartImages;
                    break;
                case 18:
                    optotypeImages = ChartData.arabicChartImages;
                    break;
                case 13:
                    optotypeImages = ChartData.landoltChartImages;
                    break;
                case 16:
                    optotypeImages = ChartData.pediatricChartImages;
                    break;
                case 15:
                    optotypeImages = ChartData.numeralChartImages;
                    break;
                case 17:
                    optotypeImages = ChartData.illiterateChartImages;
                    break;
                case 11:
                    optotypeImages = ChartData.eChartImages;
                    break;
                case 12:
                    optotypeImages = ChartData.landoltChartImages;
                    break;
                default:
                    optotypeImages = new int[]{};
                    break;
            }
            if ((optotypes = state.getEntries()) != null) {
                // Keep the column count of the last cell of each row
                horizontalCounts = new ArrayList<>();
                int currentRow = 0;
                // Cells are expected in row order starting at row 1: a higher row appends an
                // entry, any other cell replaces the last one. Cells (1,1),(1,2),(1,3),(2,1),(2,2)
                // give [1], [2], [3], [3,1] and finally [3,2].
                for (ChartCell o : optotypes) {
                    if (o.row > currentRow) {
                        ++currentRow;
                        horizontalCounts.add(o.column);
                        continue;
                    } else {
                        horizontalCounts.remove(horizontalCounts.size() - 1);
                        horizontalCounts.add(o.column);
                    }
                }
            } else
                optotypes = new ArrayList<>();
        } else
            optotypes = new ArrayList<>();
        redrawChart();
    }

    /**
     * Lays out the current chart from the fields set by applyChartMessage: types 11 to 20 draw a
     * grid of optotypes with one label per row, types 21 to 30 and 93 draw one centered image, and
     * other types leave the views untouched.
     */
    public final void redrawChart() {
        if (chartType > 10 && chartType <= 20) {
            // Hides the single-image chart and resets extraBackgroundOn before the grid views are
            // reused.
            clearExtraChart();
            FirebaseCrashlytics.getInstance().log("Refreshing chart");
            final float scale = getResources().getDisplayMetrics().density;
            // Ten dp in pixels, rounded; 20 px at density 2.
            final int padding = (int) (10 * scale + 0.5f);
            final int displayHeight = chartCanvas.getHeight();
            final int displayWidth = chartCanvas.getWidth();
            // Fits rowCount rows into the height and the last row's column count into the width,
            // each cell with padding on both sides plus one more padding pair; rowCount must be
            // positive and horizontalCounts non-empty. For 1000 by 800 px, padding 20, 4 rows and
            // 5 columns: (1000-160-40)/4 = 200 and (800-200-40)/5 = 112, so cellSize is 112.
            int cellSize = Math.min(
                    (int) ((displayHeight - (padding * 2) * rowCount - padding * 2) / rowCount),
                    (int) ((displayWidth - (padding * 2) * (horizontalCounts.get(
                            horizontalCounts.size() - 1
                    )) -
                            padding * 2) / horizontalCounts.get(horizontalCounts.size() - 1))
            );
            ArrayList<Integer> leftMargins = new ArrayList<>();
            // Each row is centered by its own column count; with the numbers above a 5-column row
            // gets (800 - 152*5 + 40)/2 = 40.
            for (int val : horizontalCounts) {
                leftMargins.add(Math.round(
                        (int) ((displayWidth - ((cellSize + (padding * 2)) * val) + (padding * 2)) / 2)));
            }
            ArrayList<Integer> topMargins = new ArrayList<>();
            // The integer division has already truncated before Math.round, so rounding changes
            // nothing; with the numbers above the first row's top is 20 + (1000 - 4*152)/2 = 216,
            // and each later row is 152 px lower.
            int referenceTop = padding + (int) Math.round((displayHeight - (rowCount * (cellSize + (padding * 2))))
                    / 2);
            for (int i = 1; i <= rowCount; ++i) {
                topMargins.add(referenceTop + ((cellSize + (padding * 2)) * (i - 1)));
            }
            FirebaseCrashlytics.getInstance().log(
                    "Showing Optotypes: Verticals = " + String.valueOf(rowCount) +
                            ", Horizontals = " + String.valueOf(horizontalCounts.size()) +
                            ", Optotypes = " + String.valueOf(optotypes.size()) +
                            ", LeftMargins = " + String.valueOf(leftMargins.size()) +
                            ", TopMargins = " + String.valueOf(topMargins.size())
            );
            int used = 0, usedText = 0;
            // Walks the cells in order, reusing pooled views by the running count used.
            for (ChartCell optotype : optotypes) {
                int currentTopMargin = topMargins.get(optotype.row - 1);
                int rotation = optotype.rotation;
                // Mirror the optotype direction when the chart is flipped
                if ((chartType == 11 || chartType == 12) && flipped && (rotation == 0 || rotation == 180)
                        )
                    rotation += 180;
                else if (chartType == 13 && flipped) {
                    // Type 13 mirrors across the vertical axis: 0 and 180 swap, 45 swaps with 135
                    // and 225 with 315, 360 becomes 180, and 90 or 270 stay. Types 11 and 12 only
                    // turn 0 into 180 and 180 into 360.
                    if (rotation == 0) rotation = 180;
                    else if (rotation == 45) rotation = 135;
                    else if (rotation == 135) rotation = 45;
                    else if (rotation == 180) rotation = 0;
                    else if (rotation == 225) rotation = 315;
                    else if (rotation == 315) rotation = 225;
                    else if (rotation == 360) rotation = 180;
                }
                // A new view is created only when every pooled view is already in use in this
                // pass.
                if (imageViews.size() <= used) {
                    android.widget.ImageView imgView = new android.widget.ImageView(this);
                    if (chartType == 12) {
                        imgView.setImageResource(R.drawable.chart_landlotc);
                        imgView.setRotation(rotation);
                    } else if (chartType == 11) {
                        imgView.setImageResource(R.drawable.chart_e);
                        imgView.setRotation(rotation);
                    } else if (chartType == 13) {
                        imgView.setRotation(rotation);
                        imgView.setImageResource(R.drawable.chart_landlotc);
                    } else {
                        // Other grid types use the cell's imageIndex into the table chosen in
                        // applyChartMessage, without rotation; the index has to lie inside that
                        // table.
                        imgView.setImageResource(optotypeImages[optotype.imageIndex]);
                        imgView.setRotation(0);
                    }
                    android.widget.FrameLayout.LayoutParams imgParam = new android.widget.FrameLayout.LayoutParams(cellSize,
                            cellSize);
                    // Rows and columns in cells are 1-based; the horizontal step is cellSize plus
                    // one padding, offset by the row's centering margin.
                    imgParam.setMargins(((optotype.column - 1) * (cellSize + padding)) +
                            leftMargins.get(optotype.row - 1), currentTopMargin, 0, 0);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    chartCanvas.addView(imgView, imgParam);
                    imgView.requestLayout();
                    imageViews.add(imgView);
                } else {
                    ImageView iView = imageViews.get(used);
                    if (chartType == 12) {
                        iView.setImageResource(R.drawable.chart_landlotc);
                        iView.setRotation(rotation);
                    } else if (chartType == 11) {
                        iView.setImageResource(R.drawable.chart_e);
                        iView.setRotation(rotation);
                    } else if (chartType == 13) {
                        iView.setRotation(rotation);
                        iView.setImageResource(R.drawable.chart_landlotc);
                    } else {
                        iView.setImageResource(optotypeImages[optotype.imageIndex]);
                        iView.setRotation(0);
                    }
                    iView.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(cellSize, cellSize);
                    imgParam.setMargins(((optotype.column - 1) * (cellSize + padding)) +
                            leftMargins.get(optotype.row - 1), currentTopMargin, 0, 0);
                    iView.setLayoutParams(imgParam);
                    iView.requestLayout();
                }
                ++used;
                // A label is made when the cell's row is past the last labelled row; usedText then
                // becomes that row, so each row is labelled once, from its first cell.
                if (usedText < optotype.row) {
                    if (textViews.size() <= usedText) {
                        TextView txtView = new TextView(this);
                        // The label index is the chosen start plus the previously labelled row;
                        // starting at 3 with rows 1, 2 and 3 gives labels 3, 4 and 5, and the
                        // index has to stay inside labels.
                        txtView.setText(labels[(labelFlipped ? startIndexFlipped : startIndex) + usedText]);
                        txtView.setGravity(Gravity.CENTER);
                        txtView.setTextColor(getResources().getColor(android.R.color.black));
                        FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        // Places the label near the middle of its row: half a cell below the row
                        // top, plus one padding.
                        txtParams.setMargins(0, (int) Math.round((((cellSize / 2) + currentTopMargin) + padding)),
                                0, 0);
                        txtView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        // Labels go in the slider panel, not the chart canvas, and span its full
                        // width.
                        sliderPanel.addView(txtView, txtParams);
                        txtView.requestLayout();
                        textViews.add(txtView);
                    } else {
                        TextView tView = textViews.get(usedText);
                        tView.setText(labels[(labelFlipped ? startIndexFlipped : startIndex) + usedText]);
                        FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        txtParams.setMargins(0, (int) Math.round((((cellSize / 2) + currentTopMargin) + padding)),
                                0, 0);
                        tView.setLayoutParams(txtParams);
                        tView.setVisibility(View.VISIBLE);
                        tView.requestLayout();
                    }
                    usedText = optotype.row;
                }
            }
            // Pooled views past this pass are hidden, so a chart with fewer cells than the
            // previous one shows no stale images.
            if (imageViews.size() > used) {
                Log.d("Remote Log", "Invisible: " + String.valueOf(used));
                for (; used < imageViews.size(); ++used)
                    imageViews.get(used).setVisibility(View.GONE);
            }
            // Labels past rowCount are hidden; the others keep the visibility they were given in
            // this pass.
            if (textViews.size() > rowCount) {
                for (int i = rowCount; i < textViews.size(); ++i)
                    textViews.get(i).setVisibility(View.GONE);
            }
            // Reapplied after clearExtraChart hid the shared background view, so a red-green
            // backdrop from the message reappears.
            setRedGreenBackground(redGreenOn);
        } else if ((chartType > 20 && chartType <= 30) || chartType == 93) {
            // Hides grid views and turns redGreenOn off, since the extra charts use the same
            // background view.
            clearChart();
            ImageView extraChart = findViewById(R.id.extrachart);
            int displayHeight = chartCanvas.getHeight();
            int displayWidth = chartCanvas.getWidth();
            ImageView backCover = findViewById(R.id.background);
            final float scale = getResources().getDisplayMetrics().density;
            final int padding = (int) (10 * scale + 0.5f);
            // Square side taken from the shorter canvas edge minus padding on both sides; type 23
            // below uses a third of it.
            int baseSize = Math.min(displayHeight, displayWidth) - padding * 2;
            switch (chartType) {
                case 21:
                    extraChart.setImageResource(R.drawable.charte_astigmatism);
                    break;
                case 22:
                    extraChart.setImageResource(R.drawable.charte_target);
                    setExtraChartBackground(true);
                    break;
                case 23:
                    baseSize /= 3;
                    extraChart.setImageResource(R.drawable.charte_dot);
                    setExtraChartBackground(true);
                    break;
                case 24:
                    extraChart.setImageResource(R.drawable.charte_duochrome);
                    setExtraChartBackground(false);
                    backCover.setImageResource(android.R.color.black);
                    backCover.setVisibility(View.VISIBLE);
                    break;
                case 25:
                    // startIndex chooses the image, capped at 3 for this table; a startIndex of 7
                    // shows entry 3.
                    extraChart.setImageResource(ChartData.amslerGridResources[Math.min(startIndex, 3)]);
                    break;
                case 26:
                    extraChart.setImageResource(ChartData.ishiharaPlates[Math.min(startIndex, 25)]);
                    break;
                case 27:
                    extraChart.setImageResource(ChartData.duochromeReadyResources[Math.min(startIndex, 3)]);
                    break;
                case 29:
                    extraChart.setImageResource(R.drawable.charte_crosscylinder);
                    break;
                case 93:
                    // Type 93 shows the pending picked image, or clears the view when there is
                    // none.
                    if (pendingBitmap != null)
                        extraChart.setImageBitmap(pendingBitmap);
                    else
                        extraChart.setImageDrawable(null);
                    break;
            }
            FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(baseSize, baseSize);
            // Centers the square: for an 800 by 1000 canvas with baseSize 760 the margins are 20
            // and 120.
            imgParam.setMargins(Math.round((chartCanvas.getWidth() - baseSize) / 2),
                    Math.round((chartCanvas.getHeight() - baseSize) / 2),
                    0, 0);
            extraChart.setLayoutParams(imgParam);
            extraChart.setVisibility(View.VISIBLE);
            extraChart.requestLayout();
            // The case calls above also store the flag. This final call therefore reapplies
            // whatever the chosen case set, or otherwise the value taken from the last message.
            // Type 24 keeps the black cover it set itself.
            if (chartType != 24)
                setExtraChartBackground(extraBackgroundOn);
        }
    }

    /**
     * Sends a numeric command as its decimal text through the service, only while bound and
     * connected; otherwise the user gets a not-ready toast.
     */
    public final void sendCommand(int command) {
        Log.d("optoremote_activity", "To send an order: " + String.valueOf(command));
        // Closing any open progress dialog first means a new command also ends the spinner from an
        // image send.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Read once into a local so the check and the send use the same reference.
        BackService xService = service;
        if (xService != null && connected) {
            String message = String.valueOf(command);
            if (message != null && !message.isEmpty()) {
                // Send over whichever transport the service is currently using
                xService.sendText(message);
            }
        } else AppUtils.showToast(this, getString(R.string.not_ready));
    }

    public final void setStatusText(String text) {
        TextView tTxt = findViewById(R.id.status);
        tTxt.setText(text);
    }

    /**
     * Switches between the small button panel and the large toolbar canvas built in onCreate,
     * keeping the choice in largeChart for state saving and the back button.
     */
    public final void animateMainRemote(boolean show) {
        if (show) {
            // Showing swaps visibility at once and slides the canvas in from the bottom.
            findViewById(R.id.mainremotebuttons).setVisibility(View.GONE);
            mainRemoteCanvas.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidefrombottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mainRemoteCanvas.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidefromtop);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // Hiding swaps visibility only when the slide-out ends, so the canvas stays
                // visible while it animates.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mainRemoteCanvas.setVisibility(View.GONE);
                    findViewById(R.id.mainremotebuttons).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mainRemoteCanvas.startAnimation(animation);
        }
        // Updated right away, before any hide animation has finished.
        largeChart = show;
    }

    /**
     * Hides every pooled grid view and label and the shared background, and turns redGreenOn off
     * through setRedGreenBackground.
     */
    public final void clearChart() {
        setRedGreenBackground(false);
        if (imageViews.size() > 0) {
            for (ImageView iV : imageViews)
                iV.setVisibility(View.GONE);
        }
        if (textViews.size() > 0) {
            for (TextView tV : textViews)
                tV.setVisibility(View.GONE);
        }
        ImageView backCover = findViewById(R.id.background);
        backCover.setImageResource(android.R.color.transparent);
        backCover.setVisibility(View.GONE);
    }

    /**
     * Hides the single-image chart and the shared background, and sets extraBackgroundOn to false.
     */
    public final void clearExtraChart() {
        setExtraChartBackground(false);
        ImageView iView = findViewById(R.id.extrachart);
        iView.setVisibility(View.GONE);
        ImageView backCover = findViewById(R.id.background);
        backCover.setImageResource(android.R.color.transparent);
        backCover.setVisibility(View.GONE);
    }

    /**
     * Fullscreen hides the bottom and side button panels; reapplying lastMessage then redraws the
     * chart.
     */
    public final void setFullscreen(boolean value) {
        if (value) {
            findViewById(R.id.remotebuttons).setVisibility(View.GONE);
            findViewById(R.id.remote_sidebuttons).setVisibility(View.GONE);
        } else {
            findViewById(R.id.remotebuttons).setVisibility(View.VISIBLE);
            findViewById(R.id.remote_sidebuttons).setVisibility(View.VISIBLE);
        }
        fullscreen = value;
        if (lastMessage != null) applyChartMessage(lastMessage);
    }

    /**
     * On shows a black backdrop and tints the chart opaque white; ImageView's int color filter
     * uses SRC_ATOP, so drawn pixels turn white. Off hides the backdrop and removes the tint.
     */
    public final void setExtraChartBackground(boolean value) {
        extraBackgroundOn = value;
        ImageView background = findViewById(R.id.background);
        ImageView extrachart = findViewById(R.id.extrachart);
        if (value) {
            background.setVisibility(View.VISIBLE);
            background.setImageResource(android.R.color.black);
            extrachart.setColorFilter(Color.argb(255, 255, 255, 255));
        } else {
            background.setVisibility(View.GONE);
            extrachart.setColorFilter(null);
        }
    }

    /**
     * Shares the background view with setExtraChartBackground, so whichever runs last decides what
     * it shows; turning red-green off hides the view whatever it held.
     */
    public final void setRedGreenBackground(boolean value) {
        redGreenOn = value;
        ImageView background = findViewById(R.id.background);
        if (value) {
            background.setImageResource(R.drawable.charte_redgreen);
            background.setVisibility(View.VISIBLE);
        } else background.setVisibility(View.GONE);
    }

    @Override
    public final void onStatus(int status) {
        String messageString = "";
        switch (status) {
            case 0:
                // The hint to switch to fullscreen is appended only while not fullscreen.
                setStatusText(getString(R.string.not_connected)
                        + ((!fullscreen) ? ", " + getString(R.string.switch_fullscreen) : ""));
                clearChart();
                clearExtraChart();
                connected = false;
                connecting = false;
                connectButton.setBackgroundResource(R.drawable.ic_remote_disabled);
                break;
            case 4:
                setStatusText("");
                connected = true;
                connecting = false;
                FirebaseCrashlytics.getInstance().log("NearbyConnections - Device connected");
                connectButton.setBackgroundResource(R.drawable.ic_remote_connected);
                break;
            case 1:
                setStatusText(getString(R.string.waiting_connection));
                connected = false;
                connecting = true;
                connectButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                FirebaseCrashlytics.getInstance().log("NearbyConnections - Device ready");
                break;
            case 2:
                setStatusText(getString(R.string.searching_connection));
                connected = false;
                connecting = true;
                connectButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                break;
            case 3:
                setStatusText(getString(R.string.connecting));
                connected = false;
                connecting = true;
                connectButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                break;
            default:
                messageString = String.valueOf(status);
                setStatusText(messageString);
                break;
        }
    }

    @Override
    public final void onText(final String msg) {
        BtMessage state = new BtMessage(msg);
        if (state.isParsed())
            applyChartMessage(state);
        else
            Toast.makeText(this, R.string.incompatible_version, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onProgress(int result) {
        if (result == 100) {
            AppUtils.showDebugToast(RemoteNCActivity.this, "Image sent");
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    public final void onMessage(BtMessage state) {
        applyChartMessage(state);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        gestureHelper.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onGesture(int event_id, MotionEvent event) {
        switch (event_id) {
            case 1:
                // On the slider, jump to the touched row
                if (event.getX() > sliderPanel.getX()) {
                    // The slider height is split into 19 bands, clamped to 0 to 18 and offset by
                    // 100; a touch at y 500 on a 1000 px slider falls in band 9 and sends 109.
                    sendCommand(Math.min(Math.max((int) (event.getY() / sliderPanel.getHeight() * 19), 0), 18) + 100);
                    break;
                }
                // A tap inside the chart canvas bounds leaves fullscreen; id 2 below toggles it
                // instead.
                if (event.getX() > chartCanvas.getX() && event.getX() < chartCanvas.getX() + chartCanvas.getWidth() &&
                        event.getY() > chartCanvas.getY() && event.getY() < chartCanvas.getY() + chartCanvas.getHeight())
                    setFullscreen(false);
                break;
            case 2:
                if (event.getX() > chartCanvas.getX() && event.getX() < chartCanvas.getX() + chartCanvas.getWidth() &&
                        event.getY() > chartCanvas.getY() && event.getY() < chartCanvas.getY() + chartCanvas.getHeight())
                    setFullscreen(!fullscreen);
                break;
            case 3:
                sendCommand(33);
                break;
            case 4:
                sendCommand(32);
                break;
            case 5:
                sendCommand(61);
                break;
            case 6:
                sendCommand(65);
                break;
            case 7:
                sendCommand(16);
                break;
            case 8:
                sendCommand(63);
                break;
            case 9:
                sendCommand(63);
                break;
            case 10:
                if (event.getX() > sliderPanel.getX())
                    sendCommand(80);
                else sendCommand(68);
                break;
            case 11:
                if (event.getX() > sliderPanel.getX())
                    sendCommand(80);
                else sendCommand(69);
                break;
            case 12:
                sendCommand(34);
                break;
            case 13:
                sendCommand(31);
                break;
            case 101:
                sendCommand(14);
                break;
            case 102:
                sendCommand(12);
                break;
            case 103:
                sendCommand(11);
                break;
            case 104:
                sendCommand(15);
                break;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Settings and scan are consumed with no action; other items go to the default handling.
        int id = item.getItemId();
        if (id == R.id.action_settings)
            return true;
        else if (id == R.id.scan)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The service sees the result first; then any result under request code 1 whose first
        // entry is granted calls pickImage.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (service != null)
            service.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickImage();
    }

    @Override
    public final void onBackPressed() {
        if (largeChart)
            animateMainRemote(false);
        else {
            if (fullscreen) setFullscreen(false);
            else if (!backPressedOnce && connected) {
                backPressedOnce = true;
                AppUtils.showToast(this, getString(R.string.back_remote_control));
                // This Handler uses the calling thread's looper, the main one here, and clears the
                // flag after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else
                super.onBackPressed();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so a failed or cancelled pick never resends an older image.
        pendingBitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Results without extras are decoded by CameraIntentHelper; results with extras
                // use their "data" bitmap directly.
                if(data.getExtras() == null)
                    pendingBitmap = CameraIntentHelper.getImageFromResult(RemoteNCActivity.this, resultCode, data);
                else
                    pendingBitmap = (Bitmap)data.getExtras().get("data");
            } else if (tempImageUri != null) {
                try {
                    pendingBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                            tempImageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, "Error");
                }
            }
        } else {
            Log.d("optoremote_activity", "No image");
            // On cancel or failure the capture file is removed, trying again through its canonical
            // path and then the app's private files by name if it still exists.
            if (tempImageUri != null) {
                File tempImageFile = new File(tempImageUri.getPath());
                if (tempImageFile.exists() && tempImageFile.delete()) {
                    if (tempImageFile.exists()) {
                        try {
                            tempImageFile.getCanonicalFile().delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (tempImageFile.exists())
                            getApplicationContext().deleteFile(tempImageFile.getName());
                    }
                    Log.d("optoremote_activity", "Temp file deleted");
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Detaches from the service only while still bound.
        if (service != null) {
            service.detach();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes the same four keys that onCreate reads back; lastMessage is stored encoded, or as
        // null when no chart has been applied.
        outState.putString("lastSentMessage", (lastMessage != null ? lastMessage.encode() : null));
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("large", largeChart);
        outState.putBoolean("flipped", flipped);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The persistable variant stores the same keys in the regular bundle.
        outState.putString("lastSentMessage", (lastMessage != null ? lastMessage.encode() : null));
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("large", largeChart);
        outState.putBoolean("flipped", flipped);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resyncs flags and status with the service when already bound; on a first start service
        // is still null and the sync happens in onServiceConnected instead.
        if (service != null) onStatus(service.getStatus());
    }

    @Override
    public final void onStart() {
        // Binds to BackService, creating it if needed, with this activity as the connection;
        // onStop unbinds it, so each start pairs with one stop. A start event carrying the
        // device's ANDROID_ID is also logged.
        Intent serviceIntent = new Intent(RemoteNCActivity.this, BackService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        super.onStart();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        firebaseAnalytics.logEvent("started_remote", bundle);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public final void onStop() {
        unbindService(this);
        // With service null, every handler treats the activity as unbound until onServiceConnected
        // runs again.
        service = null;
        super.onStop();
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // Gets the service from its local binder, registers this activity for callbacks, syncs the
        // status, and then sends any pending image if connected.
        BackService.LocalBinder serviceBinder = (BackService.LocalBinder) binder;
        service = serviceBinder.getService();
        service.attach(RemoteNCActivity.this, RemoteNCActivity.this);
        onStatus(service.getStatus());
        if (pendingBitmap != null) {
            if (connected) {
                Log.d("optoremote_activity", "Sending image");
                // The send waits 500 ms and rechecks the connection, the image and the service,
                // since any of them may change during the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected && pendingBitmap != null && service != null) {
                            // One progress dialog is created lazily and reused; onProgress at 100
                            // or the next sendCommand dismisses it.
                            if (progressDialog != null && !progressDialog.isShowing())
                                progressDialog.show();
                            else if (progressDialog == null) {
                                progressDialog = new Dialog(RemoteNCActivity.this, R.style.NewDialog);
                                progressDialog.addContentView(new
                                                ProgressBar(RemoteNCActivity.this),
                                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                progressDialog.setCancelable(true);
                                progressDialog.show();
                            }
                            service.sendMessage(new BtMessage(pendingBitmap));
                            // Cleared after handing it to the service, so each image is sent once.
                            pendingBitmap = null;
                        }
                    }
                }, 500);
            } else {
                // Without a connection the image is dropped and the user is told the remote is not
                // ready.
                AppUtils.showToast(RemoteNCActivity.this, getString(R.string.not_ready));
                Log.d("optoremote_activity", String.valueOf(service != null) + " & "
                        + String.valueOf(connected));
                pendingBitmap = null;
            }
        } else Log.d("optoremote_activity", "Null image");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Android calls this when the bound service is lost unexpectedly; with service cleared,
        // later actions report not ready or a network error.
        service = null;
    }
}
