package com.belvotro.optochartsplus;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.SpatialFrequencyView;
import com.belvotro.optochartsplus.help.ChartCell;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;
import java.util.ArrayList;

/**
 * This is the chart screen, driven by BackService status and GestureHandler gestures. The visible
 * rows start at defaultRow and span visibleCount entries of contrastLevels.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
    public static String orderKey = "ordered";
    FrameLayout overlayContainer;
    int chartIds[];
    int counts[];
    int rowSpans[];
    int heights[];
    int widths[];
    int offsets[];
    int[][] fontCounts;
    float baseSizeX;
    float baseSizeY;
    float oknSpeed;
    int oknSize;
    BtMessage chartState;
    private GestureHandler chartUiHelper;
    private PowerManager.WakeLock wakeLock;
    private TextView statusText;
    private float displayDensity;
    private BackService backService;
    private ArrayList<Integer> keyMappings;
    float customEndSize;
    String customChartValue;
    View.OnClickListener remoteClickListener;
    ImageView chartImage;
    int anchorIndex;
    int anchorRow;
    int columns;
    ToneGenerator toneGenerator;
    SharedPreferences prefs;
    Bundle savedState;
    CountDownTimer countDownTimer;
    FrameLayout chartContainer;
    int counter = 0;
    int lastItem = 0;
    int sessionStart = 0;
    int sessionEnd = 0;
    long lastKeyTime = 0L;
    int counterSnellen = 0;
    boolean movingForward = false;
    int lastFlag = 0;
    int anchorIndex2 = -1;
    int lastCode = 0;
    int fontIndex = 0;
    boolean animationEnabled = true;
    boolean mirrored = false;
    boolean isCancelled = false;
    float basicSizeX = 0;
    float basicSizeY = 0;
    float lastX = 0;
    float lastY = 0;
    int colsDone = 0;
    int columnCount = 0;
    private String[] labels = new String[]{};
    float contrastLevels[] = ChartData.decimalAcuityValues;
    String[] decimalLabels = ChartData.decimalAcuityLabels;
    String[] chartNames = ChartData.metricSnellenLabels;
    String[] chartDescriptions = ChartData.imperialSnellenLabels;
    String[] labelsThird = ChartData.metricBonoLabels;
    int choiceIds[] = new int[]{};
    ArrayList<ImageView> imageViews = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<AppCompatTextView> optotypeViews = new ArrayList<>();
    ArrayList<TextView> labelViews = new ArrayList<>();
    ArrayList<Button> menuButtons = new ArrayList<>();
    ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    ArrayList<ImageView> extraImageViews = new ArrayList<>();
    ArrayList<TextView> itemLabels = new ArrayList<>();
    ArrayList<Integer> recentPicks = new ArrayList<>();
    float contrastValue = 0f;
    int defaultRow = 0;
    float currentPageOffset = 0f;
    int colIndex = 0;
    int colIndex2 = 0;
    int chartType = 0;
    int defaultViewMode = 0;
    int mode = 0;
    int defaultFillMode = 51;
    int defaultRegional = 0;
    int defaultUnit = 41;
    boolean isCalibrated = false;
    int bitmapSessionLength = 6;
    int maxRows = 3;
    int anchorRowTemp = 0;
    int visibleCount = -1;//number of rows in view
    boolean blankMode = false;
    boolean compact = false;
    boolean contrastEnabled = false;
    boolean chartLoaded = false;
    boolean boxed = false;
    boolean subTypeBox = false;
    boolean hasShownHint = false;
    boolean whiteSlider = false;
    boolean boxTrialWarning = false;
    boolean horizontal = true;
    boolean isFinished = false;
    boolean remoteConnected = false;
    boolean isPrepared = false;
    boolean hasPlusCode = false;
    boolean debugMode = false;
    boolean casted = false;
    boolean isPaused = false;
    boolean isLocked = false;
    boolean isMuted = false;
    boolean isReversed = false;
    boolean alwaysFull = false;
    boolean cursorsEnabled = false;
    boolean isDemo = false;
    int distanceFeet = 0;
    int distanceCm = 0;
    int currentPhotoId = 0;
    int photoId = 0;
    int anchorIndexTemp = 0;
    int lineSize = 0;
    int defaultSpacing = 1;
    int[] chartOrder = new int[11];
    int currentChartIndex = 0;
    int lastIndex = 0;
    int fontSizeSp = 24;
    boolean soundEnabled = false;
    boolean compactLayout = false;
    boolean sliderVisible = false;
    boolean menuVisible = false;
    Dialog activeDialog = null;
    IshiharaTest alertHelper = null;
    ChartCell activePlate = null;
    SpatialFrequencyView chartView = null;
    int customChartIndex = 1;
    int chartMode = 0;
    int pageIndex = 0;
    float containerOffset = 0;
    ArrayList<ImageView> extraImages = new ArrayList<>();
    int bitmapIndex = 0;
    Bitmap[] bitmapFrames = null;
    boolean isAnimating = false;
    boolean firstRun = true;
    int frameCount = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    int timeLimitMs = 60 * 1000;
    boolean isTimerRunning = false;
    boolean timerExpired = false;
    Bitmap snapshotBitmap = null;
    boolean isSnapshotSaved = false;
    int anchorIndex2Temp = -1;

    /**
     * This picks the optotype image set for chart types 11 to 18. Any other type keeps the current
     * choiceIds.
     */
    private void updateDisplayedItems() {
        switch (chartType) {
            case 11:
                choiceIds = ChartData.eChartImages;
                return;
            case 18:
                if (defaultRegional == 1) {
                    choiceIds = ChartData.arabicChartImages;
                    return;
                }
                if (defaultRegional == 2) {
                    choiceIds = ChartData.hindiChartImages;
                    return;
                }
                // other regional settings fall through to the shared set
            case 12:
            case 13:
                choiceIds = ChartData.landoltChartImages;
                return;
            case 14:
                choiceIds = ChartData.alphabetChartImages;
                return;
            case 15:
                choiceIds = ChartData.numeralChartImages;
                return;
            case 16:
                choiceIds = ChartData.pediatricChartImages;
                return;
            case 17:
                choiceIds = ChartData.illiterateChartImages;
                return;
            default:
                return;
        }
    }

    /**
     * This is the counterpart of increaseSize. Nothing happens while alertHelper is set, and the
     * direction reaches applyChartConfig through movingForward.
     */
    private void decreaseSize() {
        if (alertHelper != null) return;
        if (activePlate != null && chartLoaded) {
            // compactLayout reverses the nudge direction for a loaded plate.
            if (compactLayout)
                activePlate.nudgeRight();
            else
                activePlate.nudgeLeft();
            applyExtraChart(activePlate.getBounds());
            return;
        }
        movingForward = false;
        if (chartType == 28) {
            // Dividing by 0.7 raises the drum speed by about 43%, while increaseSize multiplies by
            // 0.7 instead.
            setupOkndrum(oknSize, oknSpeed / 0.7f);
        }
        else if (chartType > 10 && chartType <= 20 && cursorsEnabled) {
            // Chart types 11 to 20 with cursors enabled move the selection instead of changing the
            // chart. This uses code 5 here and 3 in increaseSize.
            moveSelection(5);
        } else applyChartConfig();
    }


    private void increaseSize() {
        if (alertHelper != null) return;
        if (activePlate != null && chartLoaded) {
            if (compactLayout)
                activePlate.nudgeLeft();
            else
                activePlate.nudgeRight();
            applyExtraChart(activePlate.getBounds());
            return;
        }
        movingForward = true;
        if (chartType == 28) {
            setupOkndrum(oknSize, oknSpeed * 0.7f);
        }
        else if (chartType > 10 && chartType <= 20 && cursorsEnabled) {
            moveSelection(3);
        } else applyChartConfig();
    }

    /**
     * Each step grows the extra chart by 25%, never below 20 mm (lastX × 20 px). At 10 px/mm a 400
     * px image becomes 500 px, with a 200 px floor. The chosen width is saved per chart type.
     */
    private void enlargeChart() {
        if (activePlate != null && chartLoaded) {
            if (compactLayout)
                activePlate.adjustUp();
            else
                activePlate.adjustDown();
            applyExtraChart(activePlate.getBounds());
            return;
        }
        // Chart type 28 enlarges the drum by 1/0.7, and type 97 steps the spatial frequency and
        // shows its new cpd value.
        if (chartType == 28)
            setupOkndrum(Math.round(oknSize / 0.7f), oknSpeed);
        else if (chartType == 97)
        {
            chartView.stepDown();
            showMessage(chartView.getCpd() + " cpd");
        } else {
            ImageView img = (ImageView) findViewById(R.id.extrachart);
            int w = (int) Math.max((img.getWidth() * 1.25f), (lastX * 20));
            int h = (int) Math.max((img.getHeight() * 1.25f), (lastX * 20));
            // stop growing once the chart no longer fits, unless it is still at its minimum size
            if ((w > chartContainer.getWidth() || h > chartContainer.getHeight())
                    && img.getWidth() > lastX * 20 && img.getHeight() > lastY * 20)
                return;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
            int ww = (int) Math.max(w, (lastX * 20));
            int hh = (int) Math.max(h, (lastY * 20));
            // The margins centre the image in chartContainer.
            layoutParams.setMargins((int) ((chartContainer.getWidth() - ww) / 2f), (int) ((chartContainer.getHeight() - hh) / 2f), 0, 0);
            img.setLayoutParams(layoutParams);
            img.requestLayout();
            // For chart type 26 the saved width is also kept in fontIndex.
            if (chartType == 26)
                fontIndex = ww;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("sizeextrachart_" + chartType, ww);
            editor.apply();
        }
    }

    private void shrinkChart() {
        if (activePlate != null && chartLoaded) {
            if (compactLayout)
                activePlate.adjustDown();
            else
                activePlate.adjustUp();
            applyExtraChart(activePlate.getBounds());
            return;
        }
        if (chartType == 28)
            setupOkndrum(Math.round(oknSize * 0.7f), oknSpeed);
        else if (chartType == 97)
        {
            chartView.stepUp();
            showMessage(chartView.getCpd() + " cpd");
        } else {
            ImageView img = (ImageView) findViewById(R.id.extrachart);
            // This shrinks to 80% of the current width. h is passed as the width and w as the
            // height, and both come from the width, so the result is square. At 10 px/mm a 400 px
            // image becomes 320 px, floored at 200 px.
            int h = (int) Math.max((lastX * 20), img.getWidth() * 0.8f);
            int w = (int) Math.max((lastY * 20), img.getWidth() * 0.8f);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(h, w);
            layoutParams.setMargins((int) ((chartContainer.getWidth() - h) / 2f), (int) ((chartContainer.getHeight() - w) / 2f), 0, 0);
            img.setLayoutParams(layoutParams);
            img.requestLayout();
            if (chartType == 26)
                fontIndex = h;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("sizeextrachart_" + chartType, h);
            editor.apply();
        }
    }

    /**
     * chartIds and counts are indexed in step with contrastLevels. A zero in either marks a row
     * with no chart, and the last usable index is contrastLevels.length - 1.
     */
    private void moveToNextRow() {
        if (contrastEnabled) {//not using page flip here
            // The clamp keeps a full window of visibleCount values inside contrastValues.
            colIndex = Math.min(colIndex + visibleCount, ChartData.contrastValues.length - visibleCount);
            currentPageOffset = ChartData.contrastValues[colIndex];
        } else {
            if (!alwaysFull) {
                if (defaultViewMode == 34 || defaultViewMode == 32) {
                    // View modes 34 and 32 step by exactly one row and refuse to land on an empty
                    // row.
                    if (defaultRow + 1 > contrastLevels.length - 1) {
                        AppUtils.showToast(ChartActivity.this, getString(R.string.last_row));
                        return;
                    }
                    if (chartIds[defaultRow + 1] == 0 || counts[defaultRow + 1] == 0) {
                        return;
                    }
                    defaultRow = defaultRow + 1;
                } else {
                    // This jumps to the row just after the current window. If clamping to the last
                    // row left maxCount inside the window, nothing new is left to show. For
                    // example, with 10 rows, defaultRow 7 and visibleCount 3, maxCount is 9, which
                    // the window already covers.
                    int maxCount = Math.min(defaultRow + visibleCount, contrastLevels.length - 1);
                    if (maxCount <= defaultRow + visibleCount - 1) {
                        AppUtils.showToast(ChartActivity.this, getString(R.string.last_row));
                        return;
                    }
                    // The new window is limited both by how many rows its start row spans and by
                    // maxRows.
                    visibleCount = Math.min(counts[maxCount], maxRows);
                    defaultRow = maxCount;
                }
                contrastValue = contrastLevels[defaultRow];
            } else {
                // step back until the rows shown from the new start all fit
                int maxCount = Math.min(defaultRow + visibleCount, contrastLevels.length - 1);
                while (maxCount > 0) {
                    if (maxCount - 1 + Math.min(counts[maxCount - 1], visibleCount) >= contrastLevels.length)
                        maxCount--;
                    else break;
                }
                // Row 0 is accepted only if it has a chart; any other start row is taken as found.
                if (maxCount != 0 || chartIds[maxCount] != 0 && counts[maxCount] != 0) {
                    contrastValue = contrastLevels[maxCount];
                    defaultRow = maxCount;
                } else {
                    Toast.makeText(ChartActivity.this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        applyChartConfig();
    }

    private void moveToPreviousRow() {
        if (contrastEnabled) {//not using page flip here
            colIndex = Math.max(colIndex - visibleCount, 0);
            currentPageOffset = ChartData.contrastValues[colIndex];
        } else {
            if (!alwaysFull) {
                if (defaultViewMode == 34 || defaultViewMode == 32) {
                    if (defaultRow - 1 < 0) {
                        AppUtils.showToast(ChartActivity.this, getString(R.string.first_row));
                        return;
                    }
                    if (chartIds[defaultRow - 1] == 0 || counts[defaultRow - 1] == 0) {
                        return;
                    }
                    defaultRow = defaultRow - 1;
                } else {
                    int minCount = Math.max(defaultRow - maxRows, 0);
                    // This walks forward past empty rows and rows whose span would not reach the
                    // current start, so the new window ends where the old one began. For example,
                    // defaultRow 6, maxRows 3 and counts[3] = 3 give minCount 3 and visibleCount
                    // 3.
                    while (minCount < contrastLevels.length - 2 && (chartIds[minCount] == 0 || counts[minCount] == 0 || counts[minCount] + minCount < defaultRow))
                        minCount++;
                    // Reaching the current row means no earlier row can be shown.
                    if (minCount >= defaultRow) {
                        AppUtils.showToast(ChartActivity.this, getString(R.string.first_row));
                        return;
                    }
                    visibleCount = Math.min(defaultRow - minCount, counts[minCount]);
                    defaultRow = minCount;
                }
                contrastValue = contrastLevels[defaultRow];
            } else {
                int minCount = Math.max(defaultRow - maxRows, 0);
                while (minCount >= 0 && minCount < contrastLevels.length - 1
                        && (Math.min(counts[minCount], visibleCount) + minCount < defaultRow || chartIds[minCount] == 0 || counts[minCount] == 0))
                    minCount++;
                // Ending on the last row is accepted only if that row has a chart.
                if (minCount != contrastLevels.length - 1 || chartIds[minCount] != 0 && counts[minCount] != 0) {
                    contrastValue = contrastLevels[minCount];
                    defaultRow = minCount;
                } else {
                    Toast.makeText(ChartActivity.this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        applyChartConfig();
    }

    /**
     * The step is the "pageflipcount" preference (default 3), not the visible window. Outside
     * contrast mode, only chart types 11 to 20 flip.
     */
    private void flipPageForward() {
        if (contrastEnabled) {
            colIndex = Math.min(colIndex + (prefs.getInt("pageflipcount", 3)), ChartData.contrastValues.length - visibleCount);
            currentPageOffset = ChartData.contrastValues[colIndex];
        } else {
            if (chartType > 20 || chartType <= 10) return;
            int maxCount = Math.min(defaultRow + (prefs.getInt("pageflipcount", 3)), contrastLevels.length - 1);
            while (maxCount > 0) {
                if (maxCount - 1 + Math.min(counts[maxCount - 1], visibleCount) >= contrastLevels.length)
                    maxCount--;
                else break;
            }
            if (maxCount != 0 || chartIds[maxCount] != 0 && counts[maxCount] != 0) {
                contrastValue = contrastLevels[maxCount];
                defaultRow = maxCount;
            } else {
                Toast.makeText(ChartActivity.this, R.string.no_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        applyChartConfig();
    }

    private void flipPageBackward() {
        if (contrastEnabled) {
            colIndex = Math.max(colIndex - (prefs.getInt("pageflipcount", 3)), 0);
            currentPageOffset = ChartData.contrastValues[colIndex];
        } else {
            if (chartType > 20 || chartType <= 10) return;
            int minCount = Math.max(defaultRow - (prefs.getInt("pageflipcount", 3)), 0);

            // This skips forward over rows without a chart and stops at the last row.
            while (minCount >= 0) {
                if (minCount<contrastLevels.length-1 && ((chartIds[minCount] == 0 || counts[minCount] == 0))) minCount++;
                else break;
            }
            // Stopping on an empty last row means no earlier row has a chart.
            if (minCount != contrastLevels.length - 1 || chartIds[minCount] != 0 && counts[minCount] != 0) {

                defaultRow = minCount;
                contrastValue = contrastLevels[defaultRow];
            } else {
                Toast.makeText(ChartActivity.this, R.string.no_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        applyChartConfig();
    }

    private void calibrateDisplay() {
        distanceFeet = prefs.getInt("distancef", 20);
        // The default distance is 20 ft. For that default, 600 cm is used instead of the converted
        // 610, while other foot values are converted at 30.48 cm per foot.
        distanceCm = prefs.getInt("distancecm", distanceFeet == 20 ? 600 : Math.round(distanceFeet * 30.48f));
        if (casted) {
            distanceFeet = prefs.getInt("castdistancef", distanceFeet);
            distanceCm = prefs.getInt("castdistancecm", distanceCm);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        displayDensity = getResources().getDisplayMetrics().density;
        // animationEnabled doubles as the portrait flag here. It is false in landscape and chooses
        // which cast calibration keys are read below.
        animationEnabled = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animationEnabled = false;
        }
        Crashlytics.setBool("portrait", animationEnabled);
        final ImageView errorButton = (ImageView) findViewById(R.id.error_btn);
        // Cast displays keep separate calibrations for portrait and landscape, while the local
        // display has one pair. A stored zero in either axis counts as not calibrated.
        if (casted) {
            if (animationEnabled) {
                lastX = prefs.getFloat("pxsinmillixc", 0);
                lastY = prefs.getFloat("pxsinmilliyc", 0);
            } else {
                lastX = prefs.getFloat("pxsinmillixcl", 0);
                lastY = prefs.getFloat("pxsinmilliycl", 0);
            }
        } else {
            lastX = prefs.getFloat("pxsinmillix", 0);
            lastY = prefs.getFloat("pxsinmilliy", 0);
        }
        Crashlytics.setString("saved_millisxy", String.valueOf(lastX) + ", " + String.valueOf(lastY));
        if ((lastX != 0 && lastY != 0)) {
            // Letter size scales linearly with viewing distance, with 600 cm as the reference. At
            // 300 cm and 10 px/mm this gives 0.5 × 8.727 × 10 ≈ 43.6 px.
            basicSizeX = distanceCm / 600f * 8.727f * lastX;
            basicSizeY = 8.727f * (distanceCm / 600f) * lastY;
            errorButton.setVisibility(View.GONE);
            // The OKN values are filled only while they are still zero, so values already set are
            // kept. At 10 px/mm and 600 cm the drum size is 10 × 20 × 6 = 1200 px.
            if (oknSize == 0) oknSize = Math.round(lastX * 20 * (distanceCm / 100f));
            if (oknSpeed == 0) oknSpeed = 0.15f * (distanceCm / 100f) * lastX;
            return;
        }
        // no saved calibration: estimate pixels per millimetre from the display metrics
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // xdpi is pixels per inch, so dividing by 25.4 mm per inch gives pixels per millimetre.
        // For example, 254 dpi becomes 10 px/mm.
        lastX = metrics.xdpi / 25.4f;
        lastY = metrics.ydpi / 25.4f;
        // When casting, the local estimate is divided by 5 before the plausibility check.
        if (casted) {
            lastY /= 5.0f;
            lastX /= 5.0f;
        }
        if (lastX > 30 || lastY > 30) {// implausible density, fall back to 3 px per mm
            lastX = 3;
            lastY = 3;
            AppUtils.showToast(ChartActivity.this, getString(R.string.error_measuring));
        }
        Crashlytics.setInt("distancef", distanceFeet);
        Crashlytics.setFloat("basicsizemillis", 8.727f);
        basicSizeX = distanceCm / 600f * 8.727f * lastX;
        basicSizeY = 8.727f * (distanceCm / 600f) * lastY;
        // Without a saved calibration, the drum size ignores distance and uses a fixed factor. The
        // speed is 0.15 divided by the pixel density rather than multiplied by it as in the
        // calibrated branch.
        if (oknSize == 0)
            oknSize = Math.round(lastX * 20 * 0.91463417f);
        if (oknSpeed == 0) oknSpeed = 0.15f / lastX;
        Crashlytics.setString("final_sizepxxy", String.valueOf(basicSizeX) + ", " + String.valueOf(basicSizeY));
        // On TV the warning appears at once and cannot be cancelled. Elsewhere the same dialog is
        // shown only when the error button is tapped.
        if (getResources().getBoolean(R.bool.istv)) {

            new AlertDialog.Builder(ChartActivity.this)
                    .setTitle(R.string.calibrate_warn).setMessage(R.string.calibrate_warn_message)
                    .setNegativeButton(R.string.calibrate_warn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Declining hides the error button. Confirming opens settings on
                            // window 3 and leaves the button visible.
                            errorButton.setVisibility(View.GONE);
                        }
                    })
                    .setPositiveButton(R.string.calibrate_warn_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(ChartActivity.this, SettingsActivity.class);
                            intent.putExtra("window", 3);
                            startActivity(intent);
                        }
                    }).setIcon(R.drawable.ic_error_red).setCancelable(false).create().show();
        } else {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(ChartActivity.this)
                            .setTitle(R.string.calibrate_warn).setMessage(R.string.calibrate_warn_message)
                            .setNegativeButton(R.string.calibrate_warn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    errorButton.setVisibility(View.GONE);
                                }
                            })
                            .setPositiveButton(R.string.calibrate_warn_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(ChartActivity.this, SettingsActivity.class);
                                    intent.putExtra("window", 3);
                                    startActivity(intent);
                                }
                            }).setIcon(R.drawable.ic_error_red).setCancelable(false).create().show();
                }
            });
            errorButton.setVisibility(View.VISIBLE);
        }

    }
}
