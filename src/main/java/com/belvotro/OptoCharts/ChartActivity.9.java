/*
 * Turns numbered commands into changes to the chart display. dispatchCommand screens each command
 * with isContentScreen, rewrites a few of them, and handles the cycling, paging, launching and
 * toggle commands itself; everything else goes to handleChartCommand. handleChartCommand treats
 * values of 100 and above as a jump to a row. Values below 100 switch the chart, test, view mode,
 * filter, contrast mode or sleep state, updating shared fields such as chartType, symbols,
 * currentRow and contrastMode before it calls refreshTestView. Commands that reach the end of
 * handleChartCommand then close the panel, hide overlay controls, restart the idle timer, update
 * the trial state and log.
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import chart.ChartState;
import chart.SleepClickListener;
import com.belvotro.OptoCharts.help.BackService;
import control.ChartModel;
import control.CommandPanel;
import data.ChartResources;
import java.util.ArrayList;
import logging.AppLogger;

/**
 * Keeps all chart state in public fields, which the two command methods below read and change in
 * place.
 */
public class ChartActivity extends f.h_2 implements CommandPanel.Listener, BackService.Callback, ServiceConnection {

    /* 常量 */
    private static final String PREF_DEFAULT_CHART_CONTRAST = "defaultchartcontrast";
    /**
     * Holds the 1-based default row used when contrast mode starts, read when eyeMode is neither 2
     * nor 3 (default 6). A stored 0 leaves the current row unchanged.
     */
    private static final String PREF_DEFAULT_ROW_CONTRAST = "defaultrowcontrast";
    /**
     * Holds the same default row for eyeMode 2 or 3, with a default of 2.
     */
    private static final String PREF_DEFAULT_ROW_CONTRASTS = "defaultrowcontrasts";
    /**
     * Sets how many rows, or contrast steps, commands 73 and 74 move at once (default 3).
     */
    private static final String PREF_PAGE_FLIP_COUNT = "pageflipcount";

    /* 变量 */
    public SharedPreferences sharedPref;
    public FrameLayout frameLayout;
    /**
     * A row counts as usable only when both iconList and randomlist are non-zero at its index.
     * Every row search below tests both arrays.
     */
    public int[] iconList;
    public int[] randomlist;
    public int[] chartlist;
    public ChartState chartState;
    /**
     * A value of -1 means nothing is selected. For command 28, index 0 selects the forward
     * direction and any other non-negative index selects backward.
     */
    public int selectedIndex = -1;
    public float screenHeightRatio = 0.0F;
    public float[] rowSizes = ChartResources.rowSizes;
    public String[] summLabels = ChartResources.summLabels;
    public String[] orderDropdownItems = ChartResources.orderDropdownItems;
    public String[] customsOrdText = ChartResources.customsOrdText;
    public boolean sleepReminderShown = true;
    public int[] symbols = new int[0];
    public final ArrayList<Button> sizeButtons = new ArrayList<>();
    public final ArrayList<ImageView> overlayImages = new ArrayList<>();
    /**
     * Zero-based row index into rowSizes, iconList and randomlist.
     */
    public int currentRow = 0;
    /**
     * Index into ChartResources.contrastValues. It is reset to 0 each time command 90 starts
     * contrast mode.
     */
    public int contrastIndex = 0;
    /**
     * Set to the chart type in force before each command below 100 is applied. Command 26
     * overrides it with 12.
     */
    public int previousChartType = 0;
    /**
     * Values 11 to 20 are acuity charts and 21 to 30 are tests. Row commands and most toggles
     * check these ranges before acting.
     */
    public int chartType = 0;
    public int viewMode = 0;
    public int displayMode = 0;
    /**
     * Restored when a chart command arrives while displayMode is 55 or 56, and whenever a view
     * mode command runs outside contrast mode.
     */
    public int defaultDisplayMode = 51;
    /**
     * Variants 1, 2 and 3 pick their own symbol arrays for chart 18; any other value falls back to
     * testImageResourceIds. Variant 0 also makes the chart cycle skip 18.
     */
    public int illiterateVariant = 0;
    public int[] testImageResourceIds = {R.drawable.chart_e};
    /**
     * Takes only the values 41 to 44, which command 81 steps through in a loop.
     */
    public int filterstate = 41;
    public boolean flipPatterns = false;
    public int columnSpan = 6;
    public int defaultRowCount = 3;
    public int onscreentrial2 = 0;
    /**
     * A value of -1 means no limit. Commands 31 and 33 reset it. Command 74 uses it to cap
     * contrastIndex at 11 - symbolLimit and to step a target row back.
     */
    public int symbolLimit = -1;
    public boolean isSubMenuVisible = false;
    public boolean redGreenFilter = false;
    /**
     * While set, row jump commands are ignored. It is set by command 90 and cleared by chart
     * commands 11 to 20 and by test commands 21 to 30 and 96 to 99.
     */
    public boolean contrastMode = false;
    public boolean specialChartMode = false;
    public boolean alternateLayout = false;
    public boolean chartBackground = false;
    public boolean controlsVisible = true;
    public boolean panelOpen = false;
    public boolean sleeping = false;
    public boolean screensaverOn = false;
    public boolean showTestNames = false;
    public boolean showHints = false;
    /**
     * The chart restored by view mode commands, by command 90 when the current type is not a
     * chart, and by repeating command 27.
     */
    public int homeChartType = 0;
    /**
     * Values 2 and 3 select the alternate default rows: PREF_DEFAULT_ROW_CONTRASTS here, and row
     * commands 101 and 108 in dispatchCommand.
     */
    public int eyeMode = 0;
    public boolean overlayActive = false;
    public ChartModel chartModel = null;
    public boolean oknForward = true;
    /**
     * The current ChartState is pushed for filter and background toggles only while this is true.
     */
    public boolean isImageLoaded = false;

    public final void handleChartCommand(int command, boolean fromKeyboard) {
        // Row commands bypass isContentScreen here and return before the panel, timer and logging
        // steps at the end.
        if (command >= 100) {
            // 100 以上的命令直接选择行
            if (contrastMode) {
                return;
            }
            // Clamps to a valid row, so 105 gives row 5, while 99 cannot reach this branch and
            // anything too large gives the last row.
            int row = Math.min(Math.max(command - 100, 0), rowSizes.length - 1);
            // Row jumps act only on acuity charts. For other chart types the command is consumed
            // with no effect.
            if (chartType > 10 && chartType <= 20) {
                // Moving to a later row requires that exact row to be usable; no nearby row is
                // tried.
                if (currentRow < row) {
                    if (iconList[row] != 0 && randomlist[row] != 0) {
                        currentRow = row;
                        refreshTestView();
                    } else {
                        Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentRow > row) {
                    // 跳过没有内容的行
                    while (row >= 0 && row < rowSizes.length - 1 && (iconList[row] == 0 || randomlist[row] == 0)) {
                        row++;
                    }
                    // The walk stops at the last index without testing it, so that row is checked
                    // here before the no_space toast.
                    if (row == rowSizes.length - 1 && (iconList[row] == 0 || randomlist[row] == 0)) {
                        Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    } else {
                        currentRow = row;
                        refreshTestView();
                    }
                }
            }
            return;
        }

        if (!isContentScreen(command)) {
            return;
        }

        // Choosing an acuity chart leaves contrast, special and alternate layout modes, and drops
        // contrast display modes 55 and 56 back to the default.
        if (command > 10 && command <= 20) {
            contrastMode = false;
            specialChartMode = false;
            alternateLayout = false;
            if (displayMode == 55 || displayMode == 56) {
                setDisplayMode(defaultDisplayMode);
            }
        }
        // 如果在对比度一的状态下更换了其他类型的检测，则退出对比度一状态
        else if (contrastMode
                && (command > 20 && command <= 30
                || command > 95 && command <= 99) && command != 90) {
            contrastMode = false;
        }
        // The type in force before this command is captured first, because several cases below
        // overwrite chartType and then still need the old value.
        int current = chartType;
        previousChartType = current;

        switch (command) {
            case 11:
                chartType = 11;
                symbols = ChartResources.sloanSymbols;
                refreshTestView();
                break;
            case 12:
                chartType = 12;
                symbols = ChartResources.baileyLovieSymbols;
                refreshTestView();
                break;
            case 13:
                chartType = 13;
                symbols = ChartResources.baileyLovieSymbols;
                refreshTestView();
                break;
            case 14:
                chartType = 14;
                symbols = ChartResources.letterSymbols;
                refreshTestView();
                break;
            case 15:
                chartType = 15;
                symbols = ChartResources.hotvSymbols;
                refreshTestView();
                break;
            case 16:
                chartType = 16;
                symbols = ChartResources.leaSymbols;
                refreshTestView();
                break;
            case 17:
                chartType = 17;
                symbols = ChartResources.leaLineSymbols;
                refreshTestView();
                break;
            case 18:
                chartType = 18;
                // Chart 18 draws its symbols from illiterateVariant; the same mapping is repeated
                // in both branches of command 90.
                if (illiterateVariant == 1) {
                    symbols = ChartResources.ikonSymbols;
                } else if (illiterateVariant == 3) {
                    symbols = ChartResources.leaPictureSymbols;
                } else if (illiterateVariant == 2) {
                    symbols = ChartResources.landoltSymbols;
                } else {
                    symbols = testImageResourceIds;
                }
                refreshTestView();
                break;
            case 19:
                chartType = 19;
                // Chart 19 keeps the previous symbols array and only turns on specialChartMode.
                specialChartMode = true;
                refreshTestView();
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
                chartType = command;
                refreshTestView();
                break;
            case 26:
                chartType = command;
                previousChartType = 12;
                // Clears chartModel so the refresh builds a new model.
                chartModel = null;
                refreshTestView();
                break;
            case 27:
                chartType = 27;
                refreshTestView();
                // Clearing fromKeyboard stops the panel from being closed for keyboard input
                // below; it still closes when it is open under an overlay.
                fromKeyboard = false;
                break;
            case 28:
                // A selection sets the direction outright. Repeating 28 without a selection
                // reverses the direction through updateOkn instead of a full refresh.
                if (selectedIndex >= 0) {
                    oknForward = selectedIndex == 0;
                    chartType = command;
                    refreshTestView();
                    break;
                }
                if (current == 28) {
                    oknForward = !oknForward;
                    updateOkn(true);
                    break;
                }
                chartType = command;
                refreshTestView();
                break;
            case 31:
                viewMode = 31;
                symbolLimit = -1;
                // In contrast mode only viewMode changes, so the contrast chart and display mode
                // 55 stay in place.
                if (!contrastMode) {
                    chartType = homeChartType;
                    resetChartView();
                    setDisplayMode(defaultDisplayMode);
                }
                refreshTestView();
                break;
            case 32:
                viewMode = 32;
                if (!contrastMode) {
                    chartType = homeChartType;
                    resetChartView();
                    setDisplayMode(defaultDisplayMode);
                }
                refreshTestView();
                break;
            case 33:
                viewMode = 33;
                if (!contrastMode) {
                    chartType = homeChartType;
                    resetChartView();
                    setDisplayMode(defaultDisplayMode);
                }
                symbolLimit = -1;
                refreshTestView();
                break;
            case 34:
                viewMode = 34;
                if (!contrastMode) {
                    chartType = homeChartType;
                    resetChartView();
                    setDisplayMode(defaultDisplayMode);
                }
                refreshTestView();
                break;
            case 41:
            case 42:
            case 43:
            case 44:
                filterstate = command;
                refreshTestView();
                break;
            case 61:
                // The filter toggle applies only to an acuity chart outside contrast mode.
                // Otherwise the code switches to view mode 31 and forces the filter on.
                if (current > 10 && current <= 20 && !contrastMode) {
                    setRedGreenFilter(!redGreenFilter);
                    boolean filterOn = redGreenFilter;
                    // Turning the filter on while in view mode 34 or 33 moves to 32 or 31 through
                    // dispatchCommand and returns. That nested call runs the closing steps, so
                    // this call skips them.
                    if (filterOn && viewMode == 34) {
                        dispatchCommand(32, fromKeyboard);
                        return;
                    }
                    if (filterOn && viewMode == 33) {
                        dispatchCommand(31, fromKeyboard);
                        return;
                    }
                    if (isImageLoaded) {
                        ChartState ik = chartState;
                        if (ik != null) {
                            ik.redGreenFilter = filterOn;
                            pushState(ik);
                        }
                    }
                    // Suppresses the keyboard-triggered panel close for this toggle.
                    fromKeyboard = false;
                    break;
                }
                dispatchCommand(31, fromKeyboard);
                setRedGreenFilter(true);
                return;
            case 62:
                // The background toggle applies only to test types 21, 22, 23, 29 and 96. For any
                // other type nothing changes, but the closing steps still run.
                if (current != 23 && current != 22 && current != 96 && current != 29 && current != 21) {
                    break;
                }
                setChartBackground(!chartBackground);
                if (isImageLoaded) {
                    ChartState ik = chartState;
                    if (ik != null) {
                        ik.chartBackground = chartBackground;
                        pushState(ik);
                    }
                }
                break;
            case 63:
                refreshTestView();
                break;
            case 64:
                setControlsVisible(!controlsVisible);
                break;
            case 65:
                setSleeping(!sleeping);
                break;
            case 66:
                setScreensaver(!screensaverOn);
                break;
            case 67:
                setCustomScreensaver(!flipPatterns);
                break;
            case 68:
                decreaseSize();
                break;
            case 69:
                increaseSize();
                break;
            case 75:
                startActivity(new Intent(this, VideoPlayerActivity.class));
                break;
            case 90: {
                // A stored 10 means keep the current acuity chart, only dropping the red-green
                // filter, or fall back to homeChartType. Any other value, 14 by default, becomes
                // the chart type with its matching symbols.
                int defaultContrast = sharedPref.getInt(PREF_DEFAULT_CHART_CONTRAST, 14);
                if (defaultContrast == 10) {
                    if (chartType > 10 && chartType <= 20) {
                        if (redGreenFilter) {
                            setRedGreenFilter(false);
                        }
                    } else {
                        int homeType = homeChartType;
                        chartType = homeType;
                        if (homeType == 11) {
                            symbols = ChartResources.sloanSymbols;
                        } else if (homeType == 12) {
                            symbols = ChartResources.baileyLovieSymbols;
                        } else if (homeType == 13) {
                            symbols = ChartResources.baileyLovieSymbols;
                        } else if (homeType == 15) {
                            symbols = ChartResources.hotvSymbols;
                        } else if (homeType == 14) {
                            symbols = ChartResources.letterSymbols;
                        } else if (homeType == 18) {
                            if (illiterateVariant == 1) {
                                symbols = ChartResources.ikonSymbols;
                            } else if (illiterateVariant == 3) {
                                symbols = ChartResources.leaPictureSymbols;
                            } else if (illiterateVariant == 2) {
                                symbols = ChartResources.landoltSymbols;
                            } else {
                                symbols = testImageResourceIds;
                            }
                        } else if (homeType == 16) {
                            symbols = ChartResources.leaSymbols;
                        } else if (homeType == 17) {
                            symbols = ChartResources.leaLineSymbols;
                        }
                    }
                } else {
                    chartType = defaultContrast;
                    if (defaultContrast == 11) {
                        symbols = ChartResources.sloanSymbols;
                    } else if (defaultContrast == 12) {
                        symbols = ChartResources.baileyLovieSymbols;
                    } else if (defaultContrast == 13) {
                        symbols = ChartResources.baileyLovieSymbols;
                    } else if (defaultContrast == 15) {
                        symbols = ChartResources.hotvSymbols;
                    } else if (defaultContrast == 14) {
                        symbols = ChartResources.letterSymbols;
                    } else if (defaultContrast == 18) {
                        if (illiterateVariant == 1) {
                            symbols = ChartResources.ikonSymbols;
                        } else if (illiterateVariant == 3) {
                            symbols = ChartResources.leaPictureSymbols;
                        } else if (illiterateVariant == 2) {
                            symbols = ChartResources.landoltSymbols;
                        } else {
                            symbols = testImageResourceIds;
                        }
                    } else if (defaultContrast == 16) {
                        symbols = ChartResources.leaSymbols;
                    } else if (defaultContrast == 17) {
                        symbols = ChartResources.leaLineSymbols;
                    }
                }

                int rowContrast;
                if (eyeMode != 2 && eyeMode != 3) {
                    rowContrast = sharedPref.getInt(PREF_DEFAULT_ROW_CONTRAST, 6);
                } else {
                    rowContrast = sharedPref.getInt(PREF_DEFAULT_ROW_CONTRASTS, 2);
                }
                // The stored row is 1-based. For example, the default 6 gives index 5: from
                // currentRow 2 the row becomes 5 without a content check, while from row 8 the
                // search starts at 5 and walks forward to the first usable row.
                if (rowContrast != 0) {
                    int i1 = rowContrast - 1;
                    if (currentRow <= i1 && i1 < rowSizes.length) {
                        currentRow = i1;
                    } else if (currentRow > i1 && i1 < iconList.length && i1 < randomlist.length) {
                        // 跳过没有内容的行
                        while (i1 >= 0 && i1 < rowSizes.length - 1 && (iconList[i1] == 0 || randomlist[i1] == 0)) {
                            i1++;
                        }
                        if (i1 == rowSizes.length - 1 && (iconList[i1] == 0 || randomlist[i1] == 0)) {
                            // If no usable row exists, currentRow stays put, but contrast mode
                            // still starts below.
                            Toast.makeText(this, R.string.contrast_default_notapplicable, Toast.LENGTH_SHORT).show();
                        } else {
                            currentRow = i1;
                        }
                    }
                }
                // Contrast mode always starts from the first contrast step and display mode 55.
                contrastIndex = 0;
                contrastMode = true;
                setDisplayMode(55);
                refreshTestView();
                break;
            }
            case 93:
                startScreensaver(true);
                break;
            case 99: {
                // Sleep is entered directly, unlike the toggle in command 65. Screensaver is
                // switched off and a blue full-screen view is shown whose click listener ends the
                // sleep.
                sleeping = true;
                screensaverOn = false;
                ImageView view = (ImageView) findViewById(R.id.sleeping);
                if (overlayActive) {
                    setControlsVisible(false);
                }
                view.setBackgroundColor(Color.BLUE);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new SleepClickListener(this));
                break;
            }
            default:
                break;
        }

        // Keyboard commands always close the panel. Touch commands close it only when it is open
        // under an overlay.
        if (fromKeyboard || (panelOpen && overlayActive)) {
            closePanel();
        }
        if (overlayActive) {
            // 切换睡眠、屏保、图案时则跳过
            if (command == 65
                    || command == 66
                    || command == 67
                    || command == 99) {
                return;
            }
            // Command 64 is excluded because it has just set control visibility itself.
            if ((controlsVisible || panelOpen) && command != 64) {
                showControls(false);
            }
        }

        restartIdleTimer();
        updateTrialState();
        AppLogger.getInstance().log("Order SUCCESS");
    }

    /**
     * The rewrites and cycles below re-enter either this method or handleChartCommand. Cases that
     * handle a command fully here, such as paging, launching activities, layout and hints, skip
     * the timer, trial and log steps.
     */
    public final void dispatchCommand(int command, boolean fromKeyboard) {
        if (!isContentScreen(command)) {
            return;
        }
        // Repeating 27 returns to homeChartType rather than keeping 27.
        if (command == 27) {
            if (chartType == 27) {
                handleChartCommand(homeChartType, fromKeyboard);
            } else {
                handleChartCommand(27, fromKeyboard);
            }
            return;
        }
        // Under eyeMode 2 or 3, row command 102 becomes 101, which is row 1 instead of 2, and 114
        // becomes 108.
        if (command == 102) {
            if (eyeMode != 2 && eyeMode != 3) {
                handleChartCommand(102, fromKeyboard);
            } else {
                handleChartCommand(101, fromKeyboard);
            }
            return;
        }
        if (command == 114) {
            if (eyeMode != 2 && eyeMode != 3) {
                handleChartCommand(114, fromKeyboard);
            } else {
                handleChartCommand(108, fromKeyboard);
            }
            return;
        }
        int index = -1;
        switch (command) {
            case 70: {
                // 循环切换显示方式
                if (chartType > 10 && chartType <= 20) {
                    int[] cycle = ChartResources.viewModeCycle;
                    // If the current viewMode is not among the first four entries, index stays -1
                    // and index + 1 selects cycle[0].
                    for (int i = 0; i < 4; i++) {
                        if (cycle[i] == viewMode) {
                            index = i;
                            break;
                        }
                    }
                    if (index == 3) {
                        handleChartCommand(cycle[0], false);
                    } else {
                        handleChartCommand(cycle[index + 1], false);
                    }
                }
                break;
            }
            case 71: {
                // 循环切换视力表类型
                if (chartType > 10 && chartType <= 20) {
                    int[] cycle = ChartResources.chartTypeCycle;
                    // Steps through the eight chart types. Landing on 18 while illiterateVariant
                    // is 0 wraps to cycle[0]. The last entry, or a type not in the cycle, also
                    // wraps to cycle[0], and a non-chart type starts at 11.
                    for (int i = 0; i < 8; i++) {
                        if (cycle[i] == chartType) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0 && index != 7) {
                        int next = cycle[index + 1];
                        if (next == 18 && illiterateVariant == 0) {
                            dispatchCommand(cycle[0], false);
                            break;
                        }
                        dispatchCommand(next, false);
                        break;
                    }
                    dispatchCommand(cycle[0], false);
                    break;
                }
                dispatchCommand(11, false);
                break;
            }
            case 72: {
                // 循环切换检测类型
                if (chartType > 20 && chartType < 30 || chartType == 90) {
                    int[] cycle = ChartResources.testTypeCycle;
                    for (int i = 0; i < 8; i++) {
                        if (cycle[i] == chartType) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0 && index != 7) {
                        dispatchCommand(cycle[index + 1], false);
                        break;
                    }
                    dispatchCommand(cycle[0], false);
                    break;
                }
                dispatchCommand(21, false);
                break;
            }
            case 73: {
                if (contrastMode) {
                    // In contrast mode, paging back lowers contrastIndex by the page flip count
                    // and stops at 0.
                    contrastIndex = Math.max(contrastIndex - sharedPref.getInt(PREF_PAGE_FLIP_COUNT, 3), 0);
                    float contrast = ChartResources.contrastValues[contrastIndex];
                    refreshTestView();
                    break;
                }
                if (chartType <= 20 && chartType > 10) {
                    // Paging back subtracts the flip count from the row and then walks forward to
                    // the first usable row. For example, currentRow 7 with count 3 tries row 4
                    // first.
                    int row = Math.max(currentRow - sharedPref.getInt(PREF_PAGE_FLIP_COUNT, 3), 0);
                    while (row >= 0 && row < rowSizes.length - 1 && (iconList[row] == 0 || randomlist[row] == 0)) {
                        row++;
                    }
                    if (row == rowSizes.length - 1 && (iconList[row] == 0 || randomlist[row] == 0)) {
                        Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    currentRow = row;
                    refreshTestView();
                }
                break;
            }
            case 74: {
                if (contrastMode) {
                    // The upper bound is 11 - symbolLimit, so with the default symbolLimit of -1
                    // the cap is 12.
                    contrastIndex = Math.min(sharedPref.getInt(PREF_PAGE_FLIP_COUNT, 3) + contrastIndex, 11 - symbolLimit);
                    float contrast = ChartResources.contrastValues[contrastIndex];
                    refreshTestView();
                    break;
                }
                if (chartType <= 20 && chartType > 10) {
                    // Paging forward adds the flip count and clamps the result to the last row.
                    int row = Math.min(sharedPref.getInt(PREF_PAGE_FLIP_COUNT, 3) + currentRow, rowSizes.length - 1);
                    // 向上退到能放下的行
                    while (row > 0 && Math.min(randomlist[row - 1], symbolLimit) + row - 1 >= rowSizes.length) {
                        row--;
                    }
                    // Only row 0 is tested for content here; any other row found by the step back
                    // is accepted as it is.
                    if (row == 0 && (iconList[row] == 0 || randomlist[row] == 0)) {
                        Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                    } else {
                        currentRow = row;
                        refreshTestView();
                    }
                }
                break;
            }
            case 75:
            case 76:
                startActivity(new Intent(this, VideoPlayerActivity.class));
                break;
            case 77: {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra("tab", 1);
                startActivity(intent);
                break;
            }
            case 78:
                startActivity(new Intent(this, ImageGalleryActivity.class));
                break;
            case 79: {
                if (chartType > 10 && chartType <= 20) {
                    // Toggling the alternate layout always clears the red-green filter, in either
                    // direction.
                    alternateLayout = !alternateLayout;
                    if (redGreenFilter) {
                        setRedGreenFilter(false);
                    }
                    refreshTestView();
                    // Because this case bypasses handleChartCommand, it closes the panel and hides
                    // the controls itself for keyboard input under an overlay.
                    if (overlayActive && fromKeyboard) {
                        closePanel();
                        setControlsVisible(false);
                    }
                }
                break;
            }
            case 80:
                hideKeyboard();
                break;
            case 81: {
                // 循环切换滤镜
                if (chartType <= 20 && chartType >= 10) {
                    if (filterstate == 41) {
                        handleChartCommand(42, false);
                    } else if (filterstate == 42) {
                        handleChartCommand(43, false);
                    } else if (filterstate == 43) {
                        handleChartCommand(44, false);
                    } else if (filterstate == 44) {
                        handleChartCommand(41, false);
                    }
                }
                break;
            }
            case 82: {
                if (chartType > 10 && chartType <= 20) {
                    showHints = !showHints;
                    // Hints change only the overlay, so refreshOverlay is called instead of
                    // refreshTestView.
                    refreshOverlay(0);
                }
                break;
            }
            default:
                handleChartCommand(command, fromKeyboard);
                break;
        }
    }
}
