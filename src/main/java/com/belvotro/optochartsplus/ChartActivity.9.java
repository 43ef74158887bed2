package com.belvotro.optochartsplus;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.SpatialFrequencyView;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that shows the acuity chart and its menus. It listens for service connection events,
 * BackService status changes and gestures from GestureHandler.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
    public static String orderKey = "ordered";
    FrameLayout mainFrame, chartContainer;
    int[] ajCycle, counts, chartIds, heights, choiceIds, rowCounts;
    int[][] fontCounts;
    float customScale, customOffsetX, customEndSize;
    String letterSet;
    View.OnClickListener remoteClickListener;
    ImageView chartImage;
    int anchorIndex, anchorRow;
    SharedPreferences prefs;
    Bundle savedState;
    int clickedItem = 0;
    int idleMinutes = 0;
    long lastActivityTime = 0L;
    int lastStage = 0;
    boolean movingForward = false;
    int imageLoadMode = 0;
    int lastFlag = 0;
    int currentHintIndex = 0;
    boolean gridEnabled = true;
    boolean flipped = false;
    boolean inverted = false;
    float basicSizeX = 0.0F, basicSizeY = 0.0F, baseSizeX = 0.0F, baseSizeY = 0.0F;
    private String[] labels = new String[0];
    float[] contrastLevels = ChartData.acuitySizes;
    String[] chartNames = ChartData.nameLabels;
    String[] chartDescriptions = ChartData.descriptionLabels;
    String[] decimalLabels = ChartData.decimalLabels;
    String[] labelsFourth = ChartData.fourthLabels;
    int[] activeChartSet = new int[0];
    ArrayList<Button> menuButtons = new ArrayList<>();
    float contrastValue = 0.0F;
    int defaultRow = 0, previousChart = 0, chartType = 0, defaultViewMode = 0, defaultUnit = 0;
    int lastMenu = 51, defaultRegional = 0, defaultFillMode = 41;
    boolean soundEnabled = false;
    int maxColumns = 6, maxRows = 3;
    boolean hasShownHint = false, contrastEnabled = false, blankMode = false, subMenuOpen = false, altMenuShown = false, compact = false, animateMenu = false, casted = false;
    int distanceCm = 0, contrastMode = 0, customChartIndex = 1;
    boolean bluetoothReady = false, compactLayout = false, debugMode = false;
    SpatialFrequencyView chartView = null;
    int defaultSpacing = 1;

    /**
     * Sets up the chart view and the menu buttons, restores or initializes the
     * chart state and shows either the tutorial or the chart.
     */
    private void setUpViews() {
        // Preload the chart images through the screensaver view
        if (lastFlag > 1 && lastFlag < 4) {
            ImageView screensaver = (ImageView) findViewById(com.belvotro.OptoCharts.R.id.screensaver);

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
                baseSizeX, baseSizeY, chartContainer.getWidth(), chartContainer.getHeight());

        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(chartView.getInitialWidth(), chartView.getInitialHeight());
        chartContainer.addView(chartView, viewParams);
        // The canvas stays hidden until setChartVisible shows it.
        chartView.setVisibility(View.GONE);

        // Set up menu buttons
        if (!compactLayout) {
            Button visBut = (Button) findViewById(com.belvotro.OptoCharts.R.id.submenusoundtog);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSoundEnabled(!soundEnabled);
                }
            });
            // The icon has to match the sound flag, which defaults to on when no preference is
            // stored.
            if (soundEnabled) { visBut.setBackgroundResource(com.belvotro.OptoCharts.R.mipmap.icon_soundon); }
            else { visBut.setBackgroundResource(com.belvotro.OptoCharts.R.mipmap.icon_soundoff); }

            visBut = (Button) findViewById(com.belvotro.OptoCharts.R.id.submenuscrsaver);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showScreensaver(!compact);
                }
            });

            visBut = (Button) findViewById(com.belvotro.OptoCharts.R.id.submenusleep);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSleeping(!altMenuShown);
                }
            });
            visBut = (Button) findViewById(com.belvotro.OptoCharts.R.id.submenuremote);
            visBut.setOnClickListener(remoteClickListener);
            visBut = (Button) findViewById(com.belvotro.OptoCharts.R.id.submenubtninfo);
            visBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showGestureInfo(!animateMenu); }
            });
            Button slideButton = (Button) findViewById(com.belvotro.OptoCharts.R.id.btn_slider);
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
            ImageButton tvButton = (ImageButton) findViewById(com.belvotro.OptoCharts.R.id.tv_submenusoundtog);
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

        chartImage = (ImageView) findViewById(com.belvotro.OptoCharts.R.id.lower_pointer);
        showGestureInfo(false);

        // This reads the container's current width and height. If the container is not measured
        // yet, every level gets 0 columns and the no-space toast follows. It must run before the
        // logging and the row-skipping below, which read ajCycle and counts.
        computeLayout();

        Crashlytics.setString("maximums", "Hor: " + Arrays.toString(ajCycle) + ", Vir: " + Arrays.toString(counts));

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
                CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(this, customChartIndex);
                // With an empty custom alphabet, setup stops here. The chart set, labels, chart
                // display and menu are then never set up.
                if(settings.getAlphabet().isEmpty()) {
                    MessageUtils.showToast(this, getString(com.belvotro.OptoCharts.R.string.no_custom_optotypes_here));
                    return;
                }
                customScale = settings.getScale();
                customEndSize = settings.getOffsetY();
                customOffsetX = settings.getOffsetX();
                letterSet = settings.getAlphabet();
                blankMode = true;
            }
        }
        // This override runs after both the fresh and the restored paths, so it wins over saved
        // state.
        if (getResources().getBoolean(com.belvotro.OptoCharts.R.bool.customSettings)) { defaultViewMode = 34; defaultFillMode = 41; }

        switch (chartType) {
            case 11:
                activeChartSet = ChartData.leaChartImages;
                break;
            case 18:
                if (defaultRegional == 1) { activeChartSet = ChartData.arabicChartImages; break; }
                if (defaultRegional == 2) { activeChartSet = ChartData.hindiChartImages; break; }
                // any other regional setting uses the default chart set
            case 12:
            case 13:
                activeChartSet = ChartData.landoltChartImages;
                break;
            case 14:
                activeChartSet = ChartData.eChartImages;
                break;
            case 15:
                activeChartSet = ChartData.numeralChartImages;
                break;
            case 16:
                activeChartSet = ChartData.illiterateChartImages;
                break;
            case 17:
                activeChartSet = ChartData.alphabetChartImages;
                break;
            // Types not listed here, such as 19, keep the current chart set.
            default:
                break;
        }


        switch (defaultUnit) {
            case 51:
                labels = decimalLabels;
                break;
            case 52:
                labels = chartDescriptions;
                break;
            case 53:
                labels = chartNames;
                break;
            case 54:
                labels = labelsFourth;
                break;
            case 55:
                labels = ChartData.contrastLogLabels;
                break;
            case 56:
                labels = ChartData.contrastPercentLabels;
                break;
            // An unknown unit keeps the current labels, which start as an empty array.
            default:
                break;
        }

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
        choiceIds = new int[contrastLevels.length];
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
                choiceIds[i] = dimDivYNext;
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
        Crashlytics.setInt("current_vaindex", defaultRow);
        Crashlytics.setInt("current_chart", chartType);
        Crashlytics.setInt("current_view", defaultViewMode);
        // Types 11 to 20 use the chart path. Types 21 to 30 and 96 to 99 use the overlay path. Any
        // other type renders nothing, but it is still recorded as the previous chart.
        if (chartType > 10 && chartType <= 20) {
            resetChart();
            render();
        } else if (chartType > 20 && chartType <= 30 || chartType > 95 && chartType <= 99) {
            hideAllViews();
            renderOverlay();
        }
        previousChart = chartType;
    }

}
