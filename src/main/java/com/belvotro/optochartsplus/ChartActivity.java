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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.CalibrateWarnClickListener;
import com.belvotro.OptoCharts.ChartTouchClickListener;
import com.belvotro.OptoCharts.ChartTouchClickListener2;
import com.belvotro.OptoCharts.CustomFontClickListener;
import com.belvotro.OptoCharts.DismissAndHideListener;
import com.belvotro.OptoCharts.ImageGalleryActivity;
import com.belvotro.OptoCharts.LocationPermissionClickListener;
import com.belvotro.OptoCharts.SettingsActivity;
import com.belvotro.OptoCharts.UpgradeActivity;
import com.belvotro.OptoCharts.VideoPlayerActivity;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.SpatialFrequencyView;
import com.belvotro.optochartsplus.help.ChartCell;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;
import java.util.ArrayList;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.CheckBox;
import com.belvotro.optochartsplus.help.StripAdapter;
import com.belvotro.optochartsplus.help.TutorialView;
import java.security.MessageDigest;
import android.graphics.Typeface;
import android.util.SparseArray;
import java.io.File;
import java.util.Random;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import android.view.View.OnClickListener;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor.OptotypeSettings;
import android.widget.ImageButton;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;
import java.util.Arrays;
import android.os.Handler;
import com.belvotro.optochartsplus.tools.ChartConstants;
import com.belvotro.optochartsplus.tools.ChartLayout;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.media.AudioManager;
import android.view.InputDevice;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.PersistableBundle;

/**
 * This is the chart screen, driven by BackService status and GestureHandler gestures. The visible
 * rows start at defaultRow and span visibleCount entries of contrastLevels.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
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
    BtMessage chartState;
    private PowerManager.WakeLock wakeLock;
    private float displayDensity;
    private ArrayList<Integer> keyMappings;
    float customEndSize;
    String customChartValue;
    ImageView chartImage;
    int anchorIndex;
    int anchorRow;
    int columns;
    int lastItem = 0;
    int sessionStart = 0;
    int sessionEnd = 0;
    long lastKeyTime = 0L;
    int counterSnellen = 0;
    boolean movingForward = false;
    int lastCode = 0;
    int ishiharaSize = 0;
    boolean animationEnabled = true;
    boolean isCancelled = false;
    float basicSizeX = 0;
    float basicSizeY = 0;
    float lastX = 0;
    float lastY = 0;
    int lastChartOutsideContrast = 0;
    private String[] labels = new String[]{};
    int activeChartSet[] = new int[]{};
    ArrayList<ImageView> imageViews = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<AppCompatTextView> optotypeViews = new ArrayList<>();
    ArrayList<Integer> recentPicks = new ArrayList<>();
    float contrastValue = 0f;
    float currentPageOffset = 0f;
    int colIndex = 0;
    int colIndex2 = 0;
    int mode = 0;
    int bitmapSessionLength = 6;
    int anchorRowTemp = 0;
    int visibleCount = -1;//number of rows in view
    boolean blankMode = false;
    boolean contrastEnabled = false;
    boolean boxed = false;
    boolean subTypeBox = false;
    boolean hasShownHint = false;
    boolean horizontal = true;
    boolean isFinished = false;
    public boolean remoteConnected = false;
    public boolean isFullscreen = false;
    boolean isPrepared = false;
    boolean hasPlusCode = false;
    boolean isPaused = false;
    boolean isLocked = false;
    boolean isMuted = false;
    boolean isReversed = false;
    boolean cursorsEnabled = false;
    boolean isDemo = false;
    int distanceFeet = 0;
    int distanceCm = 0;
    int currentPhotoId = 0;
    int photoId = 0;
    int anchorIndexTemp = 0;
    int lineSize = 0;
    int currentChartIndex = 0;
    int lastIndex = 0;
    int fontSizeSp = 24;
    boolean soundEnabled = false;
    boolean sliderVisible = false;
    boolean menuVisible = false;
    Dialog activeDialog = null;
    IshiharaTest alertHelper = null;
    SpatialFrequencyView chartView = null;
    int extraAreaWidth = 0;
    int pageIndex = 0;
    float containerOffset = 0;
    ArrayList<ImageView> extraImages = new ArrayList<>();
    Bitmap[] bitmapFrames = null;
    boolean isAnimating = false;
    boolean firstRun = true;
    int frameCount = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    boolean isTimerRunning = false;
    boolean timerExpired = false;
    Bitmap snapshotBitmap = null;
    int anchorIndex2Temp = -1;
    int[] labelIds;
    int[] offsetsX;
    int[] offsetsY;
    int[][] levels;
    /**
     * Starts at 41, the first value of the view-mode cycle.
     */
    int defaultFillMode = 41;
    /**
     * Defaults to one minute in milliseconds; updateTrialTime replaces it with the stored minutes.
     */
    int timeLimitMs = 60000;
    boolean autoScroll = false;


    /**
     * -1 while no tutorial is active.
     */
    int activePointer = -1;
    String letterSet;
    int previousChart = 0;
    int[] ajCycle;
    boolean gridEnabled = false;
    boolean dimmed = false;
    int extraAreaHeight=0;
    int [] positions, sizes;

    /**
     * Holds one slot per row; colIndex2 indexes into it.
     */
    int []chartOrder =new int[11];
    /**
     * Stays -1 until a submenu button picks a variant. Buttons set it before calling handleKey or
     * applyOrder, and the same key then draws a different variant depending on this value.
     */
    int testVariant = -1;
    /**
     * Index-aligned with menuButtons: labelViews.get(i) is the caption of menuButtons.get(i), and
     * every page writes both at the same index.
     */
    ArrayList<TextView> labelViews = new ArrayList<>();
    /**
     * The same Button objects are reused by every page. A listener or icon set by one page stays
     * on that button until another page overwrites it, which is why each page hides every slot it
     * does not fill.
     */
    ArrayList<Button> menuButtons = new ArrayList<>();
    boolean animateMenu = false;
    /**
     * Custom chart slot, 1 to 5, picked on page 19. It is written before that slot's alphabet is
     * checked, so it changes even when the slot turns out to be empty.
     */
    int customChartIndex = 1;

    /**
     * itemLayouts, extraImageViews and itemLabels are parallel lists: index k of each is the row, icon and label of
     * the same sub-menu entry. They must stay the same length, and hold at least 9 entries,
     * because the chart and extra menus fill indices 0 to 8.
     */
    ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    /**
     * Holds the R.id of the top-level menu tab, not the menuId number passed to showMenu.
     */
    int currentMenuId = 0;
    String[] gallery53Labels = ChartData.decimalAcuityLabels;
    String[] gallery52Labels = ChartData.metricSnellenLabels;
    String[] gallery51Labels = ChartData.imperialSnellenLabels;
    String[] gallery54Labels = ChartData.sphereLabels;
    boolean customScreensaverEnabled = true;
    Bitmap receivedImage = null;
    int[] nextHeights, rowCounts;
	int[] chartSizes;
	boolean autoStart = false;
	int listIndex = 0;
	boolean setRemovedScreen = false;
	boolean setEqualized = false;
	boolean setMyoPro = false;
	int customLook = 1;
	boolean showUnitTitles = false;
    int[] extraIds;

    public static String orderKey = "ordered";
    int clickedItem = 0, counter = 0, columnCount = 0, idleMinutes = 0;
    public SharedPreferences prefs;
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
    ArrayList<ImageView> extraImageViews = new ArrayList<>();
    ArrayList<TextView> itemLabels = new ArrayList<>();

    private TextView statusText;
    int defaultRow = 0, chartType = 0, defaultViewMode = 0, defaultUnit = 0, lastMenu = 51,
            defaultRegional = 0, maxColumns = 6, maxRows = 3;
    boolean isMonocular = false, controlsEnabled = false, chartLoaded = false, flipped = true,
        subMenuOpen = false, altMenuShown = false, compactLayout = false,
            mirrored = false, casted = false, activated = false, boxTrialWarning = false,
            dualView = false, alwaysFull = false, compact = false, whiteSlider = false;
    public BackService backService;
    Bundle savedState;
    int defaultSpacing = 1, lastFocusedMenuId = 0, lastFocusedSubmenuId = 0;
    float oknSpeed;
    int oknSize;
    boolean bluetoothReady = false,
            debugMode = false, isSnapshotSaved = false;
    ChartLayout activePlate = null;

    View.OnClickListener remoteClickListener;
    int[] altChoiceIds;

    /**
     * This picks the optotype image set for chart types 11 to 18. Any other type keeps the current
     * activeChartSet.
     */
    private void updateDisplayedItems() {
        switch (chartType) {
            case 11:
                activeChartSet = ChartData.eChartImages;
                return;
            case 18:
                if (defaultRegional == 1) {
                    activeChartSet = ChartData.arabicChartImages;
                    return;
                }
                if (defaultRegional == 2) {
                    activeChartSet = ChartData.hindiChartImages;
                    return;
                }
                // other regional settings fall through to the shared set
            case 12:
            case 13:
                activeChartSet = ChartData.landoltChartImages;
                return;
            case 14:
                activeChartSet = ChartData.alphabetChartImages;
                return;
            case 15:
                activeChartSet = ChartData.numeralChartImages;
                return;
            case 16:
                activeChartSet = ChartData.pediatricChartImages;
                return;
            case 17:
                activeChartSet = ChartData.illiterateChartImages;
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
            startOknDrum(oknSize, oknSpeed / 0.7f);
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
            startOknDrum(oknSize, oknSpeed * 0.7f);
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
            startOknDrum(Math.round(oknSize / 0.7f), oknSpeed);
        else if (chartType == 97)
        {
            chartView.stepDown();
            showMessage(chartView.getCpd() + " cpd");
        } else {
            ImageView img = findViewById(R.id.extrachart);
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
            // For chart type 26 the saved width is also kept in ishiharaSize.
            if (chartType == 26)
                ishiharaSize = ww;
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
            startOknDrum(Math.round(oknSize * 0.7f), oknSpeed);
        else if (chartType == 97)
        {
            chartView.stepUp();
            showMessage(chartView.getCpd() + " cpd");
        } else {
            ImageView img = findViewById(R.id.extrachart);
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
                ishiharaSize = h;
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
        FirebaseCrashlytics.getInstance().setCustomKey("portrait", animationEnabled);
        final ImageView errorButton = findViewById(R.id.error_btn);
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
        FirebaseCrashlytics.getInstance().setCustomKey("saved_millisxy", String.valueOf(lastX) + ", " + String.valueOf(lastY));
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
        FirebaseCrashlytics.getInstance().setCustomKey("distancef", distanceFeet);
        FirebaseCrashlytics.getInstance().setCustomKey("basicsizemillis", 8.727f);
        basicSizeX = distanceCm / 600f * 8.727f * lastX;
        basicSizeY = 8.727f * (distanceCm / 600f) * lastY;
        // Without a saved calibration, the drum size ignores distance and uses a fixed factor. The
        // speed is 0.15 times the pixel density, as in the calibrated branch.
        if (oknSize == 0)
            oknSize = Math.round(lastX * 20 * 0.91463417f);
        if (oknSpeed == 0) oknSpeed = 0.15f * lastX;
        FirebaseCrashlytics.getInstance().setCustomKey("final_sizepxxy", String.valueOf(basicSizeX) + ", " + String.valueOf(basicSizeY));
        // On TV the warning appears at once and cannot be cancelled. Elsewhere the same dialog is
        // shown only when the error button is tapped.
        if (getResources().getBoolean(R.bool.istv)) {

            new AlertDialog.Builder(ChartActivity.this)
                    .setTitle(R.string.calibrate_warn).setMessage(R.string.calibrate_warn_message)
                    // Declining hides the error button. Confirming opens settings on
                    // window 3 and leaves the button visible.
                    .setNegativeButton(R.string.calibrate_warn_cancel, new DismissAndHideListener(errorButton))
                    .setPositiveButton(R.string.calibrate_warn_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(ChartActivity.this, SettingsActivity.class);
                            intent.putExtra("window", 3);
                            startActivity(intent);
                        }
                    }).setIcon(R.drawable.ic_error_red).setCancelable(false).create().show();
        } else {
            errorButton.setOnClickListener(new CalibrateWarnClickListener(this, errorButton));
            errorButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The plus layout hides its sub menu at once and restores the main menu; other builds slide
     * the submenu out with an animation.
     */
    private void hideSubMenu() {
        if (compactLayout) {
            subMenuOpen = false;
            findViewById(com.belvotro.OptoCharts.R.id.sub_menu).setVisibility(View.GONE);
            setMenuVisible(true);
            return;
        }
        LinearLayout subMenu = findViewById(com.belvotro.OptoCharts.R.id.submenu);
        // Visibility 8 is View.GONE, and 0 elsewhere is View.VISIBLE.
        subMenu.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                com.belvotro.OptoCharts.R.anim.slidefromleft);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // park the submenu just outside the chart area
                subMenu.setVisibility(View.GONE);
                subMenu.setX(ChartActivity.this.mainFrame.getWidth());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        subMenu.startAnimation(animation);
        // The open flag is cleared at once, not when the animation ends.
        subMenuOpen = false;
        showGestureInfo(false);
    }

    /**
     * The background image and main container always turn black. The chart and unit containers
     * turn black only on the compact layout with whiteSlider set.
     */
    private void setBlackBackground() {
        ImageView view = findViewById(com.belvotro.OptoCharts.R.id.background);
        view.setVisibility(View.VISIBLE);
        view.setImageResource(android.R.color.black);
        if (whiteSlider && compactLayout) {
            mainFrame.setBackgroundColor(getResources().getColor(android.R.color.black));
            findViewById(com.belvotro.OptoCharts.R.id.unitmaincontainer)
                    .setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        findViewById(com.belvotro.OptoCharts.R.id.maincontainer)
                .setBackgroundColor(getResources().getColor(android.R.color.black));
        if (!compactLayout) {
            // -16777216 is 0xFF000000, opaque black as an ARGB int; the non-plus layout also shows
            // its negative side panel.
            findViewById(com.belvotro.OptoCharts.R.id.negativeside).setBackgroundColor(-16777216);
            findViewById(com.belvotro.OptoCharts.R.id.negativeside).setVisibility(View.VISIBLE);
            findViewById(com.belvotro.OptoCharts.R.id.mainLayout).setBackgroundColor(-16777216);
        }
    }

    // cycles the mode 41 -> 42 -> 43 -> 44 -> 41 for charts 10..20
    private void nextViewMode() {
        if (chartType <= 20) {
            if (chartType < 10) {
                return;
            }
            int mode = this.defaultFillMode;
            int nextMode = 42;
            if (mode != 41) {
                if (this.defaultFillMode == 42) {
                    applyOrder(43, false);
                    return;
                }
                int mode1 = this.defaultFillMode;
                nextMode = 44;
                // A defaultFillMode outside 41..44 is left unchanged.
                if (mode1 != 43) {
                    if (this.defaultFillMode == 44) {
                        applyOrder(41, false);
                    }
                    return;
                }
            }
            applyOrder(nextMode, false);
            return;
        }
    }

    /**
     * Picks the next display unit; the rule depends on contrastEnabled and the lite license.
     */
    private void nextUnit() {
        int unit;
        if (!contrastEnabled) {
            boolean lite = this.controlsEnabled;
            unit = 51;
            int next;
            if (!lite) {
                // The enabled units come from a comma list, and the default enables 51 through 56.
                String units = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                next = this.defaultUnit;
                // Walks at most four steps upward through 51..54, wrapping 54 to 51, and stops at
                // the first enabled unit. For current 52 with "0,51,54" it tries 53, then picks
                // 54.
                for (int step = 1; step <= 4; step++) {
                    if (++next > 54) {
                        next = 51;
                    }
                    // contains is a substring test on the whole list, not a match on single
                    // entries.
                    if (units.contains(String.valueOf(next))) {
                        break;
                    }
                }
                // If no other unit is enabled, the walk returns to the current unit and nothing
                // changes.
                if (next == this.defaultUnit) {
                    return;
                }
                setLabelSet(next);
                return;
            }
            // The lite license toggles only between 51 and 52; any other current unit is left as
            // it is.
            int current = this.defaultUnit;
            next = 52;
            if (current != 52) {
                if (this.defaultUnit != 51) {
                    return;
                }
                setLabelSet(next);
                return;
            }
        } else {
            // Alternative units toggle between 55 and 56; any other current unit becomes 55.
            int current = this.defaultUnit;
            unit = 55;
            if (current == 55) {
                setLabelSet(56);
                return;
            }
        }
        setLabelSet(unit);
    }

    /**
     * Same as nextUnit without the lite-license branch: it walks downward and wraps 51 to 54.
     */
    private void previousUnit() {
        int previous;
        if (!contrastEnabled) {
            String units = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
            previous = this.defaultUnit;
            for (int step = 1; step <= 4; step++) {
                if (--previous < 51) {
                    previous = 54;
                }
                if (units.contains(String.valueOf(previous))) {
                    break;
                }
            }
            if (previous == this.defaultUnit) {
                return;
            }
        } else {
            int current = this.defaultUnit;
            previous = 55;
            if (current == 55) {
                setLabelSet(56);
                return;
            }
        }
        setLabelSet(previous);
    }

    private void playBeep() {
        if (soundEnabled) {
            // The second argument is the tone duration in milliseconds.
            toneGenerator.startTone(94, 200);
        }
    }

    private void checkActivation() {
        int messageId;
        // Without the phone-state permission no id is read; only the permission message is shown.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
            messageId = com.belvotro.OptoCharts.R.string.permission_error;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            if (telephonyManager == null) {
                messageId = com.belvotro.OptoCharts.R.string.code_error;
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("purchasestatus", 0);
                // Plus and non-plus builds keep their activation codes under separate keys.
                String code = sharedPreferences.getString(compactLayout ? "propluscode" : "procode", "");
                boolean activeCrashCode = sharedPreferences.getBoolean("activecc", false);
                String deviceId = null;
                int fallbackId;
                // The id source sets the suffix rule: a telephony id leaves fallbackId at 0, while
                // a serial, the Android ID or a thrown exception sets it to 1.
                try {
                    // The telephony device id is read only below API 29; from 29 on the serial is
                    // tried directly.
                    if (Build.VERSION.SDK_INT < 29) {
                        deviceId = telephonyManager.getDeviceId();
                    }
                    if (deviceId != null && !deviceId.isEmpty()) {
                        fallbackId = 0;
                    } else {
                        if (Build.VERSION.SDK_INT >= 26) {
                            deviceId = Build.getSerial();
                        } else {
                            deviceId = Build.SERIAL;
                        }
                        fallbackId = 1;
                    }
                } catch (Exception e1) {
                    fallbackId = 1;
                }
                // Serial lookups can give null, "unknown" or an empty string, and each of these
                // falls back to the secure Android ID.
                if (deviceId == null || deviceId.equals("unknown") || deviceId.isEmpty()) {
                    deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                }
                // An id not taken from telephony gets "c" plus the stored crashcode appended. For
                // example, "X" with crashcode 3 becomes "Xc3", so its generated code differs from
                // a telephony-based one.
                if (fallbackId != 0) {
                    deviceId = deviceId + "c" + String.valueOf(prefs.getInt("crashcode", 0));
                }
                // A telephony id gets the crashcode, without the "c", only when the "activecc"
                // flag is set.
                if (fallbackId == 0 && activeCrashCode) {
                    deviceId = deviceId + String.valueOf(prefs.getInt("crashcode", 0));
                }
                FirebaseCrashlytics.getInstance().setUserId(deviceId);
                // The "@" flag is passed to the generator and stripped from the stored code before
                // comparing, so "@" marks the extended form of a code.
                String expected = AppUtils.buildLicenseKey(this, deviceId, code.contains("@"));
                if (code == "") {
                    messageId = com.belvotro.OptoCharts.R.string.please_activate;
                } else {
                    if (expected != "null") {
                        if (code.replace("@", "").equals(expected)) {
                            // An "@" code enables plus features in any build; a plain code enables
                            // them only in the plus version.
                            if (code.contains("@")) {
                                hasPlusCode = true;
                                boxTrialWarning = true;
                            } else if (compactLayout) {
                                boxTrialWarning = true;
                            }
                            bluetoothReady = true;
                            controlsEnabled = false;
                            activated = true;
                            return;
                        }
                        // A "!" code is checked against the code generated for the device id with
                        // "lt" appended. It grants the lite license only in the plus version.
                        if (code.contains("!")) {
                            String liteCode = AppUtils.buildLicenseKey(this, deviceId + "lt", false);
                            if (code.replace("!", "").equals(liteCode) && compactLayout) {
                                controlsEnabled = true;
                            }
                        }
                        // A stored code matching neither form returns here without a message and
                        // leaves every license flag unchanged.
                        return;
                    }
                    messageId = com.belvotro.OptoCharts.R.string.version_error;
                }
            }
        }
        AppUtils.showToast(this, getString(messageId));
    }

    // adds the time since the last call to the used trial time
    private void updateTrialTime() {
        SharedPreferences purchasePrefs = getSharedPreferences("purchasestatus", 0);
        SharedPreferences settingsPrefs = getSharedPreferences("savedsettings", 0);
        // Minutes are stored and milliseconds are used, so 5 stored minutes gives 300000. A
        // missing key counts as 1 minute.
        timeLimitMs = settingsPrefs.getInt(purchasePrefs.getBoolean("free", false) ? "freeminutes" : "trialminutes", 1)
                * 60000;
        long past = settingsPrefs.getLong("past", 0L);
        long last = settingsPrefs.getLong("last", -1L);
        // elapsedRealtime counts from boot, so the stored "last" is comparable only within one
        // boot.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = settingsPrefs.edit();
        long used;
        // The first call only records a starting point and adds no time.
        if (last == -1L) {
            editor.putLong("last", elapsedRealtime);
            editor.putLong("past", 0L);
            used = past;
        } else if (elapsedRealtime > last) {
            used = past + elapsedRealtime - last;
            editor.putLong("last", elapsedRealtime);
            editor.putLong("past", used);
        } else {
            // When the clock is not past "last", as after a reboot, no time is added and "last"
            // keeps its old value.
            used = past;
        }
        editor.apply();
        // The trial-end event fires only on the call that crosses the limit. With 300000 ms
        // allowed, past at 290000 and 20000 elapsed gives 310000 and logs once; later calls start
        // with past already above the limit.
        if (past < timeLimitMs && used > timeLimitMs) {
            Bundle bundle = new Bundle();
            bundle.putString("serial", Settings.Secure.getString(getContentResolver(), "android_id"));
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
            instance.logEvent("trial_end", bundle);
            instance.setUserProperty("Trial", String.valueOf(false));
            instance.setUserProperty("TrialEnd", String.valueOf(true));
        }
    }

    /**
     * Builds up to three lines of text from the active test. A type other than 1 to 6 leaves all
     * three null, so the dialog shows only its layout.
     */
    private void showTestResult() {
        int type = activePlate.getType();
        View view = null;
        String secondText;
        String firstText;
        String thirdText;
        if (type != 1 && activePlate.getType() != 2) {
            if (activePlate.getType() != 3 && activePlate.getType() != 4) {
                if (activePlate.getType() != 5 && activePlate.getType() != 6) {
                    secondText = null;
                    firstText = null;
                    thirdText = null;
                } else {
                    float ratio = activePlate.getProgress();
                    firstText = getString(activePlate.getType() == 5 ? com.belvotro.OptoCharts.R.string.vertical_meridian
                            : com.belvotro.OptoCharts.R.string.horizontal_meridian).toUpperCase();
                    StringBuilder builder;
                    Object[] args;
                    // A ratio above 100 reports the right eye as 100 - 10000/ratio, so 125 gives
                    // 20. A ratio below 100 reports the left eye as 100 - ratio, so 80 gives 20.
                    if (ratio > 100.0F) {
                        builder = new StringBuilder();
                        builder.append(getString(com.belvotro.OptoCharts.R.string.right_eye));
                        builder.append(" ");
                        args = new Object[]{String.valueOf(Math.round(100.0F - 10000.0F / ratio))};
                        secondText = builder.append(getString(com.belvotro.OptoCharts.R.string.result_aneisokonia, args))
                                .toString();
                    } else if (!(ratio < 100.0F)) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.normal);
                    } else {
                        builder = new StringBuilder();
                        builder.append(getString(com.belvotro.OptoCharts.R.string.left_eye));
                        builder.append(" ");
                        args = new Object[]{String.valueOf(Math.round(100.0F - ratio))};
                        secondText = builder.append(getString(com.belvotro.OptoCharts.R.string.result_aneisokonia, args))
                                .toString();
                    }
                    thirdText = null;
                }
            } else {
                float[] angles = activePlate.getAngles();
                float horizontal = angles[0];
                float vertical = angles[1];
                if (activePlate.getType() == 4) {
                    secondText = getString(com.belvotro.OptoCharts.R.string.vertical_alignment).toUpperCase().replace(" ", "\n");
                    StringBuilder builder = new StringBuilder()
                            .append(getString(com.belvotro.OptoCharts.R.string.if_left)).append("\n")
                            .append(String.valueOf(Math.round(Math.abs(vertical))));
                    StringBuilder builder1;
                    String direction;
                    String leftSuffix;
                    // Type 4 reads a negative vertical angle as up for the left eye, the opposite
                    // sign of types 1 and 2.
                    if (vertical < 0.0F) {
                        builder1 = new StringBuilder();
                        builder1.append("\u00b0 ");
                        direction = getString(com.belvotro.OptoCharts.R.string.up);
                        leftSuffix = builder1.append(direction).append(" ").toString();
                    } else if (!(vertical > 0.0F)) {
                        leftSuffix = "\u00b0";
                    } else {
                        builder1 = new StringBuilder();
                        builder1.append("\u00b0 ");
                        direction = getString(com.belvotro.OptoCharts.R.string.down);
                        leftSuffix = builder1.append(direction).append(" ").toString();
                    }
                    firstText = builder.append(leftSuffix).toString();
                    StringBuilder builder2 = new StringBuilder()
                            .append(getString(com.belvotro.OptoCharts.R.string.if_right)).append("\n")
                            .append(String.valueOf(Math.round(Math.abs(vertical))));
                    StringBuilder builder3;
                    String direction1;
                    String rightSuffix;
                    if (vertical > 0.0F) {
                        builder3 = new StringBuilder();
                        builder3.append("\u00b0 ");
                        direction1 = getString(com.belvotro.OptoCharts.R.string.up);
                        rightSuffix = builder3.append(direction1).append(" ").toString();
                    } else if (!(vertical < 0.0F)) {
                        rightSuffix = "\u00b0";
                    } else {
                        builder3 = new StringBuilder();
                        builder3.append("\u00b0 ");
                        direction1 = getString(com.belvotro.OptoCharts.R.string.down);
                        rightSuffix = builder3.append(direction1).append(" ").toString();
                    }
                    thirdText = builder2.append(rightSuffix).toString();
                } else {
                    firstText = getString(com.belvotro.OptoCharts.R.string.horizontal_alignment).toUpperCase()
                            .replace(" ", "\n");
                    // Type 3 reads a negative horizontal angle as temporal, whereas types 1 and 2
                    // read it as nasal.
                    if (horizontal < 0.0F) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.temporal);
                    } else if (horizontal > 0.0F) {
                        secondText = getString(com.belvotro.OptoCharts.R.string.nasal);
                    } else {
                        secondText = "";
                    }
                    // At zero the line stays empty, with no degree value.
                    if (horizontal != 0.0F) {
                        secondText = secondText + " " + String.valueOf(Math.round(Math.abs(horizontal))) + "\u00b0";
                    }
                    thirdText = null;
                }
            }
        } else {
            float[] angles = activePlate.getAngles();
            float horizontal = angles[0];
            float vertical = angles[1];
            StringBuilder builder = new StringBuilder().append(getString(com.belvotro.OptoCharts.R.string.if_left))
                    .append("\n").append(String.valueOf(Math.round(Math.abs(vertical))));
            StringBuilder builder1;
            String direction;
            String leftSuffix;
            if (vertical > 0.0F) {
                builder1 = new StringBuilder();
                builder1.append("\u00b0 ");
                direction = getString(com.belvotro.OptoCharts.R.string.up);
                leftSuffix = builder1.append(direction).append(" ").toString();
            } else if (!(vertical < 0.0F)) {
                leftSuffix = "\u00b0";
            } else {
                builder1 = new StringBuilder();
                builder1.append("\u00b0 ");
                direction = getString(com.belvotro.OptoCharts.R.string.down);
                leftSuffix = builder1.append(direction).append(" ").toString();
            }
            firstText = builder.append(leftSuffix).toString();
            StringBuilder builder2 = new StringBuilder().append(getString(com.belvotro.OptoCharts.R.string.if_right))
                    .append("\n").append(String.valueOf(Math.round(Math.abs(vertical))));
            StringBuilder builder3;
            String direction1;
            String rightSuffix;
            if (vertical < 0.0F) {
                builder3 = new StringBuilder();
                builder3.append("\u00b0 ");
                direction1 = getString(com.belvotro.OptoCharts.R.string.up);
                rightSuffix = builder3.append(direction1).append(" ").toString();
            } else if (!(vertical > 0.0F)) {
                rightSuffix = "\u00b0";
            } else {
                builder3 = new StringBuilder();
                builder3.append("\u00b0 ");
                direction1 = getString(com.belvotro.OptoCharts.R.string.down);
                rightSuffix = builder3.append(direction1).append(" ").toString();
            }
            thirdText = builder2.append(rightSuffix).toString();
            String side;
            if (horizontal < 0.0F) {
                side = getString(com.belvotro.OptoCharts.R.string.nasal);
            } else if (horizontal > 0.0F) {
                side = getString(com.belvotro.OptoCharts.R.string.temporal);
            } else {
                side = "";
            }
            secondText = horizontal != 0.0F ? side + "\n" + String.valueOf(Math.round(Math.abs(horizontal))) + "\u00b0" : side;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getDialogContext());
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        if (inflater != null) {
            // Types 1, 2 and 4 use the horizontal layout; the others use the standard one.
            view = inflater.inflate(activePlate.getType() != 1 && activePlate.getType() != 2 && activePlate.getType() != 4
                    ? com.belvotro.OptoCharts.R.layout.dialog_test_result
                    : com.belvotro.OptoCharts.R.layout.dialog_test_result_hor, null);
        }
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        // Each line is shown only when its text exists and the layout has the matching view.
        if (firstText != null && view != null) {
            TextView textView = view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text1);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(firstText);
            }
        }
        if (secondText != null && view != null) {
            TextView textView = view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text2);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(secondText);
            }
        }
        if (thirdText != null && view != null) {
            TextView textView = view.findViewById(com.belvotro.OptoCharts.R.id.dialoge_text3);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(thirdText);
            }
        }
        dialogBuilder.show();
    }

    private Context getDialogContext() {
        return this;
    }

    /**
     * Only charts 11..20 cycle modes, so chart 10 does not, unlike in nextViewMode.
     */
    private void nextChartMode() {
        if (chartType > 10 && chartType <= 20) {
            int index = -1;
            // A defaultViewMode missing from chartIdsGroupM leaves index at -1, so the increment picks the
            // first mode.
            for (int i = 0; i < ChartData.chartIdsGroupM.length; i++) {
                if (ChartData.chartIdsGroupM[i] == defaultViewMode) {
                    index = i;
                    break;
                }
            }
            int nextMode;
            if (index == ChartData.chartIdsGroupM.length - 1) {
                nextMode = ChartData.chartIdsGroupM[0];
            } else {
                int[] order = ChartData.chartIdsGroupM;
                index++;
                nextMode = order[index];
            }
            applyOrder(nextMode, false);
            return;
        }
    }

    private void nextChart() {
        int nextChart;
        // Charts outside 11..20 always go to chart 11.
        if (chartType > 10 && chartType <= 20) {
            int index = -1;
            for (int i = 0; i < ChartData.chartIdsGroupK.length; i++) {
                if (ChartData.chartIdsGroupK[i] == chartType) {
                    index = i;
                    break;
                }
            }
            // A chart missing from chartIdsGroupK, or the last entry, wraps to the first entry. When
            // chart 18 is skipped, the cycle also restarts at the first entry rather than moving
            // past 18.
            if (index >= 0 && index != ChartData.chartIdsGroupK.length - 1) {
                int[] order = ChartData.chartIdsGroupK;
                index++;
                // chart 18 is skipped while no base setting is stored
                nextChart = order[index] == 18 && defaultRegional == 0 ? ChartData.chartIdsGroupK[0]
                        : ChartData.chartIdsGroupK[index];
            } else {
                nextChart = ChartData.chartIdsGroupK[0];
            }
        } else {
            nextChart = 11;
        }
        applyOrder(nextChart, false);
    }
    private void showNextChart(){
        // Charts outside the 21–29 range and 90 always move to chart 21.
        int nextChart = 21;
        if((chartType > 20 && chartType < 30) || chartType == 90){
            int pos = -1;
            for(int i = 0; i < ChartData.chartIdsGroupL.length; i++){
                if(ChartData.chartIdsGroupL[i] == chartType) {
                    pos = i;
                    break;
                }
            }
            // An unknown chart or the last one wraps to the first entry, e.g. with three ids the
            // last is followed by index 0.
            if(pos < 0 || pos == ChartData.chartIdsGroupL.length - 1)
                nextChart = ChartData.chartIdsGroupL[0];
            else
                nextChart = ChartData.chartIdsGroupL[pos + 1];
        }
        handleKey(nextChart, false);
    }

    private void loadRemoteButtons() {
        keyMappings = new ArrayList<>();
        String keyMapString = prefs.getString("remotebuttons",null);
        // A null list means no stored mapping, so callers must handle keyMappings being null.
        if(keyMapString == null) {
            keyMappings = null;
        } else {
            String[] values = keyMapString.split(",");
            // A stored list of the wrong length is replaced by the keyCodeMapOne defaults.
            if (values.length != ChartData.keyCodeMapOne.length) {
                for(int key : ChartData.keyCodeMapOne)
                    keyMappings.add(key);
            } else {
                for(String value : values) {
                    // A non-numeric entry throws NumberFormatException here, which is not caught.
                    keyMappings.add(Integer.valueOf(value));
                }
            }
        }
    }
    private void startTutorial(){
        // The tutorial never starts in the compact layout.
        if (compactLayout) return;
        // Starts at step 0; showTutorialStep shows the current step and then advances
        // activePointer.
        activePointer = 0;
        findViewById(R.id.overlayTut).setVisibility(View.VISIBLE);
        findViewById(R.id.overlayTut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialStep();
            }
        });
        findViewById(R.id.tut_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialStep();
            }
        });
        findViewById(R.id.tut_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.overlayTut).setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                // A checked box stores false, so the tutorial is not shown again.
                editor.putBoolean("tutorial", !((CheckBox) findViewById(R.id.tut_check)).isChecked());
                editor.apply();
                setChartVisible(!compactLayout);
                if(!compactLayout)
                    populateMenu(1);
                // -1 marks that no tutorial is running.
                activePointer = -1;
            }
        });
        showTutorialStep();
    }
    /**
     * Each call shows the step held in activePointer and then increments it; steps past 16 close
     * the tutorial.
     */
    private void showTutorialStep(){
        TextView tv = findViewById(R.id.tut_text);
        TutorialView tut = findViewById(R.id.overlayTut);
        ArrayList<TutorialView.Highlight> highlights = new ArrayList<>();
        View view;
        int[] pos = new int[2];
        final LinearLayout sliderBack = findViewById(R.id.slider_back);

        switch (activePointer){
            case 0:
                setChartVisible(false);
                tut.disableHighlights();
                tv.setText(getString(R.string.welcome_to_optocharts) + ". " + getString(R.string.tap_for_menu));
                break;
            case 1:
                setChartVisible(true);
                view = findViewById(R.id.linearlayout);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1],view.getWidth(), view.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_menu);
                break;
            case 2:
                view = findViewById(R.id.btn_charts);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_hidemenu);
                break;
            case 3:
                // The menu is opened before measuring so the highlights use the positions of the
                // shown menu.
                populateMenu(1);
                view = findViewById(R.id.btn_charts);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                // pos is reused: the button position has already been passed on before it is
                // overwritten here.
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_sidemenu);
                break;
            case 4:
                hideSubMenu();
                tv.setText(R.string.tutorial_slider);
                break;
            case 5:
                tv.setText(R.string.tutorial_unitslider);
                break;
            case 6:
                tut.clearHighlights();
                tv.setText(R.string.tutorial_touchgestures);
                break;
            case 7:
                setChartVisible(false);
                tv.setText(R.string.tutorial_volumebtns);
                break;
            case 8:
                setChartVisible(true);
                view = findViewById(R.id.btn_extra);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_extramenu);
                break;
            case 9:
                populateMenu(2);
                view = findViewById(R.id.btn_extra);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_sidemenu_info);
                break;
            case 10:
                view = findViewById(R.id.submenubtninfo);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_infobtn);
                break;
            case 11:
                tut.clearHighlights();
                showGestureInfo(true);
                break;
            case 12:
                showGestureInfo(false);
                populateMenu(6);
                view = findViewById(R.id.btn_view);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_view);
                break;
            case 13:
                populateMenu(4);
                view = findViewById(R.id.btn_set);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_options);
                break;
            case 14:
                view = findViewById(R.id.submenuremote);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_connection);
                break;
            case 15:
                populateMenu(5);
                view = findViewById(R.id.btn_gallery);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_media);
                break;
            case 16:
                tut.disableHighlights();
                tv.setText(R.string.tutorial_end);
                break;
            default:
                findViewById(R.id.overlayTut).setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("tutorial", !((CheckBox) findViewById(R.id.tut_check)).isChecked());
                editor.apply();
                setChartVisible(!compactLayout);
                if(!compactLayout)
                    populateMenu(1);
                // Set to -2 so the increment below leaves -1, the same state as skipping.
                activePointer = -2;
        }
        activePointer++;
    }

    /**
     * Signature check against the known signing certificates.
     * An unknown signature ends in a deliberate crash.
     */
    @SuppressWarnings({"NumericOverflow", "PointlessArithmeticExpression"})
    public static int checkSignature(Context mContext){
        StringBuilder sb = new StringBuilder();
        PackageInfo packageInformation;
        SharedPreferences prefs = mContext.getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            packageInformation = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInformation.signatures;
            for (Signature signature : signatures) {
                signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoding with a newline, so newName carries a trailing
                // line break; the newName.contains(...) clauses below still match a known digest.
                String newName = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                // Every call appends each seen digest to the "codes" preference, so the stored
                // list grows by one line per signature per call.
                editor.putString("codes", prefs.getString("codes","") + newName + "\n");
                editor.apply();

                sb.append(newName).append(", ");
                // One matching signature is enough to return 0; the remaining signatures are not
                // examined.
                if("j94xc2TUWNmAimBJifCBPlo/Qw8=".equals(newName) || newName.contains("j94xc2TUWNmAimBJifCBPlo/Qw8=") || "j94xc2TUWNmAimBJifCBPlo/Qw8=".contains(newName) || "ViLOyVSqePFHfqvpLXMO4/TPEnU=".equals(newName) || newName.contains("ViLOyVSqePFHfqvpLXMO4/TPEnU=") || "ViLOyVSqePFHfqvpLXMO4/TPEnU=".contains(newName) || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".equals(newName) || newName.contains("vI4mBa8Cm1HrHwhyPSjeMRd8wtY=") || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".contains(newName)){
                    FirebaseCrashlytics.getInstance().log("Chart: VALID");
                    return 0;
                }
            }
        }catch(Exception e){
            // Any failure, such as a missing package or digest algorithm, is only logged and falls
            // through to the crash path below.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        FirebaseCrashlytics.getInstance().log("Chart: INVALID: " + sb.toString());
        // Integer division by zero throws ArithmeticException here, so any signature that matches
        // none of the accepted digests ends the process, and the return below is never reached.
        int crash = 1920/0;
        return 1;
    }
    private void startOknDrum(int size, float speed){
        // Nonzero sizes below half of lastX return at once, leaving size, speed and preferences
        // unchanged. Size 0 takes the distance-based default below.
        if(size != 0 && size < (0.5 * lastX)) return;
        RecyclerView oknDrum = findViewById(R.id.okndrum);
        oknSize = size;
        oknSpeed = speed;

        if (oknSize == 0) {
            // distanceFeet / 3.28 converts feet to metres. Example: lastX 10, 20 ft ≈ 6.10 m gives
            // size ≈ 1220.
            oknSize = Math.round(lastX * 20 * ((float) distanceFeet/3.28f));
        }
        if (oknSpeed == 0) {
            // Same conversion: lastX 10 at 20 ft gives speed ≈ 0.15 * 10 * 6.10 ≈ 9.15.
            oknSpeed = (0.15f * lastX) * ((float) distanceFeet/3.28f);
        }

        // The resolved values, including the defaults, are persisted so later runs start with
        // them.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("oknspeed", oknSpeed);
        editor.putInt("oknsize", oknSize);
        editor.apply();
        LinearLayoutManager llm = new LinearLayoutManager(ChartActivity.this){
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(ChartActivity.this) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // A zero speed would make 1/oknSpeed infinite; 50 ms per pixel is used
                        // instead. Otherwise a larger oknSpeed scrolls faster, e.g. 10 gives 0.1
                        // ms per pixel.
                        if(oknSpeed == 0) return 50;
                        return 1/oknSpeed;
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        };

        if(horizontal){
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        } else{
            llm.setOrientation(LinearLayoutManager.VERTICAL);
        }
        oknDrum.setLayoutManager(llm);
        oknDrum.setClickable(false);

        StripAdapter adapter = new StripAdapter(ChartActivity.this, oknSize, horizontal);
        oknDrum.setVisibility(View.VISIBLE);
        FrameLayout oknCover = findViewById(R.id.okndrumcover);
        oknCover.setVisibility(View.VISIBLE);
        // The cover swallows every touch and forwards it to the activity's own gesture handling,
        // so the drum cannot be dragged by hand while gestures keep working.
        oknCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChartActivity.this.onTouchEvent(event);
                return true;
            }
        });

        oknDrum.setAdapter(adapter);
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    if(autoScroll){
                        int targetPos = 0;
                        // Bounce between both ends of the strip to keep the drum moving
                        if(((StripAdapter) recyclerView.getAdapter()).getProgress() > 75) {
                            targetPos = 0;
                        }else{
                            targetPos = 149;
                        }
                        recyclerView.smoothScrollToPosition(targetPos);
                    }
                }
            }
        };
        oknDrum.addOnScrollListener(scrollListener);
        // Set before the first scroll so the first idle state already triggers a bounce.
        autoScroll = true;

        oknDrum.smoothScrollToPosition(149);
    }

    private void moveCursor(final int id, int leftMax, int rightMax){
        // An out-of-range id, disabled cursors or a finished test hide the cursor instead of
        // moving it.
        if(id >= imageViews.size() || !cursorsEnabled || isFinished) {
            chartImage.setVisibility(View.GONE);
            return;
        }
        final ImageView imageSet = imageViews.get(id);

        if(imageSet.getVisibility() != View.VISIBLE) return;

        // The cursor is twice the image size and shifted back by a quarter of that, which centres
        // it on a square image: 40 px becomes an 80 px box moved 20 px up and left.
        int newSize = (int) (imageSet.getWidth() * 2);
        int newHeight = (int) (imageSet.getHeight() * 2);

        int topOffSet = Math.round(newSize/4f);

        int topMargin = imageSet.getTop() - topOffSet;
        int leftMargin = imageSet.getLeft() - Math.round(newHeight/4f);

        android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newSize, newHeight);
        lp.setMargins(leftMargin, topMargin, 0, 0);
        chartImage.setLayoutParams(lp);
        chartImage.requestLayout();
        chartImage.setVisibility(View.VISIBLE);

        currentChartIndex = id;
        colIndex2 = 0;
        // chartOrder is read as ascending starting indices per row, ending at the first zero;
        // colIndex2 becomes the row holding id. Example: {0,3,6,9,0,...} with id 7 gives 2.
        for(int i = 1; i < chartOrder.length - 2; i++){
            if(id >= chartOrder[i]){
                if(chartOrder[i] == 0) break;
                if(id == 0) break;
                colIndex2++;
            }else
                break;
        }
    }

    private void addCrowdingLimit(int chartId, int rightMax, int measurementId, int verticalOffset, int width, int height){
        lastIndex++;
        // Resetting to 0 makes the pool reuse start from the first image; without a reset the
        // first call lands on index 1.
        if(rightMax <= 1 && chartId <= 0) lastIndex = 0;
        ImageView img;
        // Images are pooled: a new one is created only when the index passes the pool size, and
        // the pool never shrinks.
        if(lastIndex >= extraImages.size()) {
            img = new ImageView(this);
            img.setImageResource(R.drawable.crowding_limits);
            chartContainer.addView(img);
            extraImages.add(img);
        }else{
            img = extraImages.get(lastIndex);
            img.setVisibility(View.VISIBLE);
        }

        int newSize = width * 2;
        int newHeight = height * 2;

        int topOffSet;
        float leftOffSet;
        FrameLayout.LayoutParams lp;
        // A quarter-turned image swaps width and height in its layout. Example: 30x20 unrotated
        // gives a 60x40 box placed 10 px above measurementId and 15 px left of verticalOffset.
        if(img.getRotation() == 90 || img.getRotation() == 270){
            lp = new FrameLayout.LayoutParams(newHeight, newSize);
            topOffSet = measurementId - Math.round(newSize/4f);
            leftOffSet = newHeight;
        }else {
            lp = new FrameLayout.LayoutParams(newSize, newHeight);
            topOffSet = measurementId - Math.round(newHeight/4f);
            leftOffSet = newSize;
        }

        int topMargin =  topOffSet;
        int leftMargin = verticalOffset - Math.round(leftOffSet/4f);

        lp.setMargins(leftMargin, topMargin, 0, 0);
        img.setLayoutParams(lp);

        img.requestLayout();
    }

    /**
     * Shows the custom-font optotype at position index. Views are reused by index, and new ones
     * are appended to both the container and optotypeViews so the two stay in step.
     */
    private void placeCustomOptotype(int side, int cx, int index, int h1, int h2, int mul1, int mul2) {
            AppCompatTextView tv;

            if (optotypeViews.size() > index) {
                tv = optotypeViews.get(index);
                tv.setVisibility(View.VISIBLE);
                String tag = "customfont_" + customChartIndex;
                // The tag holds the font the view was last set up with. A reused view with a
                // different tag has the current font loaded again.
                if (!tag.equals(tv.getTag())) {
                    boolean isBold = prefs.getBoolean("customo_isbold", false);
                    // A .ttf file is preferred, then .otf, and without either the default typeface
                    // is used.
                    File file = new File(getFilesDir(), "customfont_" + customChartIndex + ".ttf");
                    if (!file.exists()) file = new File(getFilesDir(), "customfont_" + customChartIndex + ".otf");
                    Typeface customTypeface = file.exists() ? Typeface.createFromFile(file) : Typeface.DEFAULT;
                    tv.setTypeface(customTypeface, isBold ? Typeface.BOLD : Typeface.NORMAL);
                    tv.setTag(tag);
                }
            } else {
                tv = (AppCompatTextView) View.inflate(this, R.layout.custom_optotype_textview,
                        null);
                tv.setTextColor(getResources().getColor(android.R.color.black));
                boolean isBold = prefs.getBoolean("customo_isbold", false);

                File file = new File(getFilesDir(), "customfont_" + customChartIndex + ".ttf");
                if (!file.exists()) file = new File(getFilesDir(), "customfont_" + customChartIndex + ".otf");
                Typeface customTypeface = file.exists() ? Typeface.createFromFile(file) : Typeface.DEFAULT;
                tv.setTypeface(customTypeface, isBold ? Typeface.BOLD : Typeface.NORMAL);
                tv.setTag("customfont_" + customChartIndex);
                chartContainer.addView(tv);
                optotypeViews.add(tv);

            }

        if (tv != null) {
            // Picks one random character from letterSet, or "A" when the set is empty.
            tv.setText(!letterSet.isEmpty() ? String.valueOf(letterSet.charAt(new Random().nextInt(letterSet.length()))) : "A");
            // The view is square, with both sides taken from baseSizeX.
            int w1 = Math.round(baseSizeX * mul1);
            int h1Scaled = Math.round(baseSizeX * mul1);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w1, h1Scaled);

            // Margins scale with the view size. For example, baseSizeX 10 and mul1 3 give a 30 px
            // view, and baseSizeY 2 then adds 60 to h2 for the left margin.
            int postH1 = h2 + (Math.round(baseSizeY * w1));
            int postH2 = h1 + (Math.round(customEndSize * h1Scaled));

            lp.setMargins(postH1, postH2, 0, 0);
            tv.setLayoutParams(lp);
            tv.requestLayout();
        }
    }

    /**
     * Runs one numbered order. Crash keys record the state before and after, and shared teardown
     * runs only when the method is not left early.
     */
    private void applyOrder(int order, boolean fromButton) {
        FirebaseCrashlytics.getInstance().setCustomKey("lastorder", order);
        FirebaseCrashlytics.getInstance().setCustomKey("inOrder", true);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderChart", chartType);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderVAIndex", defaultRow);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderCSIndex", colIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderExtraChartIndex", bitmapIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderUnit", defaultUnit);
        FirebaseCrashlytics.getInstance().setCustomKey("preOrderIsContrast", contrastEnabled);
        // The current keys stay at -2 and inOrder stays true until the end of this method, so any
        // early return leaves them that way.
        FirebaseCrashlytics.getInstance().setCustomKey("currentChart", -2);
        FirebaseCrashlytics.getInstance().setCustomKey("currentVAIndex", -2);
        FirebaseCrashlytics.getInstance().setCustomKey("currentCSIndex", -2);
        FirebaseCrashlytics.getInstance().setCustomKey("currentExtraChartIndex", -2);
        FirebaseCrashlytics.getInstance().setCustomKey("currentUnit", -2);
        FirebaseCrashlytics.getInstance().setCustomKey("isContrast", false);
        // orders from 100 on select an acuity row of the current chart
        if (order >= 100) {
            if (contrastEnabled) return;
            int newIndex = order - 100;
            newIndex = Math.max(newIndex, 0);
            newIndex = Math.min(newIndex, contrastLevels.length - 1);
            if (chartType <= 10 || chartType > 20) return;

            if (defaultRow < newIndex) {
                // Moving to a higher row does no scan. The exact row must have non-zero ajCycle
                // and counts, or nothing changes.
                if (ajCycle[newIndex] == 0 || counts[newIndex] == 0) {
                    Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    return;
                }
                defaultRow = newIndex;
                contrastValue = contrastLevels[defaultRow];
            } else if (defaultRow > newIndex) {
                // Moving to a lower row scans upward from the requested row to the first row where
                // both ajCycle and counts are non-zero. The scan stops at the last row, and if
                // that row is also empty the current row is kept and a toast is shown.
                int tempIndex = newIndex;
                while (tempIndex < contrastLevels.length - 1 && tempIndex >= 0 && (ajCycle[tempIndex] == 0 || counts[tempIndex] == 0))
                    tempIndex = tempIndex + 1;
                if (tempIndex == contrastLevels.length - 1 && (ajCycle[tempIndex] == 0 || counts[tempIndex] == 0)) {
                    Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    defaultRow = tempIndex;
                    contrastValue = contrastLevels[defaultRow];
                }
            } else {
                // Asking for the row already shown does nothing, not even a refresh.
                return;
            }

            applyChartConfig();

            return;
        }

        // Without bluetoothReady or controlsEnabled these orders open the pro dialog instead. Each
        // listed case has a map entry, so get never returns null here.
        if (!bluetoothReady && !controlsEnabled) {
            switch (order) {
                case 11:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 24:
                case 25:
                case 90:
                    SparseArray<String> map = new SparseArray<String>();
                    map.append(14, getString(R.string.chart_a));
                    map.append(18, getString(R.string.regional));
                    map.append(11, getString(R.string.chart_e));
                    map.append(17, getString(R.string.chart_illiterate_long));
                    map.append(15, getString(R.string.chart_n));
                    map.append(16, getString(R.string.chart_peds));
                    map.append(90, getString(R.string.contrast_test));
                    map.append(24, getString(R.string.binocular_tests));
                    map.append(25, getString(R.string.amsler_grid));
                    map.append(26, getString(R.string.color_vision_test));
                    map.append(19, getString(R.string.chart_custom));
                    showProDialog(map.get(order).toString());
                    return;
            }
        } else if (controlsEnabled) {
            switch (order) {
                case 14:
                case 21:
                case 34:
                case 61:
                case 79:
                    return;
            }
            switch (order) {
                case 16:
                case 17:
                case 18:
                case 19:
                case 24:
                case 25:
                case 28:
                case 29:
                case 30:
                case 42:
                case 43:
                case 44:
                    return;
            }
        }
        // Choosing a chart type from 11 to 20 always leaves contrast mode and clears the blank and
        // finished flags.
        if (order > 10 && order <= 20) {
            contrastEnabled = false;
            blankMode = false;
            isFinished = false;
            if (defaultUnit == 55 || defaultUnit == 56)
                setLabelSet(lastMenu);
        } else if (contrastEnabled) {
            // In contrast mode, orders 21 to 30 and 96 to 99 also leave it.
            if (order > 20 && order <= 30 || order > 95 && order <= 99) {
                if (order != 90)
                    contrastEnabled = false;
            }
        }
        // Captured before the switch, because case 26 replaces it with 12.
        previousChart = chartType;
        // Order 75 only opens the video player and leaves the chart state alone.
        if (order != 75) {
            // cleared by the orders that do not rebuild the chart
            boolean refreshChart = true;
            switch (order) {
                case 11:
                    chartType = 11;
                    activeChartSet = ChartData.eChartImages;
                    break;
                case 12:
                    chartType = 12;
                    activeChartSet = ChartData.landoltChartImages;
                    break;
                case 13:
                    chartType = 13;
                    activeChartSet = ChartData.landoltChartImages;
                    break;
                case 14:
                    chartType = 14;
                    activeChartSet = ChartData.alphabetChartImages;
                    break;
                case 15:
                    chartType = 15;
                    activeChartSet = ChartData.numeralChartImages;
                    break;
                case 16:
                    chartType = 16;
                    activeChartSet = ChartData.pediatricChartImages;
                    break;
                case 17:
                    chartType = 17;
                    activeChartSet = ChartData.illiterateChartImages;
                    break;
                case 18:
                    chartType = 18;
                    if (defaultRegional == 1) {
                        activeChartSet = ChartData.arabicChartImages;
                    } else if (defaultRegional == 2) {
                        activeChartSet = ChartData.hindiChartImages;
                    } else {
                        activeChartSet = ChartData.landoltChartImages;
                    }
                    break;
                case 19:
                    chartType = 19;
                    blankMode = true;
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 29:
                case 30:
                case 96:
                case 97:
                case 98:
                    chartType = order;
                    break;
                case 26:
                    chartType = order;
                    previousChart = 12;
                    alertHelper = null;
                    break;
                case 27:
                    chartType = 27;
                    // Applies the config itself and skips both the shared refresh and the submenu
                    // hiding.
                    applyChartConfig();
                    fromButton = false;
                    refreshChart = false;
                    break;
                case 28:
                    // A non-negative testVariant sets the direction, where 0 means horizontal.
                    // Otherwise repeating 28 on the OKN chart only flips the direction and toggles
                    // it in place, without a rebuild.
                    if (testVariant >= 0) {
                        horizontal = testVariant == 0;
                    } else if (chartType == 28) {
                        horizontal = !horizontal;
                        toggleOkn(true);
                        refreshChart = false;
                        break;
                    }
                    chartType = order;
                    break;
                case 31:
                    defaultViewMode = 31;
                    visibleCount = -1;
                    // The chart is restored from lastChartOutsideContrast only outside contrast
                    // mode. Orders 31 and 33 also reset visibleCount to -1.
                    if (!contrastEnabled) {
                        chartType = lastChartOutsideContrast;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    break;
                case 32:
                    defaultViewMode = 32;
                    if (!contrastEnabled) {
                        chartType = lastChartOutsideContrast;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    break;
                case 33:
                    defaultViewMode = 33;
                    if (!contrastEnabled) {
                        chartType = lastChartOutsideContrast;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    visibleCount = -1;
                    break;
                case 34:
                    defaultViewMode = 34;
                    if (!contrastEnabled) {
                        chartType = lastChartOutsideContrast;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    break;
                case 41:
                case 42:
                case 43:
                case 44:
                    defaultFillMode = order;
                    break;
                case 61:
                    // Outside letter charts or in contrast mode, this goes to view mode 31 and
                    // switches the filter on. It returns through handleKey and skips the tail of
                    // this method.
                    if (chartType <= 10 || chartType > 20 || contrastEnabled) {
                        handleKey(31, fromButton);
                        setRedGreenFilter(true);
                        return;
                    }
                    setRedGreenFilter(!dimmed);
                    // These checks read dimmed after the toggle above. When it holds, view modes
                    // 34 and 33 are sent on as 32 and 31.
                    if (dimmed && defaultViewMode == 34) {
                        handleKey(32, fromButton);
                        return;
                    }
                    if (dimmed && defaultViewMode == 33) {
                        handleKey(31, fromButton);
                        return;
                    }
                    if (remoteConnected && chartState != null) {
                        chartState.setMuted(dimmed);
                        attachState(chartState);
                    }
                    fromButton = false;
                    refreshChart = false;
                    break;
                case 62:
                    if (chartType == 23 || chartType == 22 || chartType == 96
                            || chartType == 29 || chartType == 21) {
                        setInvertedColors(!gridEnabled);
                        if (remoteConnected && chartState != null) {
                            chartState.setLooping(gridEnabled);
                            attachState(chartState);
                        }
                    }
                    refreshChart = false;
                    break;
                case 63:
                    break;
                case 64:
                    setChartVisible(!flipped);
                    refreshChart = false;
                    break;
                case 65:
                    showSleeping(!altMenuShown);
                    refreshChart = false;
                    break;
                case 66:
                    showScreensaver(!compact);
                    refreshChart = false;
                    break;
                case 67:
                    setSoundEnabled(!soundEnabled);
                    refreshChart = false;
                    break;
                case 68:
                    navigateUp();
                    refreshChart = false;
                    break;
                case 69:
                    navigateDown();
                    refreshChart = false;
                    break;
                case 90:
                    // A default chart of 10 keeps the chart shown, or brings back the one in
                    // lastChartOutsideContrast when the current type is not 11 to 20. Any other
                    // value becomes the chart type.
                    int i = prefs.getInt("defaultchartcontrast", 14);
                    if (i == 10) {
                        if (chartType > 10 && chartType <= 20) {
                            if (dimmed) {
                                setRedGreenFilter(false);
                            }
                        } else {
                            chartType = lastChartOutsideContrast;
                            if (chartType == 11) {
                                activeChartSet = ChartData.eChartImages;
                            } else if (chartType == 12 || chartType == 13) {
                                activeChartSet = ChartData.landoltChartImages;
                            } else if (chartType == 15) {
                                activeChartSet = ChartData.numeralChartImages;
                            } else if (chartType == 14) {
                                activeChartSet = ChartData.alphabetChartImages;
                            } else if (chartType == 18) {
                                if (defaultRegional == 1) {
                                    activeChartSet = ChartData.arabicChartImages;
                                } else if (defaultRegional == 2) {
                                    activeChartSet = ChartData.hindiChartImages;
                                } else {
                                    activeChartSet = ChartData.landoltChartImages;
                                }
                            } else if (chartType == 16) {
                                activeChartSet = ChartData.pediatricChartImages;
                            } else if (chartType == 17) {
                                activeChartSet = ChartData.illiterateChartImages;
                            }
                        }
                    } else {
                        chartType = i;
                        if (chartType == 11) {
                            activeChartSet = ChartData.eChartImages;
                        } else if (chartType == 12 || chartType == 13) {
                            activeChartSet = ChartData.landoltChartImages;
                        } else if (chartType == 15) {
                            activeChartSet = ChartData.numeralChartImages;
                        } else if (chartType == 14) {
                            activeChartSet = ChartData.alphabetChartImages;
                        } else if (chartType == 18) {
                            if (defaultRegional == 1) {
                                activeChartSet = ChartData.arabicChartImages;
                            } else if (defaultRegional == 2) {
                                activeChartSet = ChartData.hindiChartImages;
                            } else {
                                activeChartSet = ChartData.landoltChartImages;
                            }
                        } else if (chartType == 16) {
                            activeChartSet = ChartData.pediatricChartImages;
                        } else if (chartType == 17) {
                            activeChartSet = ChartData.illiterateChartImages;
                        }
                    }
                    if (contrastMode != 2) {
                        i = prefs.getInt("defaultrowcontrast", 6);
                    } else {
                        i = prefs.getInt("defaultrowcontrasts", 2);
                    }
                    // The stored default row is one-based and 0 means keep the current row, so the
                    // default of 6 gives row index 5. A row at or above the current one is taken
                    // without checking ajCycle or counts, and a row past the table is ignored.
                    if (i != 0) {
                        i = i - 1;
                        if (defaultRow <= i && i < contrastLevels.length) {
                            defaultRow = i;
                            contrastValue = contrastLevels[defaultRow];
                        } else if (defaultRow > i && i < ajCycle.length && i < counts.length) {
                            while (i < contrastLevels.length - 1 && i >= 0 && (ajCycle[i] == 0 || counts[i] == 0))
                                i = i + 1;
                            if (i == contrastLevels.length - 1 && (ajCycle[i] == 0 || counts[i] == 0)) {
                                Toast.makeText(this, R.string.contrast_default_notapplicable, Toast.LENGTH_SHORT).show();
                            } else {
                                defaultRow = i;
                                contrastValue = contrastLevels[defaultRow];
                            }
                        }
                    }
                    // Contrast mode always starts at column 0 with label set 55.
                    colIndex = 0;
                    contrastEnabled = true;
                    setLabelSet(55);
                    break;
                case 93:
                    showScreensaverBitmap(true);
                    refreshChart = false;
                    break;
                default:
                    refreshChart = false;
                    break;
            }
            if (refreshChart) {
                applyChartConfig();
            }
        } else {
            startActivity(new Intent(ChartActivity.this, VideoPlayerActivity.class));
        }
        // The submenu closes after button orders, and after any order while it is open in the
        // compact layout.
        if (fromButton || (subMenuOpen && compactLayout)) {
            hideSubMenu();
        }
        // In the compact layout, every order except 64 hides the menu.
        if ((flipped || subMenuOpen)
                && compactLayout && order != 64) {
            setMenuVisible(false);
        }
        if (compactLayout && isCalibrated) {
            emptyHook();
        }
        restartIdleTimer();
        updateTrialTime();
        FirebaseCrashlytics.getInstance().log("Order SUCCESS");
        FirebaseCrashlytics.getInstance().setCustomKey("inOrder", false);
        FirebaseCrashlytics.getInstance().setCustomKey("currentChart", chartType);
        FirebaseCrashlytics.getInstance().setCustomKey("currentVAIndex", defaultRow);
        FirebaseCrashlytics.getInstance().setCustomKey("currentCSIndex", colIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("currentExtraChartIndex", bitmapIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("currentUnit", defaultUnit);
        FirebaseCrashlytics.getInstance().setCustomKey("isContrast", contrastEnabled);
    }

    /**
     * Loads a chart image into iv in the way imageLoadMode selects.
     */
    private void loadChartImage(final ImageView iv, final int resId) {
        int effectiveResId = resId;
        int effectiveMode = imageLoadMode;

        // Modes 1 to 3 swap only these three drawables for raw resources. Any other drawable falls
        // back to mode 0.
        if (imageLoadMode > 0 && imageLoadMode < 4) {
            if (resId == R.drawable.chart_landlotc) {
                effectiveResId = R.raw.landlotc;
            } else if (resId == R.drawable.chart_landlotc_o) {
                effectiveResId = R.raw.landlotco;
            } else if (resId == R.drawable.chart_e) {
                effectiveResId = R.raw.charte;
            } else {
                effectiveMode = 0;
            }
        } else if (imageLoadMode == 4 && chartType == 18) {
            effectiveMode = 0;
        }

        switch (effectiveMode) {
            case 2:
                Glide.with(this)
                        .load(Integer.valueOf(effectiveResId))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(iv);
                break;
            case 3:
                Glide.with(this)
                        .load(Integer.valueOf(effectiveResId))
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(iv);
                break;
            case 1:
            case 0:
                iv.setImageResource(effectiveResId);
                break;
            default:
                break;
        }
    }


    private void drawOptotype(ImageView imageTemplate, int testBlock, int chartRow, int objectIndex, int topOffset, int leftOffset,
                              int realSize, int blockOffset, int imageIndex) {
        if (imageTemplate != null) {
            imageTemplate.setImageResource(android.R.color.transparent);
            imageTemplate.setRotation(0);
        }

        AppCompatTextView textView;
        // Optotype views are pooled by objectIndex and added to chartContainer only once. The
        // "font" tag records that the custom typeface is already applied.
        if (optotypeViews.size() <= objectIndex) {
            //Создание текстовых вью
            textView = (AppCompatTextView) View.inflate(this, R.layout.custom_optotype_textview, null);
            textView.setTextColor(getResources().getColor(android.R.color.black));
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.font));
            textView.setTag("font");
            chartContainer.addView(textView);
            optotypeViews.add(textView);
        } else {
            textView = optotypeViews.get(objectIndex);
            textView.setVisibility(View.VISIBLE);
            if(!"font".equals(textView.getTag())) {
                textView.setTypeface(ResourcesCompat.getFont(this, R.font.font));
                textView.setTag("font");
            }
        }
        // An imageIndex beyond letterSet picks a random letter from the set instead.
        if (!letterSet.isEmpty() && imageIndex < letterSet.length()) {
            String letter = String.valueOf(letterSet.charAt(imageIndex));
            textView.setText(letter);
        } else {
            int randomIndex = new Random().nextInt(letterSet.length());
            textView.setText(String.valueOf(letterSet.charAt(randomIndex)));
        }
            // Box side is realSize scaled by baseSizeX. For example, realSize 10 and baseSizeX 2.5
            // give a 25 px square.
            int width = Math.round(realSize * (baseSizeX));
            int height = Math.round(realSize * (baseSizeX));

            FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(width, height);
            int marginSide, marginTop;
            marginTop = topOffset + Math.round(customEndSize * height);
            marginSide = leftOffset + Math.round(baseSizeY * width);

            cParams.setMargins(marginSide, marginTop, 0, 0);
            textView.setLayoutParams(cParams);
            textView.requestLayout();

        }

        private void loadBitmap(ImageView imageTemplate, Bitmap bmp)
        {
            Glide.with(this).load(bmp).into(imageTemplate);
        }

        private void toggleOkn(boolean isOn) {
            setInvertedColors(isOn);
            RecyclerView oknView=findViewById(R.id.okndrum);
            autoScroll=isOn;
            // OKN mode inverts colours. Turning it off also detaches the adapter and hides the
            // drum cover.
            if(isOn) {
                AppUtils.showToast(this, getString(compactLayout ? R.string.okn_info_box: R.string.okn_info_touch));
                startOknDrum(oknSize,oknSpeed);
            } else {
                oknView.setAdapter(null);
                oknView.setVisibility(View.GONE);
                oknView.clearOnScrollListeners();
                findViewById(R.id.okndrumcover).setVisibility(View.GONE);
            }
        }

    /**
     * txCol holds width, height, left margin, top margin and rotation. If it is longer than 5, it
     * must also hold image resources at 5 and 6.
     */
    private void applyExtraChart(int [] txCol) {
        ImageView extrachart= findViewById(R.id.extrachart);
        ImageView extrachart_dynamic= findViewById(R.id.extrachart_dynamic);

        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(txCol[0], txCol[1]);

        cParams.setMargins(txCol[2],txCol[3],0,0);
        // The static image is only positioned before the chart is loaded. The dynamic one is
        // repositioned and rotated on every call.
        if(!chartLoaded) {
            extrachart.setLayoutParams(cParams);
            extrachart.setVisibility(View.VISIBLE);
            extrachart.requestLayout();
        }

        extrachart_dynamic.setLayoutParams(cParams);
        extrachart_dynamic.setRotation(txCol[4]);
        extrachart_dynamic.setVisibility(View.VISIBLE);
        extrachart_dynamic.requestLayout();

        if(!chartLoaded && txCol.length>5) {
            loadTinted(extrachart, txCol[5]);
            loadTinted(extrachart_dynamic, txCol[6]);
        }
    }

    /**
     * D-pad keys pass unless a rule below blocks them. Every other key code is always allowed.
     * `action` is the mapped command that handleKey receives.
     */
    private boolean isKeyAllowed(int keyCode, int action) {
        if(!(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                ||keyCode == KeyEvent.KEYCODE_DPAD_UP
                ||keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                ||keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        )) {
            return true;
        }
        // Chart types 11–20 block command 62. Types 21–30 and 96–99 block 41–44, 70, 73, 74, 79,
        // 80 and 81. All other types allow everything.
        if (chartType > 10 && chartType <= 20) {
            if (action == 62) {
                return false;
            }
        } else if (((chartType > 20 && chartType <= 30) || (chartType > 95 && chartType <= 99))
                && ((action >= 41 && action <= 44) || action == 73 || action == 74 || action == 81
                || action == 80 || action == 70 || action == 79)) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to two fixed package names. Returns null if none of them is installed.
     */
    private Intent getMirrorIntent() {
        String pkg=prefs.getString("shortcut_package","com.apowersoft.mirror");
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage("com.apowersoft.mirror");
        }
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage("com.apowersoft.mirror.tv");
        }
        return intent;
    }

    private TextView obtainTextLine(int j, int topOffset, int textNudge) {
        TextView tView;
        FrameLayout.LayoutParams cParams;
        // Zero means "not measured yet". If the template has not been laid out, its height is
        // still 0, and the lookup is retried on the next call.
        if(sessionStart == 0)
            sessionStart = findViewById(R.id.texttemplate).getHeight();

        if(containerOffset == 0)
            containerOffset = chartContainer.getY() - mainFrame.getY();

        cParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin for text line j. For example, topOffset 100, textNudge 40 and containerOffset
        // 20 give 100 + 20 + 20 = 140.
        if(defaultViewMode==34 || defaultViewMode==32 || textNudge>sessionStart)
            sessionEnd =(int)(topOffset+0.5*textNudge+containerOffset);
        else {
            if(textNudge>sessionStart) {
                float pad = (textNudge - sessionStart) / 2f;
                sessionEnd = Math.round(topOffset+containerOffset+pad);
            } else {
                if(j==0) {
                    sessionEnd = (int) (topOffset + (textNudge / 2f) + containerOffset);
                } else {
                    // Later lines sit at least one template height below the previous line, so
                    // they never overlap.
                    sessionEnd = Math.max(sessionEnd + sessionStart, (int)(topOffset + 0.5 * textNudge - mainFrame.getY()));
                }
            }
        }
        cParams.setMargins(0, sessionEnd, 0, 0);

        // Lines are pooled by index and only created on first use. Reused lines just get new
        // params and are made visible again.
        if(textViews.size()<=j) {
            tView=new TextView(this);
            if(compactLayout) tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            tView.setGravity(Gravity.CENTER);
            tView.setBackgroundColor(getResources().getColor(android.R.color.white));
            tView.setTextColor(getResources().getColor(android.R.color.black));
            mainFrame.addView(tView,cParams);
            textViews.add(tView);
        } else {
            tView=textViews.get(j);
            tView.setLayoutParams(cParams);
            tView.setVisibility(View.VISIBLE);
        }

        tView.requestLayout();
        return tView;
    }

    private void handleKey(int keySel, boolean finalKey) {
        switch (keySel)
        {
            case 27:
                if(chartType==27) {
                    // Pressing 27 while chart 27 is already showing re-applies lastChartOutsideContrast rather
                    // than reloading chart 27.
                    applyOrder(lastChartOutsideContrast, finalKey);
                } else {
                    applyOrder(27, finalKey);
                }
                break;

            case 70:
                nextChartMode();
                break;

            case 71:
                nextChart();
                break;

            case 72:
                showNextChart();
                break;

            case 73:
                flipPageBackward();
                break;

            case 74:
                flipPageForward();
                break;

            case 75:
            case 76:
                Intent appIntent = new Intent(this, VideoPlayerActivity.class);
                startActivity(appIntent);
                break;

            case 77:
                Intent appIntent2 = new Intent(this, VideoPlayerActivity.class);
                appIntent2.putExtra("tab",1);
                startActivity(appIntent2);
                break;

            case 78:
                Intent gallery = new Intent(this, ImageGalleryActivity.class);
                startActivity(gallery);
                break;

            case 79:
                // Command 79 toggles isFinished, but only for chart types 11–20. Both branches
                // drop an active red/green filter and rebuild the chart. In compact layout, the
                // final key also closes the menus.
                if(chartType>10 && chartType<=20 && !isFinished) {
                    isFinished=true;
                    if(dimmed) setRedGreenFilter(false);
                    applyChartConfig();
                    if(compactLayout && finalKey) {
                        hideSubMenu();
                        setChartVisible(false);
                    }
                } else if(chartType>10 && chartType<=20) {
                    isFinished=false;
                    if(dimmed) setRedGreenFilter(false);
                    applyChartConfig();
                    if(compactLayout && finalKey) {
                        hideSubMenu();
                        setChartVisible(false);
                    }
                }
                break;

            case 80:
                nextUnit();
                break;

            case 81:
                nextViewMode();
                break;

            case 82:
                // Cursors can only be toggled on chart types 11–20. moveCursor(0,0,0) redraws at
                // index 0.
                if(chartType>10 && chartType<=20) {
                    cursorsEnabled=!cursorsEnabled;
                    moveCursor(0,0,0);
                }
                break;

            case 102:
                // Contrast modes 2 and 3 redirect 102 to 101, and 114 to 108 below.
                if(contrastMode==2||contrastMode==3)
                    applyOrder(101, finalKey);
                else
                    applyOrder(102, finalKey);
                break;

            case 114:
                if(contrastMode==2||contrastMode==3)
                    applyOrder(108, finalKey);
                else
                    applyOrder(114, finalKey);
                break;

            default:
                applyOrder(keySel, finalKey);
                break;
        }
    }

    private void loadTinted(final ImageView txImage, int imageSelect) {
        // Recoloured duochrome frames are cached only when both override prefs are set on chart
        // 27. The cache has one slot per entry in duochromeReadyResources.
        if(chartType==27 && prefs.getBoolean("overrideredgreen", false) && prefs.getBoolean("overrideredgreenready", false)) {
            if(bitmapFrames==null)
                bitmapFrames=new Bitmap[ChartData.duochromeReadyResources.length];

            if(bitmapIndex< bitmapFrames.length) {
                Bitmap bmp = bitmapFrames[bitmapIndex];
                if(bmp==null) {
                    Glide.with(this).asBitmap().load(imageSelect).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The default colours here must match those in setRedGreenFilter. If
                            // recolouring returns null, the unmodified resource is shown instead.
                            Bitmap finalbmp=AppUtils.recolorPixels(resource, prefs.getInt("overridered",Color.parseColor("#c80000")), prefs.getInt("overridegreen",Color.parseColor("#00a000")));
                            if(finalbmp!=null) {
                                // bitmapIndex is read again when the asynchronous load finishes,
                                // so the bound is rechecked before the write.
                                if(bitmapIndex< bitmapFrames.length)
                                    bitmapFrames[bitmapIndex]=finalbmp;
                                loadBitmap(txImage, finalbmp);
                            } else {
                                loadImage(txImage, imageSelect);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {loadImage(txImage,imageSelect);}

                    });
                } else {
                    loadBitmap(txImage, bmp);
                }
            } else {
                // An index past the cache falls back to a plain load with no recolouring.
                loadImage(txImage,imageSelect);
            }

        } else {
            Glide.with(this).load(imageSelect).into(txImage);
        }
    }

    /**
     * The enabled flag is only ever set to true here, never cleared. The state is kept in
     * chartState even when no service is bound.
     */
    private void attachState(BtMessage txState) {
        txState.setShuffled(contrastEnabled);
        txState.setIndex(colIndex);
        if(dualView)
            txState.setEnabled(true);

        txState.setPosition(contrastMode);

        chartState=txState;
        if(backService!=null)
            backService.sendMessage(chartState);
    }

    private void showMessage(String s) {
        if(s==null){
            if(textViews.size()>0) textViews.get(0).setVisibility(View.GONE);
            return;
        }
        TextView messageBox;
        FrameLayout.LayoutParams cParams;
        if(sessionStart == 0)
            sessionStart = findViewById(R.id.texttemplate).getHeight();

        cParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Centres the message vertically. For example, a frame 1000 high and a template 80 high
        // give a top margin of 460.
        int pad = Math.round(((mainFrame.getHeight()- sessionStart) / 2f));
        cParams.setMargins(0, pad,0,0);
        if(textViews.size()==0) {
            messageBox=new TextView(this);
            if(compactLayout) messageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            messageBox.setGravity(Gravity.CENTER);
            messageBox.setBackgroundColor(getResources().getColor(android.R.color.white));
            messageBox.setTextColor(getResources().getColor(android.R.color.black));
            mainFrame.addView(messageBox,cParams);
            textViews.add(messageBox);
        } else {
            messageBox=textViews.get(0);
            messageBox.setLayoutParams(cParams);
            messageBox.setVisibility(View.VISIBLE);
        }

        messageBox.setText(s);
        messageBox.requestLayout();
    }

    private void setChartVisible(boolean state) {
        if(compactLayout) {
            setMenuVisible(state);
        } else {
            // flipped tracks whether the menu is shown. INVISIBLE, rather than GONE, keeps the
            // menu's layout space.
            flipped=state;
            LinearLayout menu=findViewById(R.id.linearlayout);
            if(state) {
                menu.setVisibility(View.VISIBLE);
            } else {
                menu.setVisibility(View.INVISIBLE);
                if(subMenuOpen) hideSubMenu();
                showGestureInfo(false);
            }
        }
    }

    private void loadImage(ImageView txImage, int imageSelect) {
        Glide.with(this).load(imageSelect).into(txImage);
    }

    private void showProDialog(String dTitle) {
        if(dTitle==null)dTitle=getString(R.string.ask_pro_title);
        // Remote, debug and TV sessions only get a toast.
        if(remoteConnected || debugMode ||getResources().getBoolean(R.bool.istv))  {
            Toast.makeText(this, R.string.ask_pro_toast, Toast.LENGTH_SHORT).show();
        } else if (FirebaseAuth.getInstance().getCurrentUser()==null && !debugMode && counter==0) {
            AlertDialog.Builder dAlert =new AlertDialog.Builder(this)
                    .setTitle(dTitle)
                    .setMessage(R.string.ask_pro_message)
                    .setNegativeButton(R.string.ask_pro_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ask_pro_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ChartActivity.super.onBackPressed();
                        }
                    })
                    .setCancelable(true);
            dAlert.create().show();
        } else {
            AlertDialog.Builder dAlert = new AlertDialog.Builder(this).setTitle(dTitle)
                    .setMessage(R.string.ask_pro_logged)
                    .setNegativeButton(R.string.ask_pro_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.purchase_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Intent proIntent = new Intent(ChartActivity.this, UpgradeActivity.class);
                            proIntent.putExtra("order", 1);
                            startActivityForResult(proIntent, 5);
                        }
                    })
                    .setCancelable(true);
            dAlert.create().show();

        }
    }


    private void setMenuVisible(boolean visible) {
        flipped=visible;
        RelativeLayout main_menu=findViewById(R.id.main_menu);
        // Showing the main menu always closes the sub-menu. Focus returns to currentMenuId, or to
        // the chart button when it is 0.
        if(visible) {
            if(subMenuOpen) {
                subMenuOpen=false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);
            }

            main_menu.setVisibility(View.VISIBLE);
            findViewById(currentMenuId ==0 ?R.id.tv_menu_chart: currentMenuId).requestFocus();
        } else {
            main_menu.setVisibility(View.GONE);
            if(subMenuOpen) {
                subMenuOpen=false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);
            }
            main_menu.setVisibility(View.GONE);
        }

        // When the menu is hidden in compact layout, focus moves to the visible choices so D-pad
        // input still lands somewhere.
        if(!visible && compactLayout && (findViewById(R.id.choice_1).getVisibility() ==View.VISIBLE) && (findViewById(R.id.choices).getVisibility() == View.VISIBLE))
            findViewById(R.id.choice_1).requestFocus();
    }

    /**
     * Up and down walk chartOrder via colIndex2. Left and right step currentChartIndex. Moving
     * past either end changes rows instead.
     */
    private void moveSelection(int direction) {
        int newIndex;
        switch(direction) {
            case Gravity.TOP:
                if(colIndex2==0) { moveToPreviousRow(); return; }
                newIndex=chartOrder[colIndex2-1];
                break;
            case Gravity.LEFT:
                if(currentChartIndex<=0) { moveToPreviousRow(); return; }
                newIndex=currentChartIndex-1;
                break;

            case Gravity.BOTTOM:
                if(colIndex2>=visibleCount-1) { moveToNextRow(); return; }
                newIndex=chartOrder[colIndex2+1];
                break;

            case Gravity.RIGHT:
                // Pooled views beyond the current row are hidden, so the first invisible view
                // marks the row end.
                if(currentChartIndex+1>=imageViews.size() || imageViews.get(currentChartIndex+1).getVisibility()!=View.VISIBLE) {
                    moveToNextRow();
                    return;
                }
                newIndex=currentChartIndex+1;
                break;

            default:return;
        }

        moveCursor(newIndex,0,0);
    }

    private void logDeviceConnection(String userKey) {
        DatabaseReference mDb=FirebaseDatabase.getInstance()
                .getReference("OptoChartsPlus")
                .child(getResources().getString(R.string.agent))
                .child("ProDevices")
                .child(userKey)
                .child("LastConnection");

        Map<String,Object> pCon=new HashMap<String,Object>();
        pCon.put("time", new Date().toString());
        pCon.put("DeviceID", userKey);
        pCon.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        boolean compactLayout=this.compactLayout;
        pCon.put("APKversion", 32);

        boolean compactFlag=this.compactLayout;
        pCon.put("APKsubversion", 0);

        // setValue replaces the whole LastConnection node, so only the latest connection is kept.
        // The time is Date.toString in the device's default time zone.
        mDb.setValue(pCon);

    }

    private void setRedGreenFilter(boolean whichSet) {
        dimmed=whichSet;

        ImageView filter=findViewById(R.id.background);
        // With custom colours set, two coloured views replace the drawable. The early return keeps
        // them visible.
        if(whichSet) {
            if(prefs.getBoolean("overrideredgreen", false)) {
                filter.setImageResource(android.R.color.transparent);
                filter.setVisibility(View.GONE);

                findViewById(R.id.redFilter_H).setBackgroundColor(prefs.getInt("overridered",Color.parseColor("#c80000")));
                findViewById(R.id.greenFilter_H).setBackgroundColor(prefs.getInt("overridegreen",Color.parseColor("#00a000")));
                findViewById(R.id.redGreenFilter_H).setVisibility(View.VISIBLE);
                return;
            } else {
                filter.setImageResource(R.drawable.charte_redgreen);
                filter.setVisibility(View.VISIBLE);
            }
        } else {
            filter.setVisibility(View.GONE);
        }
        findViewById(R.id.redGreenFilter_H).setVisibility(View.GONE);

    }

    /**
     * Fills the submenu for page now and slides it in from the right. Every page fills slots from
     * 0 upward and then sets every slot after its last one to GONE. The pool therefore needs at
     * least as many buttons as the longest page; get() on a missing slot throws
     * IndexOutOfBoundsException. A value with no case leaves the buttons as the last page set them
     * but still opens the bar.
     */
    public void populateMenu(int now)
    {
        // The compact layout has its own menu. It returns before the animation, so subMenuOpen is
        // not set here on that path.
        if (compactLayout)
        {
            showMenu(now);
            return;
        }
        else
        {
            switch (now)
            {
                // Two drum buttons share key 28 and three grating buttons share key 97. Only
                // testVariant tells the variants apart.
                case 7: //child
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 0;
                            handleKey(28, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.okn_drum);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 1;
                            handleKey(28, true);
                        }
                    });
                    labelViews.get(1).setText("V. " + getString(R.string.okn_drum));
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_preferential_v);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 1;
                            handleKey(97, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.grating_v);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_preferential_h);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 2;
                            handleKey(97, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.grating_h);
                    // Index of the last slot filled so far. The casted-only grating moves it to 4,
                    // so the hide loop starts one slot later.
                    int lastIndexChild = 3;
                    if (casted)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_preferential_v);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                testVariant = 3;
                                handleKey(97, true);
                            }
                        });
                        labelViews.get(4).setText(R.string.grating);
                        lastIndexChild++;
                    }
                    for (int i = lastIndexChild + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                // All seven buttons call applyOrder(24). The variant comes only from testVariant,
                // 0 to 6, and it must be set before the call. Two labels repeat because slots 1/2
                // and 5/6 are variants of one test.
                case 6: //worth four
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_duochrome);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 0;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(0).setText("Worth 4 dot");
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_schober1);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 1;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.schober_test);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_schober2);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 2;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.schober_test);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_horizontal_align);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 3;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.h_alignment);
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_vertical_align);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 4;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(4).setText(R.string.v_alignment);
                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_aniseikonia1);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 5;
                            applyOrder(24, true);
                        }
                    });
                    // Literal captions bypass string resources, so they show the same text in
                    // every locale.
                    labelViews.get(5).setText("Aneisokonia");
                    menuButtons.get(6).setBackgroundResource(R.mipmap.icon_aniseikonia2);
                    menuButtons.get(6).setVisibility(View.VISIBLE);
                    menuButtons.get(6).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            testVariant = 6;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(6).setText("Aneisokonia");
                    for (int i = 7; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 1: //landolt
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_landlotc);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(12, true);
                        }
                    });
                    labelViews.get(0).setText(getString(R.string.chart_landlot_c));

                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_landlotc_o);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(13, true);
                        }
                    });
                    labelViews.get(1).setText(getString(R.string.chart_landlot_c_o));

                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_charte);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(11, true);
                        }
                    });
                    labelViews.get(2).setText(getString(R.string.chart_e));

                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_alphabetic);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(14, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.chart_a));

                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_numeral);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(15, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.chart_n));

                    // Slot index of the last button placed. From here on every button increments
                    // it first, so the later buttons shift down by one when a regional chart is
                    // shown.
                    int lastIndex = 4;
                    // Only 1 (Arabic) and 2 (Hindi) add a slot, and both open order 18. Any other
                    // positive value adds nothing.
                    if (defaultRegional > 0)
                    {
                        if (defaultRegional == 1)
                        {
                            lastIndex++;
                            menuButtons.get(5).setVisibility(View.VISIBLE);
                            menuButtons.get(5).setBackgroundResource(R.mipmap.icon_chart_arabic);
                            menuButtons.get(5).setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    applyOrder(18, true);
                                }
                            });
                            labelViews.get(5).setText(getString(R.string.arabic));
                        }
                        else if (defaultRegional == 2)
                        {
                            lastIndex++;
                            menuButtons.get(5).setVisibility(View.VISIBLE);
                            menuButtons.get(5).setBackgroundResource(R.mipmap.icon_chart_hindi);
                            menuButtons.get(5).setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    applyOrder(18, true);
                                }
                            });
                            labelViews.get(5).setText("Hindi");
                        }
                    }

                    // Worked slots: with no regional chart, pediatric is 5, illiterate 6, custom
                    // 7, duochrome 8 and count-fingers 9. With a regional chart each moves up by
                    // one, so count-fingers lands on 10 and the pool needs 11 buttons.
                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_pediatric);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(16, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.chart_peds));

                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_illiterate);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                            applyOrder(17, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.chart_illiterate));

                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_custom_o);
                    // Until the editor has saved a custom font, this button only offers to
                    // open the editor and never shows a chart.
                    menuButtons.get(lastIndex).setOnClickListener(new CustomFontClickListener(this));
                    labelViews.get(lastIndex).setText(getString(R.string.chart_custom));
                    // Incremented here and not before the duochrome button, which keeps the same
                    // pre-increment pattern as the other slots.
                    lastIndex++;

                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_duochromeready);
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(27, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.duochrome_test));

                    // Count-fingers appears when casting or when the isKEC resource flag is set.
                    // Without either, lastIndex stays on the duochrome slot.
                    if (casted || getResources().getBoolean(R.bool.isKEC))
                    {
                        lastIndex++;
                        menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_counthand);
                        menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                        menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                handleKey(98, true);
                            }
                        });
                        labelViews.get(lastIndex).setText(getString(R.string.count_fingers));
                    }
                    for (int i = lastIndex + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_dot);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(23, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.fixation_point);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_target);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(22, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.target_sign);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_extra_cctest);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(29, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.cross_cylinder);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_astigmatism);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(21, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.astigmatism));

                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_contrast);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(90, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.contrast_test));

                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_colortest);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(26, true);
                        }
                    });
                    labelViews.get(5).setText(getString(R.string.color_vision_test));

                    menuButtons.get(6).setBackgroundResource(R.mipmap.icon_amslergrid);
                    menuButtons.get(6).setVisibility(View.VISIBLE);
                    menuButtons.get(6).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(25, true);
                        }
                    });
                    labelViews.get(6).setText(getString(R.string.amsler_grid));

                    menuButtons.get(7).setBackgroundResource(R.mipmap.icon_crossgrid);
                    menuButtons.get(7).setVisibility(View.VISIBLE);
                    menuButtons.get(7).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(96, true);
                        }
                    });
                    labelViews.get(7).setText(getString(R.string.cross_grid));

                    menuButtons.get(8).setBackgroundResource(R.mipmap.icon_child_f);
                    menuButtons.get(8).setVisibility(View.VISIBLE);
                    menuButtons.get(8).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the pediatric page (case 7) in the same bar without closing it
                            // first.
                            populateMenu(7);
                        }
                    });
                    labelViews.get(8).setText(getString(R.string.pediatric));

                    for (int i = 9; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(31, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.view_sheet);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_row);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(32, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.view_row);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_column);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(33, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.view_column);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_single);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(34, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.view_single);

                    // Index of the last slot filled. It moves to 6 when the three chart-specific
                    // tools are added and then past the optional negative button.
                    int lastIndexDigi = 3;
                    // The red-green, crowding and width tools exist only for chart types 11 to 20,
                    // and only while contrast mode is off.
                    if (chartType > 10 && chartType <= 20 && !contrastEnabled)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_redgreen);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                applyOrder(61, true);
                            }
                        });
                        labelViews.get(4).setText(R.string.red_green);

                        menuButtons.get(5).setBackgroundResource(R.mipmap.icon_crowding);
                        menuButtons.get(5).setVisibility(View.VISIBLE);
                        menuButtons.get(5).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Passes false as the second argument, unlike the chart buttons,
                                // which pass true.
                                handleKey(79, false);
                            }
                        });
                        labelViews.get(5).setText(R.string.crowding_effect);

                        // Icon follows defaultFillMode: 42 and 44 give icon_filling, 43 gives
                        // icon_wide, and anything else, including the starting 41, gives
                        // icon_sloping.
                        menuButtons.get(6).setBackgroundResource(defaultFillMode == 42 ? R.mipmap.icon_filling : (defaultFillMode == 43 ? R.mipmap.icon_wide : (defaultFillMode == 44 ? R.mipmap.icon_filling : R.mipmap.icon_sloping)));
                        menuButtons.get(6).setVisibility(View.VISIBLE);
                        menuButtons.get(6).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                handleKey(81, false);
                                // Re-reads defaultFillMode after handleKey(81) so the icon matches
                                // whatever value that call leaves behind.
                                menuButtons.get(6).setBackgroundResource(defaultFillMode == 42 ? R.mipmap.icon_filling : (defaultFillMode == 43 ? R.mipmap.icon_wide : (defaultFillMode == 44 ? R.mipmap.icon_filling : R.mipmap.icon_sloping)));
                            }
                        });
                        labelViews.get(6).setText(R.string.change_width);

                        lastIndexDigi = 6;
                    }
                    // The negative toggle only appears for these chart types. The list matches the
                    // types that setInvertedColors treats as having a negative side, except that
                    // it leaves out 93, 27, 28, 24 and 25.
                    if (chartType == 23 || chartType == 22 || chartType == 96 || chartType == 21 || chartType == 29)
                    {
                        lastIndexDigi++;
                        menuButtons.get(lastIndexDigi).setBackgroundResource(R.mipmap.icon_negative);
                        menuButtons.get(lastIndexDigi).setVisibility(View.VISIBLE);
                        menuButtons.get(lastIndexDigi).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                applyOrder(62, true);
                            }
                        });
                        labelViews.get(lastIndexDigi).setText(R.string.negative);
                    }

                    lastIndexDigi++;
                    menuButtons.get(lastIndexDigi).setBackgroundResource(R.mipmap.icon_set);
                    menuButtons.get(lastIndexDigi).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndexDigi).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Closes the bar before leaving, so it is not left open over the chart
                            // on return.
                            hideSubMenu();
                            Intent goSettings = new Intent(ChartActivity.this, SettingsActivity.class);
                            startActivity(goSettings);
                        }
                    });
                    labelViews.get(lastIndexDigi).setText(getString(R.string.settings));
                    // The sound, screensaver, sleep and remote buttons stay visible on this page,
                    // and every other trailing slot is hidden. This only works when those four
                    // buttons sit after the settings slot in menuButtons; a lower slot would be
                    // overwritten above.
                    for (int i = lastIndexDigi + 1; i < menuButtons.size(); i++)
                    {
                        if (menuButtons.get(i).getId() == R.id.submenusoundtog || menuButtons.get(i).getId() == R.id.submenuscrsaver || menuButtons.get(i).getId() == R.id.submenusleep || menuButtons.get(i).getId() == R.id.submenuremote)
                        {
                            menuButtons.get(i).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            menuButtons.get(i).setVisibility(View.GONE);
                        }
                    }
                    break;
                // Five slots map to stored custom charts 1 to 5. Each click loads that slot's
                // settings and only applies order 19 when its alphabet is not empty.
                case 19: //custom
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 1;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 1);
                            // An empty alphabet means nothing is stored in this slot. It returns
                            // before any size field changes, so the last applied custom chart's
                            // values stay in place.
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            // The X offset goes into baseSizeY and the Y offset into
                            // customEndSize. Whatever draws order 19 reads them under these names,
                            // so both sides must change together.
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(0).setText(getString(R.string.chart) + " 1");
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 2;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 2);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(1).setText(getString(R.string.chart) + " 2");
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 3;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 3);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(2).setText(getString(R.string.chart) + " 3");
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 4;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 4);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.chart) + " 4");
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 5;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 5);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.chart) + " 5");
                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_set);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Request code 10 is the value onActivityResult must match to handle
                            // the editor's return.
                            startActivityForResult(new Intent(ChartActivity.this, CustomOptotypesEditor.class), 10);
                        }
                    });
                    labelViews.get(5).setText(R.string.custom_charts_settings);
                    for (int i = 6; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_education);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(76, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.videos_educ);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_child);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(77, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.videos_child);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_images);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(78, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.images_gallery);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_child_f);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(30, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.child_fixation_target);

                    int lastIndexHD = 3;
                    // The shortcut slot only exists when a mirror intent is available when the
                    // page is built.
                    if (getMirrorIntent() != null)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_extra);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Checked again at click time, because the intent can become
                                // unavailable while the bar is open.
                                if (getMirrorIntent() != null)
                                {
                                    // The warning only appears while no shortcut package is
                                    // stored.
                                    if (prefs.getString("shortcut_package", "").isEmpty())
                                    {
                                        AppUtils.showToast(getDialogContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
                                    }
                                    startActivity(getMirrorIntent());
                                }
                            }
                        });
                        // Captioned as screen mirror only in mirror mode on a build without the
                        // publicVIP flag; otherwise it is the app shortcut.
                        labelViews.get(4).setText(debugMode && !getResources().getBoolean(R.bool.publicVIP) ? R.string.screen_mirror : R.string.app_shortcut);
                        lastIndexHD = 4;
                    }
                    for (int i = lastIndexHD + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                // Same four view buttons and orders (31 to 34) as the start of case 4, without the
                // extra tools.
                case 3: //views
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(31, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.view_sheet);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_row);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(32, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.view_row);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_column);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(33, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.view_column);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_single);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(34, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.view_single);
                    for (int i = 4; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // Reached by every non-compact page, including a value with no case.
        final LinearLayout menuBar = findViewById(R.id.submenu);
        menuBar.setVisibility(View.VISIBLE);

        // Captured now so the end callback uses the setting in force when the bar opened, even if
        // animateMenu changes during the slide.
        final boolean showInfo = animateMenu;
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slidefromright);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Puts the bar at x = 0 once the slide ends, so it rests at the left edge whatever
                // offset it had before.
                menuBar.setX(0);
                // Gesture info is hidden as the slide starts and only shown again after it ends,
                // when animateMenu was on.
                if (showInfo)
                {
                    showGestureInfo(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        menuBar.startAnimation(animation);
        // Marked open as soon as the slide starts, not when it ends, so a close request during the
        // animation already sees the bar as open.
        subMenuOpen = true;
        showGestureInfo(false);
    }

    /**
     * Switches between the inverted (black) and normal (white) look, and stores the requested
     * state in gridEnabled first. The negative side panel is shown only outside compact layout and
     * only for the listed chart types.
     */
    private void setInvertedColors(boolean now)
    {
        gridEnabled = now;
        ImageView backgroundView = findViewById(R.id.background);
        final View negside = findViewById(R.id.negativeside);
        ImageView extra = findViewById(R.id.extrachart);
        if (!compactLayout)
        {
            // These chart types are the ones that draw a negative side. For every other type the
            // panel is GONE, whichever mode is requested.
            if (chartType == 93 || chartType == 23 || chartType == 22 || chartType == 27 || chartType == 96 || chartType == 29 || chartType == 21 || chartType == 28 || chartType == 24 || chartType == 25)
            {
                negside.setVisibility(View.VISIBLE);
            }
            else
            {
                negside.setVisibility(View.GONE);
            }
        }
        if (now)
        {
            setBlackBackground();

            // Opaque white tint so the extra chart stays visible on the black background. Passing
            // null in the other branch removes the tint.
            extra.setColorFilter(Color.argb(255, 255, 255, 255));
            if (!compactLayout)
            {
                negside.setBackgroundColor(Color.BLACK);
                findViewById(R.id.mainLayout).setBackgroundColor(Color.BLACK);
            }
        }
        else
        {
            // The normal mode hides the background image that setBlackBackground sets up for the
            // inverted mode.
            backgroundView.setVisibility(View.GONE);
            // Only the compact layout with the white slider setting also whitens the frame and
            // unit container. Other layouts leave them as they are.
            if (whiteSlider && compactLayout)
            {
                mainFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
                findViewById(R.id.unitmaincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            extra.setColorFilter(null);
            // Set to white on every switch to normal mode, compact layout included.
            findViewById(R.id.maincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            if (!compactLayout)
            {
                negside.setBackgroundColor(Color.WHITE);
                // Made transparent rather than white, so whatever lies beneath mainLayout shows
                // through.
                findViewById(R.id.mainLayout).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Fills the sub-menu items for the given menu and shows the sub-menu.
     */
    private void showMenu(int menuId) {
        // Each case fills rows from index 0 upward, then hides every row after the last one it
        // used. Rows keep their icon, label, listener and enabled state from the last menu that
        // used them, so any row a case leaves visible must be fully overwritten. Enabled state is
        // only written when controlsEnabled is true. Otherwise a row keeps whatever enabled state
        // it last had.
        switch (menuId) {
            case 1:
                currentMenuId = R.id.tv_menu_chart;
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                extraImageViews.get(0).setImageResource(R.mipmap.icon_landlotc);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(12, true);
                    }
                });
                itemLabels.get(0).setText(getString(R.string.chart_landlot_c_short));
                if (controlsEnabled)
                    itemLayouts.get(0).setEnabled(true);

                itemLayouts.get(1).setVisibility(View.VISIBLE);
                extraImageViews.get(1).setImageResource(R.mipmap.icon_landlotc_o);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(13, true);
                    }
                });
                itemLabels.get(1).setText(getString(R.string.chart_landlot_c_o_short));
                if (controlsEnabled)
                    itemLayouts.get(1).setEnabled(true);

                itemLayouts.get(2).setVisibility(View.VISIBLE);
                extraImageViews.get(2).setImageResource(R.mipmap.icon_charte);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(11, true);
                    }
                });
                itemLabels.get(2).setText(getString(R.string.chart_e_short));
                if (controlsEnabled)
                    itemLayouts.get(2).setEnabled(true);

                itemLayouts.get(3).setVisibility(View.VISIBLE);
                extraImageViews.get(3).setImageResource(R.mipmap.icon_alphabetic);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(14, true);
                    }
                });
                itemLabels.get(3).setText(getString(R.string.chart_a));
                if (controlsEnabled)
                    itemLayouts.get(3).setEnabled(false);

                itemLayouts.get(4).setVisibility(View.VISIBLE);
                extraImageViews.get(4).setImageResource(R.mipmap.icon_numeral);
                itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(15, true);
                    }
                });
                itemLabels.get(4).setText(getString(R.string.chart_n));
                if (controlsEnabled)
                    itemLayouts.get(4).setEnabled(true);
                // idx tracks the last row filled. From here on, row positions depend on whether a
                // regional row is inserted. With no regional chart the duochrome row lands at
                // index 7. With one it lands at index 8.
                int idx = 4;
                // Only the values 1 and 2 add a row. Any other positive value adds nothing, and
                // the rows after it keep their unshifted positions.
                if (defaultRegional > 0) {
                    if (defaultRegional == 1) {
                        idx++;
                        itemLayouts.get(idx).setVisibility(View.VISIBLE);
                        extraImageViews.get(idx).setImageResource(R.mipmap.icon_chart_arabic);
                        itemLayouts.get(idx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyOrder(18, true);
                            }
                        });
                        itemLabels.get(idx).setText(getString(R.string.arabic));
                        if (controlsEnabled)
                            itemLayouts.get(idx).setEnabled(false);
                    } else if (defaultRegional == 2) {
                        idx++;
                        itemLayouts.get(idx).setVisibility(View.VISIBLE);
                        extraImageViews.get(idx).setImageResource(R.mipmap.icon_chart_hindi);
                        itemLayouts.get(idx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This row dispatches the same order code, 18, as the
                                // defaultRegional == 1 row. Only its icon and label differ.
                                applyOrder(18, true);
                            }
                        });
                        itemLabels.get(idx).setText("Hindi");
                        if (controlsEnabled)
                            itemLayouts.get(idx).setEnabled(false);
                    }
                }

                idx++;
                itemLayouts.get(idx).setVisibility(View.VISIBLE);
                extraImageViews.get(idx).setImageResource(R.mipmap.icon_pediatric);
                itemLayouts.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(16, true);
                    }
                });
                itemLabels.get(idx).setText(getString(R.string.chart_peds));
                if (controlsEnabled)
                    itemLayouts.get(idx).setEnabled(false);

                idx++;
                itemLayouts.get(idx).setVisibility(View.VISIBLE);
                extraImageViews.get(idx).setImageResource(R.mipmap.icon_illiterate);
                itemLayouts.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(17, true);
                    }
                });
                itemLabels.get(idx).setText(getString(R.string.chart_illiterate));
                if (controlsEnabled)
                    itemLayouts.get(idx).setEnabled(false);


                idx++;
                extraImageViews.get(idx).setImageResource(R.mipmap.icon_duochromeready);
                itemLayouts.get(idx).setVisibility(View.VISIBLE);
                itemLayouts.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This row sends a key through handleKey instead of an order through
                        // applyOrder.
                        handleKey(27, true);
                    }
                });
                itemLabels.get(idx).setText(getString(R.string.duochrome_test));
                if (controlsEnabled)
                    itemLayouts.get(idx).setEnabled(true);

                // The start index follows idx, so with a regional row one fewer trailing row is
                // hidden.
                for (int i = idx+1; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 3:
                currentMenuId = R.id.tv_menu_view;
                extraImageViews.get(0).setImageResource(R.mipmap.icon_sloping);
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(41, true);
                    }
                });
                // The label is the localized string with a fixed, untranslated suffix.
                itemLabels.get(0).setText(getString(R.string.sloping) + " (LogMAR)");
                if (controlsEnabled)
                    itemLayouts.get(0).setEnabled(true);

                extraImageViews.get(1).setImageResource(R.mipmap.icon_wide);
                itemLayouts.get(1).setVisibility(View.VISIBLE);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(43, true);
                    }
                });
                itemLabels.get(1).setText(R.string.distribution_uniform);
                if (controlsEnabled)
                    itemLayouts.get(1).setEnabled(false);

                extraImageViews.get(2).setImageResource(R.mipmap.icon_filling);
                itemLayouts.get(2).setVisibility(View.VISIBLE);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(44, true);
                    }
                });
                itemLabels.get(2).setText(R.string.fixed);
                if (controlsEnabled)
                    itemLayouts.get(2).setEnabled(false);

                extraImageViews.get(3).setImageResource(R.mipmap.icon_single);
                itemLayouts.get(3).setVisibility(View.VISIBLE);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(34, true);
                    }
                });
                itemLabels.get(3).setText(R.string.view_single);
                if (controlsEnabled)
                    itemLayouts.get(3).setEnabled(false);

                extraImageViews.get(4).setImageResource(R.mipmap.icon_row);
                itemLayouts.get(4).setVisibility(View.VISIBLE);
                itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(32, true);
                    }
                });
                itemLabels.get(4).setText(R.string.view_row);
                if (controlsEnabled)
                    itemLayouts.get(4).setEnabled(true);

                extraImageViews.get(5).setImageResource(R.mipmap.icon_column);
                itemLayouts.get(5).setVisibility(View.VISIBLE);
                itemLayouts.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(33, true);
                    }
                });
                itemLabels.get(5).setText(R.string.view_column);
                if (controlsEnabled)
                    itemLayouts.get(5).setEnabled(true);

                extraImageViews.get(6).setImageResource(R.mipmap.icon_sheet);
                itemLayouts.get(6).setVisibility(View.VISIBLE);
                itemLayouts.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(31, true);
                    }
                });
                itemLabels.get(6).setText(R.string.view_grid);
                if (controlsEnabled)
                    itemLayouts.get(6).setEnabled(true);

                // Rows 0 to 6 are used, so the hiding starts at 7.
                for (int i = 7; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 4:
                currentMenuId = R.id.tv_menu_options;
                // count is both the next free row index and the number of option rows shown. A row
                // is added only when it fits the current chart state.
                int count = 0;
                // The red-green and crowding rows appear only for chartType values from 11 to 20
                // inclusive, and only while contrast mode is off. Either both rows are added or
                // neither is.
                if (chartType > 10 && chartType <= 20 && !contrastEnabled) {
                    extraImageViews.get(count).setImageResource(R.mipmap.icon_redgreen);
                    itemLayouts.get(count).setVisibility(View.VISIBLE);
                    itemLayouts.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyOrder(61, true);
                        }
                    });
                    itemLabels.get(count).setText(getString(R.string.red_green));
                    if (controlsEnabled)
                        itemLayouts.get(count).setEnabled(false);
                    count++;
                    extraImageViews.get(count).setImageResource(R.mipmap.icon_crowding);
                    itemLayouts.get(count).setVisibility(View.VISIBLE);
                    itemLayouts.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleKey(79, true);
                        }
                    });
                    itemLabels.get(count).setText(getString(R.string.crowding_effect));
                    if (controlsEnabled)
                        itemLayouts.get(count).setEnabled(false);
                    count++;
                }

                // These are the same codes that the Extra menu rows pass to applyOrder: 21, 22,
                // 23, 29 and 96.
                if (chartType == 23 || chartType == 22 || chartType == 96 || chartType == 21 || chartType == 29) { //for astigmatism, crosscylinder, etc
                    // Unlike the other rows, this one never touches the enabled state, so the row
                    // keeps whatever state it last had.
                    extraImageViews.get(count).setImageResource(R.mipmap.icon_negative);
                    itemLayouts.get(count).setVisibility(View.VISIBLE);
                    itemLayouts.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyOrder(62, true);
                        }
                    });
                    itemLabels.get(count).setText(getString(R.string.negative));
                    count++;
                }

                // When no option applies, the toast explains the empty list. The sub-menu is still
                // opened below, with every row hidden.
                if (count == 0)
                    AppUtils.showToast(ChartActivity.this, getString(R.string.no_special_options));

                // If count is 0 this hides every row, including any left over from the previous
                // menu.
                for (int i = count; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 2:
                currentMenuId = R.id.tv_menu_extra;
                extraImageViews.get(0).setImageResource(R.mipmap.icon_dot);
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(23, true);
                    }
                });
                itemLabels.get(0).setText(getString(R.string.fixation_point));
                if (controlsEnabled)
                    itemLayouts.get(0).setEnabled(true);

                extraImageViews.get(1).setImageResource(R.mipmap.icon_target);
                itemLayouts.get(1).setVisibility(View.VISIBLE);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(22, true);
                    }
                });
                itemLabels.get(1).setText(getString(R.string.target_sign));
                if (controlsEnabled)
                    itemLayouts.get(1).setEnabled(true);

                extraImageViews.get(2).setImageResource(R.mipmap.icon_extra_cctest);
                itemLayouts.get(2).setVisibility(View.VISIBLE);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(29, true);
                    }
                });
                itemLabels.get(2).setText(getString(R.string.cross_cylinder));
                if (controlsEnabled)
                    itemLayouts.get(2).setEnabled(false);

                extraImageViews.get(3).setImageResource(R.mipmap.icon_astigmatism);
                itemLayouts.get(3).setVisibility(View.VISIBLE);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(21, true);
                    }
                });
                itemLabels.get(3).setText(getString(R.string.astigmatism));
                if (controlsEnabled)
                    itemLayouts.get(3).setEnabled(false);

                extraImageViews.get(4).setImageResource(R.mipmap.icon_contrast);
                itemLayouts.get(4).setVisibility(View.VISIBLE);
                itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(90, true);
                    }
                });
                itemLabels.get(4).setText(getString(R.string.contrast_test));
                if (controlsEnabled)
                    itemLayouts.get(4).setEnabled(true);

                extraImageViews.get(5).setImageResource(R.mipmap.icon_colortest);
                itemLayouts.get(5).setVisibility(View.VISIBLE);
                itemLayouts.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(26, true);
                    }
                });
                itemLabels.get(5).setText(getString(R.string.color_vision_test));
                if (controlsEnabled)
                    itemLayouts.get(5).setEnabled(true);

                extraImageViews.get(6).setImageResource(R.mipmap.icon_amslergrid);
                itemLayouts.get(6).setVisibility(View.VISIBLE);
                itemLayouts.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(25, true);
                    }
                });
                itemLabels.get(6).setText(getString(R.string.amsler_grid));
                if (controlsEnabled)
                    itemLayouts.get(6).setEnabled(false);

                extraImageViews.get(7).setImageResource(R.mipmap.icon_crossgrid);
                itemLayouts.get(7).setVisibility(View.VISIBLE);
                itemLayouts.get(7).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(96, true);
                    }
                });
                itemLabels.get(7).setText(getString(R.string.cross_grid));
                if (controlsEnabled)
                    itemLayouts.get(7).setEnabled(true);

                extraImageViews.get(8).setImageResource(R.mipmap.icon_counthand);
                itemLayouts.get(8).setVisibility(View.VISIBLE);
                itemLayouts.get(8).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(98, true);
                    }
                });
                itemLabels.get(8).setText(R.string.count_fingers);
                if (controlsEnabled)
                    itemLayouts.get(8).setEnabled(true);

                // Rows 0 to 8 are used, so the hiding starts at 9.
                for (int i = 9; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 5:
                currentMenuId = R.id.tv_menu_videos;
                extraImageViews.get(0).setImageResource(R.mipmap.icon_child_f);
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(30, true);
                    }
                });
                itemLabels.get(0).setText(getString(R.string.child_fixation_target));
                if (controlsEnabled)
                    itemLayouts.get(0).setEnabled(false);

                extraImageViews.get(1).setImageResource(R.mipmap.icon_education);
                itemLayouts.get(1).setVisibility(View.VISIBLE);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(76, true);
                    }
                });
                itemLabels.get(1).setText(getString(R.string.videos_educ));
                if (controlsEnabled)
                    itemLayouts.get(1).setEnabled(true);

                extraImageViews.get(2).setImageResource(R.mipmap.icon_child);
                itemLayouts.get(2).setVisibility(View.VISIBLE);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(77, true);
                    }
                });
                itemLabels.get(2).setText(getString(R.string.videos_child));
                if (controlsEnabled)
                    itemLayouts.get(2).setEnabled(true);

                extraImageViews.get(3).setImageResource(R.mipmap.icon_images);
                itemLayouts.get(3).setVisibility(View.VISIBLE);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(78, true);
                    }
                });
                itemLabels.get(3).setText(getString(R.string.images_gallery));
                if (controlsEnabled)
                    itemLayouts.get(3).setEnabled(true);
                // The mirror intent is checked once here to decide whether row 4 is shown. The
                // click handler checks it again, because it may be unavailable by the time the row
                // is clicked.
                boolean mirrorOK = getMirrorIntent() != null;
                if (mirrorOK) {
                    extraImageViews.get(4).setImageResource(R.mipmap.icon_extra);
                    itemLayouts.get(4).setVisibility(View.VISIBLE);
                    itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getMirrorIntent() != null) {
                                // The chart is hidden before the external activity is started.
                                setChartVisible(false);

                                // The warning toast is shown only while no shortcut package is
                                // stored in the preferences.
                                if (prefs.getString("shortcut_package", "").isEmpty())
                                    AppUtils.showToast(getDialogContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");

                                startActivity(getMirrorIntent());
                            }
                        }
                    });
                    // The row reads "screen mirror" only in debug mode on a build where publicVIP
                    // is false. In every other case it reads "app shortcut".
                    itemLabels.get(4).setText(getString(debugMode && !getResources().getBoolean(R.bool.publicVIP) ? R.string.screen_mirror : R.string.app_shortcut));
                    if (controlsEnabled)
                        itemLayouts.get(4).setEnabled(true);
                }

                // When the mirror row is shown, rows 0 to 4 stay visible. Otherwise row 4 is
                // hidden as well.
                for (int i = mirrorOK ? 5 : 4; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 6:
                currentMenuId = R.id.tv_menu_binocular;
                extraImageViews.get(0).setImageResource(R.mipmap.icon_wfd);
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // testVariant must be set before applyOrder. All seven binocular rows
                        // send the same order code, 24, and differ only in this index, from 0 to
                        // 6.
                        testVariant = 0;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(0).setText("Worth 4 dot");
                if (controlsEnabled)
                    itemLayouts.get(0).setEnabled(false);

                extraImageViews.get(1).setImageResource(R.mipmap.icon_schober1);
                itemLayouts.get(1).setVisibility(View.VISIBLE);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 1;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(1).setText("Schober");
                if (controlsEnabled)
                    itemLayouts.get(1).setEnabled(false);

                extraImageViews.get(2).setImageResource(R.mipmap.icon_schober2);
                itemLayouts.get(2).setVisibility(View.VISIBLE);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 2;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(2).setText("Schober 2");
                if (controlsEnabled)
                    itemLayouts.get(2).setEnabled(false);

                extraImageViews.get(3).setImageResource(R.mipmap.icon_horizontal_align);
                itemLayouts.get(3).setVisibility(View.VISIBLE);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 3;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(3).setText(R.string.h_alignment);
                if (controlsEnabled)
                    itemLayouts.get(3).setEnabled(false);

                extraImageViews.get(4).setImageResource(R.mipmap.icon_vertical_align);
                itemLayouts.get(4).setVisibility(View.VISIBLE);
                itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 4;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(4).setText(R.string.v_alignment);
                if (controlsEnabled)
                    itemLayouts.get(4).setEnabled(false);

                extraImageViews.get(5).setImageResource(R.mipmap.icon_aniseikonia1);
                itemLayouts.get(5).setVisibility(View.VISIBLE);
                itemLayouts.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 5;
                        applyOrder(24, true);
                    }
                });
                itemLabels.get(5).setText("Aniseikonia");
                if (controlsEnabled)
                    itemLayouts.get(5).setEnabled(false);

                extraImageViews.get(6).setImageResource(R.mipmap.icon_aniseikonia2);
                itemLayouts.get(6).setVisibility(View.VISIBLE);
                itemLayouts.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 6;
                        applyOrder(24, true);
                    }
                });
                // Rows 5 and 6 carry the same label and differ only in their icon and anchor
                // index.
                itemLabels.get(6).setText("Aniseikonia");
                if (controlsEnabled)
                    itemLayouts.get(6).setEnabled(false);

                for (int i = 7; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            case 7:
                currentMenuId = R.id.tv_menu_child;
                // n is the next free row index. Rows are added in order, and the hiding loop below
                // starts at n.
                int n=0;
                extraImageViews.get(n).setImageResource(R.mipmap.icon_preferential_v);
                itemLayouts.get(n).setVisibility(View.VISIBLE);
                itemLayouts.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The grating rows set testVariant before handleKey(97), which gives them
                        // indices 3, 1 and 2. The two OKN drum rows instead use applyOrder(28)
                        // with indices 0 and 1.
                        testVariant = 3;
                        handleKey(97, true);
                    }
                });
                itemLabels.get(n).setText(R.string.grating);
                if (controlsEnabled)
                    itemLayouts.get(n).setEnabled(true);
                n++;

                extraImageViews.get(n).setImageResource(R.mipmap.icon_extra_okndrum);
                itemLayouts.get(n).setVisibility(View.VISIBLE);
                itemLayouts.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 0;
                        applyOrder(28, true);
                    }
                });
                itemLabels.get(n).setText(getString(R.string.okn_drum));
                if (controlsEnabled)
                    itemLayouts.get(n).setEnabled(false);
                n++;

                extraImageViews.get(n).setImageResource(R.mipmap.icon_extra_okndrum);
                itemLayouts.get(n).setVisibility(View.VISIBLE);
                itemLayouts.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 1;
                        applyOrder(28, true);
                    }
                });
                itemLabels.get(n).setText("V. " + getString(R.string.okn_drum));
                if (controlsEnabled)
                    itemLayouts.get(n).setEnabled(false);
                n++;

                extraImageViews.get(n).setImageResource(R.mipmap.icon_preferential_v);
                itemLayouts.get(n).setVisibility(View.VISIBLE);
                itemLayouts.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 1;
                        handleKey(97, true);
                    }
                });
                itemLabels.get(n).setText(R.string.grating_v);
                if (controlsEnabled)
                    itemLayouts.get(n).setEnabled(true);
                n++;

                extraImageViews.get(n).setImageResource(R.mipmap.icon_preferential_h);
                itemLayouts.get(n).setVisibility(View.VISIBLE);
                itemLayouts.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testVariant = 2;
                        handleKey(97, true);
                    }
                });
                itemLabels.get(n).setText(R.string.grating_h);
                if (controlsEnabled)
                    itemLayouts.get(n).setEnabled(true);
                n++;

                for (int i = n; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            // This case does not update currentMenuId, so it keeps the value from the previously
            // opened menu. None of its rows change their enabled state.
            case 19:
                extraImageViews.get(0).setImageResource(R.mipmap.icon_custom_o);
                itemLayouts.get(0).setVisibility(View.VISIBLE);
                itemLayouts.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // customChartIndex must be set before forSlot, because the slot loaded is
                        // the one stored here. The same pattern repeats for slots 2 to 5.
                        customChartIndex = 1;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(ChartActivity.this, customChartIndex);
                        // A slot with an empty alphabet shows a toast and leaves the stored sizes,
                        // letter set and chart unchanged.
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            // All four fields are assigned before applyOrder(19), so the custom
                            // chart is built from this slot's settings.
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                itemLabels.get(0).setText(getString(R.string.chart) + " 1");

                extraImageViews.get(1).setImageResource(R.mipmap.icon_custom_o);
                itemLayouts.get(1).setVisibility(View.VISIBLE);
                itemLayouts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 2;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                itemLabels.get(1).setText(getString(R.string.chart) + " 2");

                extraImageViews.get(2).setImageResource(R.mipmap.icon_custom_o);
                itemLayouts.get(2).setVisibility(View.VISIBLE);
                itemLayouts.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 3;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                itemLabels.get(2).setText(getString(R.string.chart) + " 3");

                extraImageViews.get(3).setImageResource(R.mipmap.icon_custom_o);
                itemLayouts.get(3).setVisibility(View.VISIBLE);
                itemLayouts.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 4;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                itemLabels.get(3).setText(getString(R.string.chart) + " 4");

                extraImageViews.get(4).setImageResource(R.mipmap.icon_custom_o);
                itemLayouts.get(4).setVisibility(View.VISIBLE);
                itemLayouts.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 5;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                itemLabels.get(4).setText(getString(R.string.chart) + " 5");

                extraImageViews.get(5).setImageResource(R.mipmap.icon_set);
                itemLayouts.get(5).setVisibility(View.VISIBLE);
                itemLayouts.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 10 lets the result from the editor be recognised in
                        // onActivityResult.
                        startActivityForResult(new Intent(ChartActivity.this, CustomOptotypesEditor.class), 10);
                    }
                });
                itemLabels.get(5).setText(getString(R.string.custom_charts_settings));


                // Rows 0 to 5 are used, so the hiding starts at 6.
                for (int i = 6; i < itemLayouts.size(); i++) {
                    itemLayouts.get(i).setVisibility(View.GONE);
                }
                break;
            // An unknown menuId leaves every row as it was. The sub-menu is still shown and the
            // flags below are still set.
            default:
                break;
        }
        // The sub-menu replaces the main menu. Both visibilities are switched together, so only
        // one of the two is ever shown after this method.
        findViewById(R.id.sub_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.main_menu).setVisibility(View.GONE);
        LinearLayout mSub1 = findViewById(R.id.tv_submenu_1);
        // Focus is requested only when the first sub-menu row is visible, because a view that is
        // GONE cannot take focus.
        if (mSub1.getVisibility() == View.VISIBLE)
            mSub1.requestFocus();

        // These flags are set after the views are switched, on every path, including the default
        // case and the options menu with no entries.
        subMenuOpen = true;
        flipped = false;
    }

    private void showSleeping(boolean alternativeMenu) {
        // Showing the sleeping screen and the screensaver both clear compact and altMenuShown,
        // so only one of the two flags is ever set at a time.
        altMenuShown = alternativeMenu;
        compact = false;
        ImageView sleepingScreen = findViewById(R.id.sleeping);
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
     * Maps the touch position onto a row index and clamps it to 0..contrastLevels.length-1, so touches
     * outside the frame select the first or last row. With 10 row sizes, frame X 0, height 1000
     * and a touch at 250, this gives row 2, sent as applyOrder(102).
     */
    private void selectByTouch(int coordinates) {
        //Map the touch position to a row index
        int chart = (int)((coordinates - mainFrame.getX()) / mainFrame.getHeight() * contrastLevels.length);
        chart = Math.max(chart, 0);
        chart = Math.min(chart, contrastLevels.length-1);
        // The row index is offset by 100 before it goes to applyOrder.
        applyOrder(chart + 100, false);
    }

    private void showScreensaver(boolean readyToWork) {
        this.compact = readyToWork;
        this.altMenuShown = false;
        final ImageView screenSaver = findViewById(R.id.screensaver);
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
        if (defaultUnit != 55 && defaultUnit != 56)
            lastMenu = defaultUnit;
        else
            if (position != 55 && position != 56)
                lastMenu = position;

        // The previous defaultUnit is read above, so it must be overwritten only after
        // lastMenu is decided.
        defaultUnit = position;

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
                labels = ChartData.contrastLogLabels;
                break;
            case 56:
                labels = ChartData.contrastPercentLabels;
                break;
        }

        // Labels are read one after another from this start index, one per visible column. The
        // start index plus visibleCount must not exceed the length of the chosen label array.
        int index = contrastEnabled ? colIndex : defaultRow;
        for (int column = 0; column < textViews.size(); column++) {
            // With visibleCount at its initial -1, every column is hidden.
            if (column < visibleCount)
                textViews.get(column).setText(labels[index++]);
            else
                textViews.get(column).setVisibility(View.GONE);
        }

        if (chartState != null) {
            chartState.setMode(defaultUnit);
            attachState(chartState);
        }

    }

    private void showScreensaverBitmap(boolean readyToWork) {
        this.compact = readyToWork;
        this.altMenuShown = false;
        ImageView screenSaver = findViewById(R.id.screensaver);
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
            // The state is built after compact and altMenuShown are set, so it carries the
            // screensaver state.
            attachState(new BtMessage(bitmapIndex, 93, defaultViewMode, defaultUnit, defaultFillMode, lineSize, visibleCount, dimmed, gridEnabled, altMenuShown, compact, mirrored));
        } else {
            screenSaver.setVisibility(View.GONE);
        }
    }

    private int translateRemoteKey(int keyCode) {
        if (keyMappings == null)
            return 0;
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
            return 0;
        // The index found here is used in the parallel ChartData key arrays, so they must follow
        // the same order as keyMappings. A result of 0 means the key has no chart action.
        int keyIndex = keyMappings.indexOf(keyCode);
        if (keyIndex == -1)
            return 0;
        // When no mode is stored, the empty string selects keyCodeMapOne.
        String configKeyCodes = prefs.getString("remotebuttonsmode", "");
        //Navigation keys that the selected remote mode already uses are not remapped
        if (keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_F2
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {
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
        return ChartData.keyCodeMapFive[keyIndex];
    }

    private void setSoundEnabled(boolean enabledSound) {
        soundEnabled = enabledSound;
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("beep", soundEnabled);
        // The setting is saved before the button is updated, so it is stored even on the early
        // returns below.
        prefEditor.apply();
        //The tone is only played when sound gets switched on
        if (!compactLayout) {
            Button switchSound = findViewById(R.id.submenusoundtog);
            if (!soundEnabled) {
                switchSound.setBackgroundResource(R.mipmap.icon_soundoff);
                return;
            } else
                switchSound.setBackgroundResource(R.mipmap.icon_soundon);
        } else {
            ImageButton switchSound = findViewById(R.id.tv_submenusoundtog);
            if (!soundEnabled) {
                switchSound.setImageResource(R.mipmap.icon_soundoff);
                return;
            } else
                switchSound.setImageResource(R.mipmap.icon_soundon);

        }
        playBeep();
    }

    private void showGestureInfo(boolean showDesc) {
        // Gesture info is never shown in tablet format.
        if (compactLayout)
            return;
        animateMenu = showDesc;
        Button panner = findViewById(R.id.info_gestures);
        if (showDesc) {

            //Show basic gesture info
            panner.setVisibility(View.VISIBLE);
            if (!compactLayout ) {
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

        FirebaseCrashlytics.getInstance().setCustomKey("past", usageTime);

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
                        if (altMenuShown || compact)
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

    /**
     * Sets up the chart view and the menu buttons, restores or initializes the
     * chart state and shows either the tutorial or the chart.
     */
    private void setUpViews() {
        // Preload the chart images through the screensaver view
        if (lastFlag > 1 && lastFlag < 4) {
            ImageView screensaver = findViewById(com.belvotro.OptoCharts.R.id.screensaver);

            Glide.with(this).load(Integer.valueOf(com.belvotro.OptoCharts.R.mipmap.landlotc)).apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)).into(screensaver);
            Glide.with(this).load(Integer.valueOf(com.belvotro.OptoCharts.R.mipmap.landlotco)).apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)).into(screensaver);
            Glide.with(this).load(Integer.valueOf(com.belvotro.OptoCharts.R.mipmap.charte)).apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)).into(screensaver);

            screensaver.setImageBitmap(null);
        }

        // Preferences
        soundEnabled = prefs.getBoolean("beep", true);
        // Gestures are off when casting or in the compact layout.
        final boolean useGestures = (casted||compactLayout) ? false : true;

        // The chart canvas
        chartView = new SpatialFrequencyView(this, distanceCm*10, useGestures,
                lastX, lastY, chartContainer.getWidth(), chartContainer.getHeight());

        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(chartView.getInitialWidth(), chartView.getInitialHeight());
        chartContainer.addView(chartView, viewParams);
        // The canvas stays hidden until setChartVisible shows it.
        chartView.setVisibility(View.GONE);

        // Set up menu buttons
        if (!compactLayout) {
            Button visBut = findViewById(com.belvotro.OptoCharts.R.id.submenusoundtog);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSoundEnabled(!soundEnabled);
                }
            });
            // The icon has to match the sound flag, which defaults to on when no preference is
            // stored.
            if (soundEnabled) { visBut.setBackgroundResource(com.belvotro.OptoCharts.R.mipmap.icon_soundon); }
            else { visBut.setBackgroundResource(com.belvotro.OptoCharts.R.mipmap.icon_soundoff); }

            visBut = findViewById(com.belvotro.OptoCharts.R.id.submenuscrsaver);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showScreensaver(!compact);
                }
            });

            visBut = findViewById(com.belvotro.OptoCharts.R.id.submenusleep);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSleeping(!altMenuShown);
                }
            });
            visBut = findViewById(com.belvotro.OptoCharts.R.id.submenuremote);
            visBut.setOnClickListener(remoteClickListener);
            visBut = findViewById(com.belvotro.OptoCharts.R.id.submenubtninfo);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showGestureInfo(!animateMenu); }
            });
            Button slideButton = findViewById(com.belvotro.OptoCharts.R.id.btn_slider);
            slideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The slider closes an open submenu. Otherwise it hides the chart.
                    if (subMenuOpen) {
                        hideSubMenu();
                    } else {
                        setChartVisible(false);
                    }
                }
            });
        } else {
            // Buttons of the TV layout
            ImageButton tvButton = findViewById(com.belvotro.OptoCharts.R.id.tv_submenusoundtog);
            tvButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSoundEnabled(!soundEnabled);
                }
            });
            if (soundEnabled) tvButton.setImageResource(com.belvotro.OptoCharts.R.mipmap.icon_soundon);
            else tvButton.setImageResource(com.belvotro.OptoCharts.R.mipmap.icon_soundoff);

            findViewById(com.belvotro.OptoCharts.R.id.tv_submenuscrsaver).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showScreensaver(!compact);
                }
            });

            findViewById(com.belvotro.OptoCharts.R.id.tv_submenusleep).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSleeping(!altMenuShown);
                }
            });
            findViewById(com.belvotro.OptoCharts.R.id.tv_submenuremote).setOnClickListener(remoteClickListener);
        }

        chartImage = findViewById(com.belvotro.OptoCharts.R.id.lower_pointer);
        showGestureInfo(false);

        // This reads the container's current width and height. If the container is not measured
        // yet, every level gets 0 columns and the no-space toast follows. It must run before the
        // logging and the row-skipping below, which read ajCycle and counts.
        computeLayout();

        FirebaseCrashlytics.getInstance().setCustomKey("maximums", "Hor: " + Arrays.toString(ajCycle) + ", Vir: " + Arrays.toString(counts));

        // Restore or initialize chart state
        if (savedState == null) {
            // Stored chart preferences are only read when bluetoothReady is set. Otherwise fixed
            // defaults are used.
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
            // The customSettings resource always forces unit 52, whatever was stored.
            if (getResources().getBoolean(com.belvotro.OptoCharts.R.bool.customSettings)) { defaultUnit = 52; }
            lastMenu = defaultUnit;
            defaultRow = prefs.getInt("defaultrow", 7);
            // Contrast modes 2 and 3 use shorter tables, so the stored row is clamped to their
            // last index.
            if (contrastMode == 2) { defaultRow = Math.min(defaultRow, ChartData.shortDecimalValues.length - 1); }
            else if (contrastMode == 3) { defaultRow = Math.min(defaultRow, ChartData.extendedDecimalValues.length - 1); }
            clickedItem = getIntent().getIntExtra("clicked", 0);
        } else {

            // -1 marks a missing saved row, and the stored preference is used instead.
            defaultRow = savedState.getInt("defaultrow", -1);
            if (defaultRow < 0) { defaultRow = prefs.getInt("defaultrow", 7); }
            if (contrastMode == 2) { defaultRow = Math.min(defaultRow, ChartData.shortDecimalValues.length - 1); }
            else if (contrastMode == 3) { defaultRow = Math.min(defaultRow, ChartData.extendedDecimalValues.length - 1); }
            chartType = savedState.getInt("defaultchart", 12);
            defaultViewMode = savedState.getInt("defaultviewmode", 31);
            defaultFillMode = savedState.getInt("defaultfillmode", 41);
            defaultUnit = savedState.getInt("defaultunit", 51);
            if (getResources().getBoolean(com.belvotro.OptoCharts.R.bool.customSettings)) { defaultUnit = 52; }
            contrastEnabled = savedState.getBoolean("isContrast", false);
            if(chartType == 19) {
                customChartIndex = savedState.getInt("currentfont", 1);
                CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.load(this, customChartIndex);
                // With an empty custom alphabet, setup stops here. The chart set, labels, chart
                // display and menu are then never set up.
                if(settings.getAlphabet().isEmpty()) {
                    AppUtils.showToast(this, getString(com.belvotro.OptoCharts.R.string.no_custom_optotypes_here));
                    return;
                }
                baseSizeX = settings.getScale();
                customEndSize = settings.getOffsetY();
                baseSizeY = settings.getOffsetX();
                letterSet = settings.getAlphabet();
                blankMode = true;
            }
        }
        // This override runs after both the fresh and the restored paths, so it wins over saved
        // state.
        if (getResources().getBoolean(com.belvotro.OptoCharts.R.bool.customSettings)) { defaultViewMode = 34; defaultFillMode = 41; }

        updateDisplayedItems();

        setLabelSet(defaultUnit);

        // Skip rows that do not fit on the screen
        while( (ajCycle[defaultRow] == 0 || counts[defaultRow] == 0) && defaultRow < contrastLevels.length-1 ) {
            defaultRow++;
        }
        // If even the last level does not fit, nothing is applied and contrastValue keeps its
        // earlier value.
        if( defaultRow == contrastLevels.length-1 && (ajCycle[defaultRow] == 0 || counts[defaultRow] == 0) ) {
            Toast.makeText(this, com.belvotro.OptoCharts.R.string.no_space, Toast.LENGTH_SHORT).show();
        } else {
            contrastValue = contrastLevels[defaultRow];
            applyChartConfig();
        }
        hasShownHint = true;

        int intentShortcut = getIntent().getIntExtra("shortcut", 0);
        // The tutorial only starts in the full layout, outside debug mode, with no shortcut and
        // while the preference is still on.
        if (!compactLayout && !debugMode && intentShortcut == 0 && prefs.getBoolean("tutorial", true)) {
            startTutorial();
        } else {
            setChartVisible(!compactLayout);
            if (!compactLayout) { populateMenu(1); }
        }

        // A shortcut runs only on a fresh start, so restoring saved state does not replay it.
        if (intentShortcut > 0 && savedState == null) { handleKey(intentShortcut, false); }
    }

    /**
     * Pre-computes layout geometry for the chart grid.
     * For each size level, calculates how many chart cells fit
     * horizontally and vertically based on the container size, the cell
     * scaling factor (basicSizeX / size level), and maximum grid limits.
     */
    private void computeLayout() {
        ajCycle = new int[contrastLevels.length];
        counts = new int[contrastLevels.length];
        rowCounts = new int[contrastLevels.length];
        fontCounts = new int[contrastLevels.length][ChartData.contrastValues.length];
        chartIds = new int[contrastLevels.length];
        heights = new int[contrastLevels.length];
        nextHeights = new int[contrastLevels.length];
        int containerWidth = chartContainer.getWidth();
        int containerHeight = chartContainer.getHeight();
        float[] spasX = new float[contrastLevels.length];
        for (int i = 0; i < contrastLevels.length; i++) {
            // A zero level is never divided by. All of its entries stay 0, so it counts as not
            // fitting.
            if (contrastLevels[i] == 0.0f) {
                chartIds[i] = 0;
                heights[i] = 0;
                ajCycle[i] = 0;
                rowCounts[i] = 0;
            } else {
                int chartDim = (int) (basicSizeX / contrastLevels[i]);
                chartIds[i] = chartDim;
                int chartDimY = (int) (basicSizeY / contrastLevels[i]);
                // This is the height of the next smaller level. The last level uses its own
                // height.
                int dimDivYNext = i + 1 >= contrastLevels.length ? (int) (basicSizeY / contrastLevels[i]) : (int) (basicSizeY / contrastLevels[i + 1]);
                heights[i] = chartDimY;
                nextHeights[i] = dimDivYNext;
                // This is the vertical step of one row: the next level's height times (spacing +
                // 1), so it is doubled when spacing is 1.
                spasX[i] = (defaultSpacing + 1) * dimDivYNext;
                int divCount = 0;
                // Counts the columns that fit, capped at 10. Each step covers one cell plus
                // spacing gaps, and the start offset leaves no gap before the first cell. For
                // example, with spacing 1, a 100 px cell and a 500 px width, the cursor takes -99
                // and 101 and stops at 301, so there are 2 columns.
                for (int cursorX = 1-defaultSpacing*chartDim; containerWidth > cursorX + chartDim + defaultSpacing*chartDim && divCount < 10; cursorX += (defaultSpacing + 1)*chartDim) { divCount++; }
                ajCycle[i] = divCount;
                // This is only set while still 0. A value from an earlier call is kept, and a
                // level at index 0 can be overwritten by a later one.
                if (divCount >= this.maxColumns && anchorIndex == 0) {
                    anchorIndex = i;
                }
                int divCountY = 0;
                for (int cursorY = 1-defaultSpacing*chartDimY; containerHeight > cursorY + chartDimY + defaultSpacing*chartDimY && divCountY < 10; cursorY += (defaultSpacing + 1)*chartDimY) { divCountY++; }
                rowCounts[i] = divCountY;
                if (divCountY >= maxRows && anchorRow == 0) {
                    anchorRow = i;
                }
            }
        }

        for (int i2 = 0; i2 < contrastLevels.length; i2++) {
            // A level taller than the container, or a zero level, shows no rows, so the
            // row-skipping in setUpViews passes over it.
            if (containerHeight < heights[i2] || contrastLevels[i2] == 0.0f) {
                counts[i2] = 0;
            } else {
                int trackY = (int) spasX[i2];
                int row = i2;
                int visibleRows = 1;
                // Stacks the following rows' vertical steps under this one while they still fit.
                // For example, with a 1000 px height and 300 px steps, the total goes 300, 600,
                // 900 and then 1200, giving 3 visible rows.
                while (containerHeight > trackY && visibleRows < contrastLevels.length && row < contrastLevels.length - 1) {
                    row++;
                    trackY += (int) spasX[row];
                    if (containerHeight > trackY) {
                        visibleRows++;
                    }
                }
                // A row can never show more rows than remain from it to the last level.
                counts[i2] = Math.min(visibleRows, contrastLevels.length - i2);
            }
        }
        int nFonts = ChartData.contrastValues.length;
        for (int i3 = 0; i3 < contrastLevels.length; i3++) {
            // Every font index gets the same count: this level's row count, capped at the number
            // of fonts.
            for (int f = 0; f < nFonts; f++) { fontCounts[i3][f] = Math.min(rowCounts[i3], nFonts); }
        }
    }

    /**
     * Applies the current chart configuration to the visible views,
     * choosing the rendering path by the range of the chart type.
     */
    private void applyChartConfig() {
        // Log chart parameters for crash reporting
        FirebaseCrashlytics.getInstance().setCustomKey("current_vaindex", defaultRow);
        FirebaseCrashlytics.getInstance().setCustomKey("current_chart", chartType);
        FirebaseCrashlytics.getInstance().setCustomKey("current_view", defaultViewMode);
        // Types 11 to 20 use the chart path. Types 21 to 30 and 96 to 99 use the overlay path. Any
        // other type renders nothing, but it is still recorded as the previous chart.
        if (chartType > 10 && chartType <= 20) {
            resetChart();
            render();
            lastCode = chartType;
        } else if (chartType > 20 && chartType <= 30 || chartType > 95 && chartType <= 99) {
            hideAllViews();
            showChart();
        }
        previousChart = chartType;
    }

	private void render() {

		//Set chart look depending on the selected chart type

		boolean customChart = (imageLoadMode == 4) && (!contrastEnabled) && (chartType != 19 && chartType != 18);
		// Custom drawing needs imageLoadMode 4, no contrast mode, and a type other than 18 or 19. Any
		// type without a case below turns customChart back off, so the stock drawables are used.
		if (customChart) {
			switch (chartType) {

				case 11:
					customLook = 11;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "abcd";
					break;
				case 12:
					customLook = 12;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "egik";
					break;
				case 13:
					customLook = 13;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "efghijkl";
					break;
				case 14:
					customLook = 14;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "CDEHKNORSVZ";
					break;
				case 15:
					customLook = 15;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "23456789";
					break;
				case 16:
					customLook = 16;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "rstuvw";
					break;
				case 17:
					customLook = 17;
					baseSizeX = 1.01F;
					customEndSize = 0.0F;
					baseSizeY = 0.0F;
					letterSet = "mnopq";
					break;
				default:
					customChart = false;
					break;

			}

		}
		// An IndexOutOfBoundsException anywhere below ends the render after printing its trace.
		// Views already placed or hidden keep that state, and no state is passed on.
		try {

			
			ArrayList<ChartCell> sequence = new ArrayList<>();

			// Assign chart, letter, and font limit size

			// These view modes show only one line
			if (defaultViewMode != 34 && defaultViewMode != 32) {

				// In contrast mode the line count is capped so that colIndex + line never
				// runs past contrastValues. Otherwise an earlier visibleCount is kept unless
				// alwaysFull is set or it is still -1. Either way it is capped by maxRows and by
				// the rows left in counts[defaultRow].
				visibleCount = contrastEnabled ? Math.min(maxRows, Math.min(fontCounts[defaultRow][colIndex], ChartData.contrastValues.length - colIndex)) : !alwaysFull && visibleCount != -1 ? Math.min(visibleCount, Math.min(maxRows, counts[defaultRow])) : Math.min(maxRows, counts[defaultRow]);

			} else
				visibleCount = 1;


			setRemovedScreen = defaultFillMode == 43 ;
			setEqualized = defaultFillMode == 44 && (!contrastEnabled);

			int charWidth;
			int setGridModeGap;

			// With size equalization, the common character width is assigned per line below
			charWidth = setEqualized ? 0 : chartIds[defaultRow];

			setGridModeGap = setEqualized ? 0 : charWidth * defaultSpacing;

			// Assign interline spacing for size equalized charts
			int interlineGap = (setEqualized && defaultRow >= anchorRow) ? heights[anchorRow] * defaultSpacing : 0;

			//Find total chart character height
			int totalHeight;
			if (contrastEnabled) {
				// Every contrast line has the first line's height h, with a gap of h *
				// defaultSpacing between lines. For n lines this is h * (n * (s + 1) - s). For
				// example, h 40, n 3, s 1 gives 40 * 5 = 200, which is 3 lines of 40 plus 2 gaps
				// of 40.
				totalHeight = heights[defaultRow] * (visibleCount * (defaultSpacing + 1) - defaultSpacing);

			} else {

				totalHeight = 0;
				for (int i = 0; i < visibleCount; i++) {

					totalHeight += (setEqualized && interlineGap > 0) ? ((heights[defaultRow + i]) + interlineGap) : ((heights[defaultRow + i]) + (nextHeights[defaultRow + i]) * defaultSpacing);
				}
				// Removes the gap added after the last line, so only the gaps between lines count
				// toward the height.
				totalHeight = (setEqualized && interlineGap > 0) ? (totalHeight - interlineGap) : (totalHeight - (nextHeights[defaultRow + visibleCount - 1]) * defaultSpacing);

			}
			// Centers the block vertically. The margin goes negative when the lines are taller
			// than the container.
			int marginTop = (int) ((chartContainer.getHeight() - totalHeight) * 0.5);

			Random r = new Random();
			float[] rotationArray = new float[]{};

			ArrayList<Integer> sequencedIndices = new ArrayList<>();

			// Assign character image rotation angles depending on chart type
			if (chartType == 12 || chartType == 11) {
				rotationArray = new float[]{0, 90, 180, 270};

				for (int i = 0; i < rotationArray.length; i++) {
					sequencedIndices.add(i);

				}


			} else if (chartType == 13) {
				rotationArray = new float[]{0, 45, 90, 135, 180, 225, 270, 315};

				for (int i = 0; i < rotationArray.length; i++) {
					sequencedIndices.add(i);


				}

			} else {
				for (int i = 0; i < activeChartSet.length; i++) {
					sequencedIndices.add(i);

				}

			}

			// With no character indices nothing can be drawn. This return also keeps r.nextInt(0)
			// from being reached, and the IllegalArgumentException it throws would not be caught
			// below.
			if (sequencedIndices.size() == 0)
				return;

			// Create and arrange all necessary image views to get the desired layout
			int optoImageCount = 0;
			int textViewCount = 0;
			// Despite its name, col counts lines. Lines after the first that match no branch below
			// keep the previous line's lineSize.
			for (int col = 0; col < visibleCount; col++) {

				// Assign line character count

				// These view modes show 1 character per line
				if (defaultViewMode == 34 || defaultViewMode == 33)
					lineSize = 1;
				else if (col == 0)
					lineSize = Math.min(maxColumns, ajCycle[defaultRow]);

					// Other lines (except the uppermost) depend on the line stagger or equalized size
				else if (defaultFillMode == 42 && (!contrastEnabled))
					lineSize = Math.min(maxColumns, ajCycle[defaultRow + col]);
				else if (setEqualized) {
					lineSize = Math.min(maxColumns, ajCycle[defaultRow + col]);
				}


				if (col > 0)
					marginTop += contrastEnabled ? Math.round(heights[defaultRow] * (defaultSpacing + 1)) : ((setEqualized && interlineGap > 0) ? Math.round(heights[defaultRow] + interlineGap) : (Math.round(heights[defaultRow + col - 1]) + Math.round(heights[defaultRow + col] * defaultSpacing)));


				int charWidth0 = chartIds[defaultRow + col];
				int charHeight0 = heights[defaultRow + col];

				// In contrast mode, all lines use the size of the first line
				if (contrastEnabled) {
					charWidth0 = chartIds[defaultRow];
					charHeight0 = heights[defaultRow];
				}

				//Assign equal character sizes with size equalization
				if (setEqualized && defaultRow + col >= anchorIndex) {
					// The common width is fixed once, at the first line at or past
					// anchorIndex. Later lines reuse it.
					if (charWidth == 0) {
						charWidth = chartIds[anchorIndex];
						setGridModeGap = defaultSpacing * charWidth;
					}

				}

				// For letter stagger, assign left margin depending on line character size and character count
				int marginLeft;
				// Centers a line of equal-width slots, then shifts each character to the middle of
				// its slot. For example, a width of 1000, charWidth 100, 5 columns and a gap of
				// 100 give (1000 - 900) / 2 = 50. A charWidth0 of 80 adds 10.
				if (setEqualized && charWidth > 0)
					marginLeft = (((chartContainer.getWidth()) - ((charWidth * lineSize) + (setGridModeGap * (lineSize - 1)))) / 2) + ((charWidth - charWidth0) / 2);
				else if (setRemovedScreen && !contrastEnabled)
					marginLeft = (((chartContainer.getWidth()) - ((charWidth * lineSize) + (setGridModeGap * (lineSize - 1)))) / 2) + ((charWidth - charWidth0) / 2);
				else {

					// The gap scales with the line's own character width. For example, a width of
					// 1000, charWidth0 100, 4 columns and spacing 1 give (1000 - 700) / 2 = 150.
					marginLeft = ((chartContainer.getWidth()) - (charWidth0 * lineSize + (lineSize - 1) * defaultSpacing * charWidth0)) / 2;


				}


				//Assign dependent copy of the chart character indices
				ArrayList<Integer> chartTypeDup = new ArrayList<>(sequencedIndices);


				//Fill line with letters depending on character count
				for (int ii = 1; ii <= lineSize; ii++) {

					ChartCell view = contrastEnabled ? new ChartCell(col + 1, ii, (colIndex + col), 0, 0) : new ChartCell(col + 1, ii, defaultRow + col, 0, 0);


					// Picked indices are removed from the per-line copy, so no character repeats
					// within a line until the pool runs out. The pool is then refilled.
					if (chartTypeDup.size() == 0) {
						chartTypeDup = new ArrayList<>(sequencedIndices);

					}

					//Randomly select chart letters, avoiding the most recent ones
					int index = r.nextInt(chartTypeDup.size());

					int letterRepeatCount = 0;
					// Redraws up to 10 times to avoid the last two picks. After that a repeat is
					// accepted. recentPicks is a field, so this avoidance carries across lines
					// and renders.
					while (recentPicks.contains(chartTypeDup.get(index)) && letterRepeatCount < 10) {
						index = r.nextInt(chartTypeDup.size());
						letterRepeatCount++;
					}

					recentPicks.add(chartTypeDup.get(index));

					// Keeps only the two most recent picks.
					if (recentPicks.size() > 2)
						recentPicks.remove(0);

					int rand = chartTypeDup.get(index);

					//Remove assigned chart character index from dependent copy of chart character array
					chartTypeDup.remove(index);


					// Instantiate new image view if none is left to reuse
					if (imageViews.size() == optoImageCount) {

						// This local shadows the imageViews field, which is reached as
						// this.imageViews.
						ImageView imageHolder = new ImageView(this);

						imageHolder.setScaleType(ImageView.ScaleType.FIT_XY);

						if (chartType == 12) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {

								loadChartImage(imageHolder, R.drawable.chart_landlotc);
								float sequencedRand = rotationArray[rand];

								imageHolder.setRotation(sequencedRand);
							}
						} else if (chartType == 11) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {
								loadChartImage(imageHolder, R.drawable.chart_e);
								float sequencedRand = rotationArray[rand];

								imageHolder.setRotation(sequencedRand);
							}

						} else if (chartType == 13) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {
								float sequencedRand = rotationArray[rand];
								view.setRotation((int) sequencedRand);

								//Assign character and rotation to the image view that displays landolt C
								if (sequencedRand == 45 || sequencedRand == 135 || sequencedRand == 225 || sequencedRand == 315) {

									loadChartImage(imageHolder, R.drawable.chart_landlotc_o);
									// Diagonal angles use the _o drawable turned a further 45
									// degrees. The cell still records the angle that was picked.
									imageHolder.setRotation(sequencedRand + 45);
								} else {
									loadChartImage(imageHolder, R.drawable.chart_landlotc);
									imageHolder.setRotation(sequencedRand);

								}
							}

						} else {
							if (blankMode) {
								imageHolder.setImageResource(android.R.color.transparent);
								imageHolder.setRotation(0);

							} else {
								if (customChart) {
									drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);


								} else {
									loadChartImage(imageHolder, activeChartSet[rand]);
									imageHolder.setRotation(0);
									view.setCharIndex(rand);
								}
							}

						}

						// For type 13 the cell's rotation was already set to the picked angle.
						// That angle can differ from the image rotation.
						if (chartType != 13) {
							view.setRotation((int) imageHolder.getRotation());

						}
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(charWidth0, charHeight0);
						// For quarter turns the layout box swaps width and height.
						if (imageHolder.getRotation() == 90 || imageHolder.getRotation() == 270)
							lp = new FrameLayout.LayoutParams(charHeight0, charWidth0);
						lp.setMargins(marginLeft, marginTop, 0, 0);

						//In contrast mode, assign the line contrast to characters
						if (contrastEnabled)
							imageHolder.setAlpha(ChartData.contrastValues[colIndex + col]);
						else
							imageHolder.setAlpha(1.0f);

						// For mirror setting, flip character horizontally
						if (mirrored)
							imageHolder.setScaleX(-1.0f);

						chartContainer.addView(imageHolder, lp);
						imageHolder.requestLayout();

						this.imageViews.add(imageHolder);


						// Only the first image ever created gets this listener. Reused views keep
						// it, so moveCursor runs whenever that view is laid out again.
						if (optoImageCount == 0) {
							imageHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
									moveCursor(0, 0, 0);
								}

							});

						}

					} else {

						ImageView imageHolder = this.imageViews.get(optoImageCount);

						if (chartType == 12) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {
								loadChartImage(imageHolder, R.drawable.chart_landlotc);

								float sequencedRand = rotationArray[rand];
								imageHolder.setRotation(sequencedRand);
							}
						} else if (chartType == 11) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {
								loadChartImage(imageHolder, R.drawable.chart_e);

								float sequencedRand = rotationArray[rand];
								imageHolder.setRotation(sequencedRand);
							}

						} else if (chartType == 13) {
							if (customChart) {
								drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);

							} else {
								float sequencedRand = rotationArray[rand];
								view.setRotation((int) sequencedRand);


								if (sequencedRand == 45 || sequencedRand == 135 || sequencedRand == 225 || sequencedRand == 315) {

									loadChartImage(imageHolder, R.drawable.chart_landlotc_o);
									imageHolder.setRotation(sequencedRand + 45);
								} else {
									loadChartImage(imageHolder, R.drawable.chart_landlotc);

									imageHolder.setRotation(sequencedRand);
								}

							}

						} else {
							if (blankMode) {

								imageHolder.setImageResource(android.R.color.transparent);

								imageHolder.setRotation(0);
							} else {
								if (customChart) {
									drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);


								} else {
									loadChartImage(imageHolder, activeChartSet[rand]);
									imageHolder.setRotation(0);
									view.setCharIndex(rand);
								}
							}

						}

						if (contrastEnabled)
							imageHolder.setAlpha(ChartData.contrastValues[colIndex + col]);
						else
							imageHolder.setAlpha(1.0f);


						// In the reuse path, custom charts also leave the cell rotation unset.
						if (chartType != 13 && !customChart)

							view.setRotation((int) imageHolder.getRotation());


						// Reused views may have been hidden by an earlier line or render.
						imageHolder.setVisibility(View.VISIBLE);

						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(charWidth0, charHeight0);
						if (imageHolder.getRotation() == 90 || imageHolder.getRotation() == 270)
							lp = new FrameLayout.LayoutParams(charHeight0, charWidth0);
						lp.setMargins(marginLeft, marginTop, 0, 0);

						imageHolder.setLayoutParams(lp);
						imageHolder.requestLayout();

					}


					// Limit markers are drawn only after the build has finished and outside
					// contrast mode. Otherwise lastIndex -1 makes the cleanup below hide
					// every auxiliary image.
					if (isFinished && !(contrastEnabled))
						addCrowdingLimit(col, ii, marginTop, marginLeft, charWidth0, charHeight0);
					else lastIndex = -1;

					if (blankMode) {
						placeCustomOptotype(col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0);
					}


					// Equalized and removed-screen lines step by the common slot width. Other
					// lines step by the character's own width times (defaultSpacing + 1).
					if ((setEqualized && setGridModeGap > 0) || (setRemovedScreen && !(contrastEnabled)))
						marginLeft += charWidth0 + setGridModeGap + (charWidth - charWidth0);
					else
						marginLeft += charWidth0 * (defaultSpacing + 1);

					// Remember the index of the first image of each line

					if (ii == 1) {
						// Stores the index of each line's first image and zeroes the next entry as
						// a terminator. chartOrder holds 11 entries, so at most 10 lines fit.
						chartOrder[col] = optoImageCount;
						chartOrder[col + 1] = 0;


					}
					optoImageCount++;


					sequence.add(view);

				}

				TextView textHolder = obtainTextLine(col, marginTop, charHeight0);

				//Assign the line label and, in these view modes, the unit labels
				textHolder.setText(contrastEnabled ? labels[colIndex + col] : labels[defaultRow + col]);
				if (defaultViewMode == 34 || defaultViewMode == 32) {

					// Unit labels are drawn only in the single-line view modes 34 and 32.
					String agent = (getResources().getString(R.string.agent));
					agent.equals("Northwind");
					boolean customWords = this.showUnitTitles;

					int lineHeight = textHolder.getHeight();

					if (contrastEnabled) {
						textViewCount++;
						if (defaultUnit == 55) {
							if (customWords) {
								TextView topLabel = obtainTextLine(textViewCount, marginTop - Math.round(lineHeight), charHeight0);
								topLabel.setText("CSLog");
								textViewCount++;

								TextView topLabel2 = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								topLabel2.setText(R.string.percent);
								textViewCount++;


								TextView labelP = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 2.5F), charHeight0);
								labelP.setText(ChartData.contrastPercentLabels[colIndex]);

							} else {
								TextView labelP = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								labelP.setText(ChartData.contrastPercentLabels[colIndex]);

							}

						} else {
							if (customWords) {
								TextView topLabel = obtainTextLine(1, marginTop - Math.round(lineHeight), charHeight0);
								topLabel.setText(R.string.percent);
								textViewCount++;


								TextView topLabel2 = obtainTextLine(2, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								topLabel2.setText("CSLog");
								textViewCount++;

								TextView labelP = obtainTextLine(3, marginTop + Math.round(lineHeight * 2.5F), charHeight0);
								labelP.setText(ChartData.contrastLogLabels[colIndex]);


							} else {
								TextView label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								label.setText((ChartData.contrastLogLabels[colIndex]));
							}

						}

					} else if (!(setMyoPro)) {
						int lowerShift = 0;
						if (customWords) {
							textViewCount++;
							lowerShift = marginTop - Math.round(lineHeight);

							TextView topLabel = obtainTextLine(textViewCount, marginTop - Math.round(lineHeight), charHeight0);
							if (defaultUnit == 51)

								topLabel.setText(getString(R.string.feet));
							else if (defaultUnit == 52)

								topLabel.setText(getString(R.string.meters));

							else if (defaultUnit == 53)

								topLabel.setText(getString(R.string.decimal));

							else
								topLabel.setText("LogMAR");



						}

						// Each unit code is matched as a substring of the stored list. The default
						// list contains all four codes.
						String SystemFour = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
						int labelIndex2 = 1;

						// Extra unit lines appear in this order, skipping the unit already shown:
						// decimal, meters, feet, LogMAR.
						int[] labelLoc = new int[]{53, 52, 51, 54};
						for (int i : labelLoc) {
							if (i != defaultUnit && SystemFour.contains(String.valueOf(i))) {

								textViewCount++;
								if (customWords) {
									TextView label;

									switch (i) {

										case 51:

											// With titles, each unit is a block of two lines: the
											// title, then the value one lineHeight lower. Blocks
											// are 2.5 line heights apart, counted by labelIndex2.
											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);

											label.setText(R.string.feet);
											textViewCount++;
											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);


											label.setText((chartDescriptions[defaultRow]));
											break;
										case 52:


											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);

											label.setText(R.string.meters);
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);


											label.setText((chartNames[defaultRow]));
											break;
										case 53:


											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);

											label.setText(R.string.decimal);
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);

											label.setText((decimalLabels[defaultRow]));
											break;
										case 54:
											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);
											label.setText("LogMAR");
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);
											label.setText((labelsFourth[defaultRow]));
											break;

									}
									labelIndex2++;

								} else {
									TextView label;

									switch (i) {
										case 51:


											// Without titles, the offset grows with textViewCount,
											// so placement depends on how many text lines came
											// before.
											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);

											label.setText((chartDescriptions[defaultRow]));
											break;
										case 52:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);

											label.setText((chartNames[defaultRow]));
											break;
										case 53:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);
											label.setText((decimalLabels[defaultRow]));
											break;
										case 54:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);
											label.setText((labelsFourth[defaultRow]));
											break;

									}

								}

							}
						}

					}

				}

				// Hide all remaining character image views
				if (imageViews.size() > optoImageCount) {

					// This runs after every line, not only the last. Images beyond the current
					// count are hidden here, and a later line makes them visible again when it
					// reuses them.
					for (int ii = optoImageCount; ii < imageViews.size(); ii++) {
						imageViews.get(ii).setVisibility(View.GONE);
					}
				}


				// Outside blanked and custom charts, every optotype view is hidden.
				if (blankMode || customChart) {
					if (optotypeViews.size() > optoImageCount) {
						for (int ii = optoImageCount; ii < optotypeViews.size(); ii++) {
							optotypeViews.get(ii).setVisibility(View.GONE);
						}

					}
				} else {


					for (int ii = 0; ii < optotypeViews.size(); ii++)
						optotypeViews.get(ii).setVisibility(View.GONE);
				}


			}

			// Hide all remaining TextView
			if (textViews.size() > visibleCount + textViewCount) {
				for (int ii = visibleCount + textViewCount; ii < textViews.size(); ii++) {

					textViews.get(ii).setVisibility(View.GONE);
				}
			}
			// Hide all remaining auxiliary ImageView
			if (extraImages.size() > lastIndex + 1) {
				for (int ii = lastIndex + 1; ii < extraImages.size(); ii++) {
					extraImages.get(ii).setVisibility(View.GONE);
				}
			}

			setRedGreenFilter(dimmed);
			 playBeep();

			// Remember the chart type outside contrast mode
			if (!contrastEnabled) {
				// The chart type is remembered only outside contrast mode.
				lastChartOutsideContrast = chartType;

			}

			// Create BtMessage instance
			BtMessage currentState = new BtMessage(defaultRow, chartType, defaultViewMode, defaultUnit, defaultFillMode, lineSize, visibleCount, dimmed, gridEnabled, altMenuShown, compact, mirrored);


			currentState.setEntries(sequence);

			// Pass on the current state unless the chart is blanked
			if (!blankMode) attachState(currentState);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

    /**
     * Rebuilds the display for chartType. When previousChart equals chartType, movingForward
     * decides which way an image sequence steps; otherwise the sequence restarts at its first
     * image. View state from the last chart is cleared before the new one is set up.
     */
    private void showChart() {
        // Every chart starts with the red-green filter off.
        setRedGreenFilter(false);
        ImageView extraImage = findViewById(R.id.extrachart);
        // The dynamic tests and the default size below read the container's size from these.
        extraAreaHeight = chartContainer.getHeight();
        extraAreaWidth = chartContainer.getWidth();
        ImageView background = findViewById(R.id.background);
        findViewById(R.id.choicesband).setVisibility(View.GONE);
        switch (chartType) {
            case 26:
                // While an automated Ishihara run holds alertHelper, showing chart 26 again
                // returns here before any view changes, so the run's answer choices stay on
                // screen. Every other chart drops the helper.
                if (alertHelper != null)
                    return;
                break;
            default:
                alertHelper = null;
                findViewById(R.id.choices).setVisibility(View.GONE);
                break;
        }
        // Chart 97 uses chartView and every other chart uses the extra image. The one not in use
        // is hidden.
        switch (chartType) {
            case 97:
                extraImage.setVisibility(View.GONE);
                break;
            default:
                chartView.setVisibility(View.GONE);
                break;
        }
        activePlate = null;
        chartLoaded = false;
        findViewById(R.id.extrachart_dynamic).setVisibility(View.GONE);

        // Leaving chart 28 switches OKN off again. Case 28 below switches it on.
        if (lastCode == 28 && chartType != 28) {
            toggleOkn(false);
        }

        int imageRes = 0;
        // A size saved per chart type under "sizeextrachart_<type>" is reused. 0 means nothing is
        // saved, and the size is then computed below.
        int existingPx = prefs.getInt("sizeextrachart_" + String.valueOf(chartType), 0);
        int maxWidthPct = 350;
        switch (chartType) {
            case 21:
                setInvertedColors(false);
                imageRes = R.drawable.charte_astigmatism;
                maxWidthPct = 230;
                break;
            case 22:
                extraImage.setImageResource(R.drawable.charte_target);
                setInvertedColors(true);
                maxWidthPct = 115;
                break;
            case 23:
                extraImage.setImageResource(R.drawable.charte_dot);
                setInvertedColors(true);
                maxWidthPct = 23;
                break;
            case 93:
                setInvertedColors(false);
                maxWidthPct = 230;
                break;
            case 24:
                int dynamicIndex;
                // A non-negative testVariant picks the image directly and wins over swiping. It
                // is reset to -1 at the end of every call, so it applies to one display only.
                if (testVariant >= 0) {
                    dynamicIndex = testVariant;
                } else if (previousChart == 24) {
                    // Moving forward steps the index down and moving back steps it up, wrapping at
                    // both ends. With N images, forward from 0 lands on N - 1 and back from N - 1
                    // lands on 0.
                    dynamicIndex = movingForward ? (bitmapIndex - 1) : (bitmapIndex + 1);
                    if (dynamicIndex < 0)
                        dynamicIndex = ChartData.miscChartImages.length - 1;
                    else if (dynamicIndex >= ChartData.miscChartImages.length)
                        dynamicIndex = 0;
                } else {
                    dynamicIndex = 0;
                    if (compactLayout)
                        AppUtils.showToastById(this, R.string.click_rt_lft_change);
                    else
                        AppUtils.showToastById(this, R.string.swipe_rt_lft_change);
                }
                // Image 0 offers no dynamic test, so the choice buttons appear only from index 1.
                // Each index wires its own layout factory, and indices 1 and 2 share one.
                if (dynamicIndex > 0) {
                    findViewById(R.id.choices).setVisibility(View.VISIBLE);
                    findViewById(R.id.choicesband).setVisibility(View.INVISIBLE);
                    final Button btn = findViewById(R.id.choice_1);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.choice_1).requestFocus();
                        }
                    }, 200);
                    // The distance is captured when the button is wired, not when it is clicked.
                    // With "overridebinocular" set it comes from "binocdistancecm" (100 when
                    // unset); otherwise it is distanceCm as it stands now.
                    final int dist = prefs.getBoolean("overridebinocular", false) ?
                            prefs.getInt("binocdistancecm", 100) : distanceCm;
                    switch (dynamicIndex) {
                        case 5:
                            btn.setText(compactLayout ? R.string.center_start_dynamic : R.string.start_dynamic);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A dynamic test starts only on a compact layout or while
                                    // casting. Otherwise the notice dialog is shown and no layout
                                    // is built.
                                    if (compactLayout || casted) {
                                        // Container size, distance, lastX and lastY must all be
                                        // positive, because the layout is built from them. Any
                                        // zero or negative value only shows an error and leaves
                                        // activePlate and chartLoaded as they were.
                                        if (extraAreaHeight <= 0 || extraAreaWidth <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createAniseikonia1(extraImage.getWidth(), extraImage.getHeight(), extraAreaWidth, extraAreaHeight, dist, lastX, lastY);
                                            if (compactLayout)
                                                findViewById(R.id.choices).setVisibility(View.GONE);
                                            else {
                                                // On a non-compact layout the same button becomes
                                                // the end button. It reports a result only once
                                                // chartLoaded is set and a plate exists.
                                                btn.setText(R.string.end_test);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (chartLoaded && activePlate != null) {
                                                            showTestResult();
                                                        }
                                                    }
                                                });
                                            }
                                            // chartLoaded is set only after the layout is applied.
                                            // Every showChart call clears it, so the end button
                                            // ignores clicks until a test has been started again.
                                            applyExtraChart(activePlate.resetLayout());
                                            AppUtils.showToast(ChartActivity.this, getString(compactLayout ? R.string.match_size_info : R.string.match_size_info_touch));
                                            chartLoaded = true;
                                        }
                                    } else {
                                        AppUtils.showMessageDialog(ChartActivity.this, null, getString(R.string.dynamic_notice), getString(R.string.ok));
                                    }
                                }
                            });
                            break;
                        case 4:
                            btn.setText(compactLayout ? R.string.center_start_dynamic : R.string.start_dynamic);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (compactLayout || casted) {
                                        if (extraAreaHeight <= 0 || extraAreaWidth <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createVerticalAlignment(extraImage.getWidth(), extraImage.getHeight(), extraAreaWidth, extraAreaHeight, dist, lastX, lastY);
                                            if (compactLayout)
                                                findViewById(R.id.choices).setVisibility(View.GONE);
                                            else {
                                                btn.setText(R.string.end_test);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (chartLoaded && activePlate != null) {
                                                            showTestResult();
                                                        }
                                                    }
                                                });
                                            }
                                            applyExtraChart(activePlate.resetLayout());
                                            AppUtils.showToast(ChartActivity.this, getString(compactLayout ? R.string.allign_info : R.string.allign_info_touch));
                                            chartLoaded = true;
                                        }
                                    } else {
                                        AppUtils.showMessageDialog(ChartActivity.this, null, getString(R.string.dynamic_notice), getString(R.string.ok));
                                    }
                                }
                            });
                            break;
                        case 1:
                        case 2:
                            btn.setText(compactLayout ? R.string.center_start_dynamic : R.string.start_dynamic);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (compactLayout || casted) {
                                        if (extraAreaHeight <= 0 || extraAreaWidth <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createSchober(extraImage.getWidth(), extraImage.getHeight(), extraAreaWidth, extraAreaHeight, dist, lastX, lastY);
                                            if (compactLayout)
                                                findViewById(R.id.choices).setVisibility(View.GONE);
                                            else {
                                                btn.setText(R.string.end_test);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (chartLoaded && activePlate != null) {
                                                            showTestResult();
                                                        }
                                                    }
                                                });
                                            }
                                            applyExtraChart(activePlate.resetLayout());
                                            AppUtils.showToast(ChartActivity.this, getString(compactLayout ? R.string.schober_info : R.string.schober_info_touch));
                                            chartLoaded = true;
                                        }
                                    } else {
                                        AppUtils.showMessageDialog(ChartActivity.this, null, getString(R.string.dynamic_notice), getString(R.string.ok));
                                    }
                                }
                            });
                            break;
                        case 3:
                            btn.setText(compactLayout ? R.string.center_start_dynamic : R.string.start_dynamic);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (compactLayout || casted) {
                                        if (extraAreaHeight <= 0 || extraAreaWidth <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createHorizontalAlignment(extraImage.getWidth(), extraImage.getHeight(), extraAreaWidth, extraAreaHeight, dist, lastX, lastY);
                                            if (compactLayout)
                                                findViewById(R.id.choices).setVisibility(View.GONE);
                                            else {
                                                btn.setText(R.string.end_test);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (chartLoaded && activePlate != null) {
                                                            showTestResult();
                                                        }
                                                    }
                                                });
                                            }
                                            applyExtraChart(activePlate.resetLayout());
                                            AppUtils.showToast(ChartActivity.this, getString(compactLayout ? R.string.allign_info : R.string.allign_info_touch));
                                            chartLoaded = true;
                                        }
                                    } else {
                                        AppUtils.showMessageDialog(ChartActivity.this, null, getString(R.string.dynamic_notice), getString(R.string.ok));
                                    }
                                }
                            });
                            break;
                        case 6:
                            btn.setText(compactLayout ? R.string.center_start_dynamic : R.string.start_dynamic);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (compactLayout || casted) {
                                        if (extraAreaHeight <= 0 || extraAreaWidth <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createAniseikonia2(extraImage.getWidth(), extraImage.getHeight(), extraAreaWidth, extraAreaHeight, dist, lastX, lastY);
                                            if (compactLayout)
                                                findViewById(R.id.choices).setVisibility(View.GONE);
                                            else {
                                                btn.setText(R.string.end_test);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (chartLoaded && activePlate != null) {
                                                            showTestResult();
                                                        }
                                                    }
                                                });
                                            }
                                            applyExtraChart(activePlate.resetLayout());
                                            AppUtils.showToast(ChartActivity.this, getString(compactLayout ? R.string.match_size_info : R.string.match_size_info_touch));
                                            chartLoaded = true;
                                        }
                                    } else {
                                        AppUtils.showMessageDialog(ChartActivity.this, null, getString(R.string.dynamic_notice), getString(R.string.ok));
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    btn.setVisibility(View.VISIBLE);
                    findViewById(R.id.choice_2).setVisibility(View.GONE);
                    findViewById(R.id.choice_3).setVisibility(View.GONE);
                    findViewById(R.id.choice_4).setVisibility(View.GONE);
                    findViewById(R.id.choice_5).setVisibility(View.GONE);
                }
                imageRes = ChartData.miscChartImages[dynamicIndex];
                maxWidthPct = 230;
                bitmapIndex = dynamicIndex;
                setInvertedColors(false);
                setBlackBackground();
                break;
            case 25:
                int amslerIndex;
                if (previousChart == 25) {
                    // Same wrapping step as above. Entering from another chart starts at grid 0
                    // and shows the swipe hint.
                    amslerIndex = movingForward ? (bitmapIndex - 1) : (bitmapIndex + 1);
                    if (amslerIndex < 0)
                        amslerIndex = ChartData.amslerGridResources.length - 1;
                    else if (amslerIndex >= ChartData.amslerGridResources.length)
                        amslerIndex = 0;
                } else {
                    amslerIndex = 0;
                    if (compactLayout)
                        AppUtils.showToastById(this, R.string.click_rt_lft_change);
                    else
                        AppUtils.showToastById(this, R.string.swipe_rt_lft_change);
                }
                imageRes = ChartData.amslerGridResources[amslerIndex];
                maxWidthPct = 350;
                bitmapIndex = amslerIndex;
                setInvertedColors(false);
                break;
            case 26:
                if (alertHelper != null) {
                    maxWidthPct = 0;
                    break;
                }
                int ishiharaIndex;
                // Entering from another chart starts at plate 0 without a swipe hint.
                if (previousChart == 26) {
                    ishiharaIndex = movingForward ? (bitmapIndex - 1) : (bitmapIndex + 1);
                    if (ishiharaIndex < 0)
                        ishiharaIndex = ChartData.ishiharaPlates.length - 1;
                    else if (ishiharaIndex >= ChartData.ishiharaPlates.length)
                        ishiharaIndex = 0;
                } else {
                    ishiharaIndex = 0;
                }
                imageRes = ChartData.ishiharaPlates[ishiharaIndex];
                maxWidthPct = 350;
                bitmapIndex = ishiharaIndex;
                // Plate labels skip a number. Indices 0–16 show Plate 1–17, indices 17 and 25
                // clear the label, and 18–24 show Plate 18–24. Above 25 no label call is made, so
                // the previous text stays.
                if (ishiharaIndex < 17)
                    showMessage("Plate\n" + String.valueOf(ishiharaIndex + 1));
                else if (ishiharaIndex == 17 || ishiharaIndex == 25)
                    showMessage(null);
                else if (ishiharaIndex < 25)
                    showMessage("Plate\n" + String.valueOf(ishiharaIndex));
                setInvertedColors(false);
                // The test-mode choices are offered only on the first plate.
                if (ishiharaIndex == 0) {
                    findViewById(R.id.choices).setVisibility(View.VISIBLE);
                    final Button btn = findViewById(R.id.choice_1);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.choice_1).requestFocus();
                        }
                    }, 200);
                    btn.setText(getString(R.string.ishihara_manual));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.choices).setVisibility(View.GONE);
                            // Manual mode keeps alertHelper null, so swiping through plates goes
                            // on rebuilding this chart.
                            alertHelper = null;
                            AppUtils.showToast(ChartActivity.this, compactLayout ? getString(R.string.ishihara_info_box) : getString(R.string.ishihara_info));
                        }
                    });
                    btn.setVisibility(View.VISIBLE);
                    final Button btn3 = findViewById(R.id.choice_3);
                    btn3.setText(getString(R.string.ishihara_autocomplete));
                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The automated modes need bluetoothReady set and controlsEnabled off.
                            // Otherwise the pro dialog is shown and no helper is created.
                            if (!bluetoothReady || controlsEnabled) {
                                showProDialog(getString(R.string.color_vision_test));
                            } else {
                                findViewById(R.id.choices).setVisibility(View.GONE);
                                // Once alertHelper is non-null, later calls for chart 26 return at
                                // the top of showChart, leaving the test's own choices in charge.
                                // choice_3 starts the full test and choice_2 the short one.
                                alertHelper = new IshiharaTest();
                                showColorChoices();
                            }
                        }
                    });
                    btn3.setVisibility(View.VISIBLE);
                    final Button btn2 = findViewById(R.id.choice_2);
                    btn2.setText(getString(R.string.ishihara_autofast));
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!bluetoothReady || controlsEnabled) {
                                showProDialog(getString(R.string.color_vision_test));
                            } else {
                                findViewById(R.id.choices).setVisibility(View.GONE);
                                alertHelper = IshiharaTest.createShortTest();
                                showColorChoices();
                            }
                        }
                    });
                    btn2.setVisibility(View.VISIBLE);
                    findViewById(R.id.choice_4).setVisibility(View.GONE);
                    findViewById(R.id.choice_5).setVisibility(View.GONE);
                }
                break;
            case 97:
                // The same grating chart with no new test requested continues its sequence one
                // step in the swipe direction. No new test means testVariant equals the current
                // test or is not positive. Anything else restarts the sequence through
                // setTestType.
                if (lastCode == 97 && (chartView.getTestName() == testVariant || testVariant <= 0)) {
                    if (chartView.hasMoreSteps()) {
                        chartView.animate(movingForward);
                        showMessage(String.valueOf(chartView.getCpd()) + " cpd");
                    } else
                        AppUtils.showToastById(this, R.string.no_space);
                } else {
                    chartView.setTestType(testVariant);
                    if (chartView.hasMoreSteps()) {
                        showMessage(String.valueOf(chartView.getCpd()) + " cpd");
                        // The explanation dialog appears only when a test starts, and only on
                        // compact layouts or while casting. Test 3 gets the grating text and every
                        // other test the preferential text.
                        if (compactLayout || casted)
                            AppUtils.showMessageDialog(ChartActivity.this, null, testVariant == 3 ? getString(R.string.grating_info) : getString(R.string.preferential_info), getString(R.string.ok));
                    } else
                        AppUtils.showToastById(this, R.string.no_space);
                }
                chartView.setVisibility(View.VISIBLE);
                break;
            case 98:
                // pick a random image, retrying to avoid showing the current one again
                int randIndex = new Random().nextInt(5);
                if (randIndex == bitmapIndex)
                    randIndex = new Random().nextInt(5);
                // At most three draws are made, and the third is kept even if it repeats the
                // current image. The clamp holds the index within 0–4, the same range nextInt(5)
                // yields.
                randIndex = Math.max(0, Math.min(4, randIndex != bitmapIndex ? randIndex : new Random().nextInt(5)));
                extraImage.setImageResource(ChartConstants.rawIds[randIndex]);
                maxWidthPct = 240;
                setInvertedColors(false);
                bitmapIndex = randIndex;
                break;
            case 27:
                if (previousChart == 27) {
                    // The duochrome chart steps stage rather than bitmapIndex. Stage is not reset
                    // when another chart is shown in between, so coming back resumes at the last
                    // duochrome image. The swipe hint appears only when stage is 0.
                    int duochromeIndex = movingForward ? (stage - 1) : (stage + 1);
                    if (duochromeIndex < 0)
                        duochromeIndex = ChartData.duochromeReadyResources.length - 1;
                    else if (duochromeIndex >= ChartData.duochromeReadyResources.length)
                        duochromeIndex = 0;
                    stage = duochromeIndex;
                } else if (stage == 0) {
                    if (compactLayout)
                        AppUtils.showToastById(this, R.string.click_rt_lft_change);
                    else
                        AppUtils.showToastById(this, R.string.swipe_rt_lft_change);
                }
                imageRes = ChartData.duochromeReadyResources[stage];
                bitmapIndex = stage;
                setInvertedColors(false);
                setBlackBackground();
                break;
            case 28:
                toggleOkn(true);
                maxWidthPct = 115;
                break;
            case 30:
                int gifIndex;
                // Same wrapping step. Entering from another chart starts at index 0 without a
                // hint.
                if (previousChart == 30) {
                    gifIndex = movingForward ? (bitmapIndex - 1) : (bitmapIndex + 1);
                    if (gifIndex < 0)
                        gifIndex = ChartData.gifResources.length - 1;
                    else if (gifIndex >= ChartData.gifResources.length)
                        gifIndex = 0;
                } else {
                    gifIndex = 0;
                }
                imageRes = ChartData.gifResources[gifIndex];
                maxWidthPct = 350;
                bitmapIndex = gifIndex;
                setInvertedColors(false);
                break;
            case 29:
                extraImage.setImageResource(R.drawable.charte_crosscylinder);
                setInvertedColors(false);
                break;
            case 96:
                extraImage.setImageResource(R.drawable.charte_crossgrid);
                setInvertedColors(false);
                maxWidthPct = 230;
                break;
            default:
                // Types with no extra image get 0 here, which the sizing below raises to a factor
                // of 20.
                maxWidthPct = 0;
                break;
        }
        // Chart 97 draws in chartView, so the extra image is neither sized nor shown.
        if (chartType != 97) {
            // On chart 26 a non-zero ishiharaSize overrides the saved size.
            if (ishiharaSize != 0 && chartType == 26)
                existingPx = ishiharaSize;
            else if (existingPx == 0)
                existingPx = Math.min((int) Math.min(extraAreaWidth, (Math.max(20, maxWidthPct)) * lastX), (int) Math.min(extraAreaHeight, (Math.max(20, maxWidthPct)) * lastY));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(existingPx, existingPx);
            // The margins center the square in the container. A side larger than the container
            // gives negative margins.
            params.setMargins((chartContainer.getWidth() - existingPx) / 2, (chartContainer.getHeight() - existingPx) / 2, 0, 0);
            extraImage.setLayoutParams(params);
            extraImage.setVisibility(View.VISIBLE);
            extraImage.requestLayout();
            // These types load imageRes through loadTinted. Types 22, 23, 29, 96 and 98 had their
            // resource set directly above, and 93 shows receivedImage.
            if (chartType == 21 || chartType == 25 || chartType == 24 || chartType == 27 || chartType == 26 || chartType == 30)
                loadTinted(extraImage, imageRes);
            else if (chartType == 93)
                Glide.with(this).load(receivedImage).into(extraImage);
        }
        // lastCode records the chart just shown, so the next call can tell continuing chart 97
        // from a fresh start and knows when to switch OKN off.
        lastCode = chartType;
        testVariant = -1;
        chartLoaded = false;
        // The current display state, including the bitmapIndex chosen above, is passed to
        // attachState after every rebuild.
        attachState(new BtMessage(bitmapIndex, chartType, defaultViewMode, defaultUnit, defaultFillMode, lineSize, visibleCount, dimmed, gridEnabled, altMenuShown,compact,mirrored));
    }

    /**
     * Order 26 is applied after the result dialog is shown.
     */
    private void showColorResult() {
        AppUtils.showTestResultDialog(this, getString(R.string.color_vision_test), alertHelper.getResultText(this), null);

        applyOrder(26, false);
    }

    private void showColorPlate() {
        ImageView image = findViewById(R.id.extrachart);

        // A value of zero or less means no plate is left, so the result is shown instead.
        int chartImage = alertHelper.nextPlate();
        if (chartImage <= 0) {
            showColorResult();
            return;
        }

        final String[] choices = alertHelper.getPlateOptions();
        // Without options the plate is not drawn, and the buttons keep their old labels and
        // listeners.
        if (choices == null)
            return;

        loadTinted(image, chartImage);
        showMessage("Plate\n" + String.valueOf(alertHelper.getPlateIndex()));

        // The five buttons read choices[0] to choices[4] with no length check, so the test must
        // give at least five options. Each listener is replaced per plate and keeps this plate's
        // options. A true answer from recordAnswer moves to the next plate; a false one ends the
        // test with the result.
        Button button1 = findViewById(R.id.choice_1);
        button1.setText(choices[0]);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertHelper.recordAnswer(choices[0]))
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
                if (alertHelper.recordAnswer(choices[1]))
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
                if (alertHelper.recordAnswer(choices[2]))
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
                if (alertHelper.recordAnswer(choices[3]))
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
                if (alertHelper.recordAnswer(choices[4]))
                    showColorPlate();
                else
                    showColorResult();
            }
        });

        button1.requestFocus();
    }

    private void showColorChoices() {
        // Without a running test there are no plates, so the buttons stay hidden.
        if (alertHelper == null)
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
        // Clears every overlay and resets dimmed and gridEnabled, so the next chart starts undimmed
        // and with an empty grid.
        setRedGreenFilter(false);

        if (imageViews.size() > 0)
            for (ImageView image : imageViews)
                image.setVisibility(View.GONE);

        if (chartImage != null)
            chartImage.setVisibility(View.GONE);

        int size = optotypeViews.size();
        if (size > 0)
            for (int i = 0; i < size; ++i)
                optotypeViews.get(i).setVisibility(View.GONE);

        if (extraImages.size() > 0)
            for (ImageView image : extraImages)
                image.setVisibility(View.GONE);

        if (textViews.size() > 0)
            for (TextView text : textViews)
                text.setVisibility(View.GONE);

        toggleOkn(false);

        ImageView viewBack = findViewById(R.id.background);
        viewBack.setImageResource(android.R.color.transparent);
        viewBack.setVisibility(View.GONE);
        dimmed = false;
        gridEnabled = false;
    }

    private void resetChart() {
        // Order 28 turned on the OKN view, so it is turned off. Any other last order may have
        // inverted the colors, which are reset.
        if (lastCode == 28)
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
        testVariant = -1;
        chartLoaded = false;
        activePlate = null;
    }

    private void navigateUp() {
        // Chart types 11 to 20 move by row, or move the selection while cursorsEnabled is on. Types 21 to
        // 30, 93 and 96 to 99 are resized instead. Other types ignore the key.
        if ((chartType > 10) && (chartType <= 20)) {
            if (!cursorsEnabled)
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
            if (!cursorsEnabled)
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
                if (!compactLayout)
                    if (event.getX() > chartContainer.getWidth()) // Select row if tap
                        // beyond chart side
                        selectByTouch((int) event.getY());
                    else
                        // Swipe in chart to toggle chart
                        setChartVisible(!flipped);
                else
                    handleKey(63, false);
                break;
            case 2:
                if (compactLayout)
                    setChartVisible(!flipped);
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
                decreaseSize();
                break;
            case 9:
                increaseSize();
                break;
            case 10:
                // Vertical swipes right of the chart step the extra unit. Inside the chart they
                // move rows or resize, as chartType allows.
                if (event.getX() > chartContainer.getWidth())
                    nextUnit();
                else
                    navigateDown(); // For charts moving vertically
                break;
            case 11:
                if (event.getX() > chartContainer.getWidth())
                    previousUnit();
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
    public void onMessage(BtMessage message) {
        Log.d("optoremote_chart", "Received message");
        // Null or unparsed messages are dropped after a debug toast.
        if ((message == null) || (!message.isParsed())) {
            AppUtils.showDebugToast(this, "Not valid");
            Log.d("optoremote_chart", "Not valid");
            return;
        }

        AppUtils.showDebugToast(this, String.valueOf(message.getType()));
        if (message.getType() == BtMessage.TYPE_VALUE) {
            handleKey(message.getMode(), false);
            Log.d("optoremote_chart", "Order");
        } else if (message.getType() == BtMessage.TYPE_IMAGE) {
            Log.d("optoremote_chart", "Received Image");
            // The bitmap is stored before order 93 is handled, so the handler can read it from
            // receivedImage. A null bitmap sends no order.
            receivedImage = message.getBitmap();
            if (receivedImage != null) {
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
            if ((altMenuShown) && (order != 65))
                showSleeping(false);
            if ((compact) && (order != 66))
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
            BtMessage msg = new BtMessage(msgStr); // See if control message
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
        if (compactLayout)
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
                remoteConnected = false;
                isFullscreen = true;
                if (!compactLayout) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.waiting));
                }

                FirebaseCrashlytics.getInstance().log("NearbyConnections: Device ready");
                return;
            case 2:
                AppUtils.showToast(this, getString(R.string.searching_connection));

                remoteConnected = false;
                isFullscreen = true;
                if (!compactLayout) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.searching));
                }

                return;
            case 3:
                AppUtils.showToast(this, getString(R.string.connecting));

                remoteConnected = false;
                isFullscreen = true;
                if (!compactLayout) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disconnected);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disconnected, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.connecting));
                }
                return;
            case 0:
                remoteConnected = false;
                isFullscreen = false;
                if (!compactLayout) {
                    if (remote != null)
                        remote.setBackgroundResource(R.drawable.ic_remote_disabled);
                } else if (remote != null) {
                    remote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_remote_disabled, 0, 0, 0);
                    remote.setText(getString(R.string.mobile_remote_control));
                }
                return;
            case 4:
                Toast.makeText(this, R.string.connected, Toast.LENGTH_SHORT).show();
                remoteConnected = true;
                isFullscreen = true;

                FirebaseCrashlytics.getInstance().log("NearbyConnections: Device connected");
                if (!compactLayout) {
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
            if (activeDialog != null){
                if (activeDialog.isShowing())
                    return;
            }
            if (activeDialog == null){
                // The dialog is created once and reused on later value-10 calls.
                activeDialog = new Dialog(this, R.style.NewDialog);
                activeDialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                activeDialog.setCancelable(true);
            }
            activeDialog.show();
        }
        else if (value == 11){
            // Value 11 closes the dialog. Any value other than 10 or 11 is ignored.
            if ((activeDialog != null) && (activeDialog.isShowing()))
                activeDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean keyDown = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyDown = true;
        }
        int keyCode = event.getKeyCode();
        // In compact layout, Enter, centre, left and right go to the framework while the choices
        // view shows on chart 26 or while alertHelper exists, instead of becoming chart actions.
        if (((chartType == 26 && compactLayout && findViewById(R.id.choices).getVisibility() == View.VISIBLE) || (alertHelper != null && compactLayout)) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return super.dispatchKeyEvent(event);
        }
        // On chart 24 in compact layout, Enter or centre shows the test result once a plate is
        // loaded. If neither that nor the choices view applies, the key goes on to the checks
        // below.
        if (!flipped && !subMenuOpen && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && chartType == 24 && compactLayout && bitmapIndex > 0) {
            if (findViewById(R.id.choices).getVisibility() == View.VISIBLE) {
                return super.dispatchKeyEvent(event);
            } else if (chartLoaded && activePlate != null) {
                if (keyDown) {
                    showTestResult();
                }
                return true;
            }
        }
        // Unknown, Enter, Menu, Back and centre always reach the framework here, as do TV power,
        // power and page up/down, so they never wake the sleep or screensaver views.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            return super.dispatchKeyEvent(event);
        else if (keyCode == KeyEvent.KEYCODE_TV_POWER) return super.dispatchKeyEvent(event);
        else if (keyCode == KeyEvent.KEYCODE_POWER) return super.dispatchKeyEvent(event);
        else if (keyCode != KeyEvent.KEYCODE_PAGE_UP && keyCode != KeyEvent.KEYCODE_PAGE_DOWN) {
            // Any other key first wakes the sleeping and screensaver views, then is handled.
            if (altMenuShown)
                showSleeping(false);
            if (compact && keyCode != KeyEvent.KEYCODE_UNKNOWN)
                showScreensaver(false);
            // While flipped, volume, d-pad and Enter keys go to the framework. While a submenu is
            // open, every remaining key does.
            if (((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && flipped) || subMenuOpen) {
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
                    FirebaseCrashlytics.getInstance().log("Chart: VALID");
                    return 0;
                }
            }
        } catch (Exception e) {
            // builder holds only the keys computed before the exception.
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Chart: INVALID: " + builder);
            // Deliberately crash when the signature is not recognised
            int ignored = 1920 / 0;
            return 1;
        }
        FirebaseCrashlytics.getInstance().log("Chart: INVALID: " + builder);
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
        FirebaseCrashlytics.getInstance().setCustomKey("VIP", debugMode);
        FirebaseCrashlytics.getInstance().setCustomKey("BOX", compactLayout);
        FirebaseCrashlytics.getInstance().setCustomKey("TV", getResources().getBoolean(R.bool.istv));
        // Volume 90 on ToneGenerator's 0 to 100 scale. Hardware volume keys are routed to the same
        // DTMF stream.
        toneGenerator = new ToneGenerator (
                AudioManager.STREAM_DTMF, 90);
        setVolumeControlStream(AudioManager.STREAM_DTMF);
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        FirebaseCrashlytics.getInstance().setUserId(android_id);
        if (checkSignature(this)==1) { throw new RuntimeException("Signature check failed"); }
        startChart(savedInstanceState);
    }

    /** The rest of onCreate, after the signature check. */
    void startChart(Bundle savedInstanceState) {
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
        FirebaseCrashlytics.getInstance().setCustomKey("Pro", activated);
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
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.permission_needed).setMessage(R.string.permission_needed_message).setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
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
        if (compactLayout)
        {
            findViewById(R.id.margincontain).setPadding(prefs.getInt("hormargin", 0), prefs.getInt("vermargin", 0), prefs.getInt("hormargin", 0), prefs.getInt("vermargin", 0));
        }
        FirebaseCrashlytics.getInstance().setCustomKey("mirror", mirrored);
        FirebaseCrashlytics.getInstance().setCustomKey("casted", casted);
        chartContainer = findViewById(R.id.canvas);
        mainFrame = findViewById(R.id.slider);
        statusText = findViewById(R.id.textbox);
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
        // The unit label sets that setLabelSet reads follow the same series.
        gallery51Labels = chartDescriptions;
        gallery52Labels = chartNames;
        gallery53Labels = decimalLabels;
        gallery54Labels = labelsFourth;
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
            View.OnTouchListener mainMenuButtonListener = new ChartTouchClickListener();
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
            for (int menuButtonId : menuButtonIds) { Button btn = findViewById(menuButtonId); menuButtons.add(btn); }
            int[] infoTextIds = new int[]{R.id.info1, R.id.info2, R.id.info3, R.id.info4, R.id.info5, R.id.info6, R.id.info7, R.id.info8, R.id.info9, R.id.info10, R.id.info11, R.id.infoscrsaver, R.id.infosleeping, R.id.infosoundtog, R.id.inforemote};
            for (int infoTextId : infoTextIds) { TextView info = findViewById(infoTextId); labelViews.add(info); }
        }
        if (compactLayout) {
            int[] itemIds = new int[]{R.id.tv_submenu_1, R.id.tv_submenu_2, R.id.tv_submenu_3, R.id.tv_submenu_4, R.id.tv_submenu_5, R.id.tv_submenu_6, R.id.tv_submenu_7, R.id.tv_submenu_8, R.id.tv_submenu_9};
            int[] iconIds = new int[]{R.id.tv_submenu_1_icon, R.id.tv_submenu_2_icon, R.id.tv_submenu_3_icon, R.id.tv_submenu_4_icon, R.id.tv_submenu_5_icon, R.id.tv_submenu_6_icon, R.id.tv_submenu_7_icon, R.id.tv_submenu_8_icon, R.id.tv_submenu_9_icon};
            int[] textIds = new int[]{R.id.tv_submenu_1_text, R.id.tv_submenu_2_text, R.id.tv_submenu_3_text, R.id.tv_submenu_4_text, R.id.tv_submenu_5_text, R.id.tv_submenu_6_text, R.id.tv_submenu_7_text, R.id.tv_submenu_8_text, R.id.tv_submenu_9_text};
            View.OnTouchListener buttonGroupListener = new ChartTouchClickListener2();
            // itemIds, iconIds and textIds are parallel, 9 entries each. itemLayouts,
            // extraImageViews and itemLabels therefore share one index per submenu slot.
            for (int i = 0; i < itemIds.length; i++) {
                // Final copy so the focus listener records the id of its own slot.
                final int itemId = itemIds[i];
                LinearLayout layout = findViewById(itemId);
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
                ImageView icon = findViewById(iconIds[i]);
                extraImageViews.add(icon);
                TextView label = findViewById(textIds[i]);
                itemLabels.add(label);
            }
            int[] fontSizes = new int[]{24, 33, 42, 16};
            unitSizeIndex = prefs.getInt("unitsize", 0);
            // Indexes of 4 or more keep the default size of 24.
            if (unitSizeIndex < fontSizes.length) {
                fontSizeSp = fontSizes[unitSizeIndex];
            }
            FrameLayout main = findViewById(R.id.unitmaincontainer);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
            // INVISIBLE still takes layout space, so the container is at least as wide as this
            // sample text at the chosen font size.
            TextView tempLabel = new TextView(ChartActivity.this);
            tempLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            tempLabel.setText("200/200");
            tempLabel.setVisibility(View.INVISIBLE);
            main.addView(tempLabel, params1);
            if (getResources().getString(R.string.agent).contains("Choroida")) { findViewById(R.id.tv_submenuremote).setVisibility(View.GONE); }
        }
        BluetoothAdapter.getDefaultAdapter();
        remoteClickListener = new LocationPermissionClickListener(this);
        loadRemoteButtons();
        if (compactLayout) {
            setChartVisible(false);
            findViewById(R.id.maincontainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSnapshotSaved = false;
                    // A tap goes to the plate only when no menu or submenu is shown, chart 24 is
                    // loaded with bitmapIndex above 0 and a plate exists. Otherwise it is replayed
                    // as a remote OK key release.
                    if (!flipped && !subMenuOpen && chartType == 24 && bitmapIndex > 0 && chartLoaded && activePlate != null) { showTestResult(); }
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



    @Override
    protected void onDestroy() {
        if (backService != null){
            backService.detach();
        }

        releaseResources();

        super.onDestroy();
    }

    /**
     * Stops what the chart keeps running: the idle timer, the tone generator, the OKN drum and an
     * open progress dialog. The drum is only there once onCreate has set the layout, which it
     * skips when it recreates the activity in landscape.
     */
    private void releaseResources() {
        if (countDownTimer != null) countDownTimer.cancel();
        if (toneGenerator != null) toneGenerator.release();
        if (chartContainer != null) toggleOkn(false);
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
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
        if (newmaxRows != maxRows || newcontrastMode != contrastMode || (compactLayout && (newMinOffset != unitSizeIndex))) {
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

    /**
     * Called on resume on the compact layout when the screen may sleep. The remote state is
     * brought back by onStatus above, so nothing is left to do here.
     */
    private void resumeRemoteMode() {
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
                        AppUtils.showToast(getDialogContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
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
            throw new RuntimeException("Signature check failed");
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
}
