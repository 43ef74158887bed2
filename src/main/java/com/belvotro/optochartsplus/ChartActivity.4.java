package com.belvotro.optochartsplus;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Screen that shows the charts and changes them in response to numbered orders from buttons,
 * gestures and the back service.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {

    float[] contrastLevels = ChartData.metricDecimalAcuityValues;
    String[] chartNames = ChartData.BUILT_IN_CUSTOMS_NAMES_M;
    String[] chartDescriptions = ChartData.BUILT_IN_CUSTOMS_DESCRIPTIONS_IMPERIAL;
    int[] activeChartSet = new int[0];
    FrameLayout chartContainer;
    ArrayList<AppCompatTextView> optotypeViews = new ArrayList<>();
    CountDownTimer countDownTimer;
    SharedPreferences prefs;
    int bitmapIndex = 0;
    float contrastValue = 0.0F;
    String letterSet;
    BtMessage chartState;
    int columnCount = 0;
    int defaultRow = 0;
    int colIndex = 0;
    int previousChart = 0;
    int chartType = 0;
    int defaultViewMode = 0;
    int defaultUnit = 0;
    int lastMenu = 51;
    int defaultRegional = 0;
    int defaultFillMode = 41;
    boolean soundEnabled = false;
    boolean contrastEnabled = false;
    boolean controlsEnabled = false;
    int lastFlag = 0;
    int anchorIndex2 = -1;
    int imageLoadMode = 0;
    boolean isCalibrated = false;
    boolean connected = false;
    float baseSizeX, baseSizeY, customEndSize;
    int[] counts;
    int[] ajCycle;
    int[] rowSizes;
    int colsDone = 0;
    int contrastMode = 0;
    int visibleCount = -1;
    int customChartIndex = 1;
    boolean blankMode = false;
    boolean isFinished = false;
    boolean gridEnabled = false;
    boolean flipped = true;
    boolean subMenuOpen = false;
    boolean altMenuShown = false;
    boolean compact = false;
    boolean dimmed = false;
    boolean bluetoothReady = false;
    boolean compactLayout = false;
    IshiharaTest alertHelper = null;
    boolean horizontal = true;
    boolean remoteConnected = false;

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
                // The tag holds the font index set when the view was created. A reused view with a
                // different tag has the current font loaded again.
                if (!tag.equals(tv.getTag())) {
                    boolean isBold = prefs.getBoolean("customo_isbold", false);
                    // A .ttf file is preferred, then .otf, and without either the default typeface
                    // is used.
                    File file = new File(getFilesDir(), "customfont_" + customChartIndex + ".ttf");
                    if (!file.exists()) file = new File(getFilesDir(), "customfont_" + customChartIndex + ".otf");
                    Typeface customTypeface = file.exists() ? Typeface.createFromFile(file) : Typeface.DEFAULT;
                    tv.setTypeface(customTypeface, isBold ? Typeface.BOLD : Typeface.NORMAL);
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
        Crashlytics.setInt("lastorder", order);
        Crashlytics.setBool("inOrder", true);
        Crashlytics.setInt("preOrderChart", chartType);
        Crashlytics.setInt("preOrderVAIndex", defaultRow);
        Crashlytics.setInt("preOrderCSIndex", colIndex);
        Crashlytics.setInt("preOrderExtraChartIndex", bitmapIndex);
        Crashlytics.setInt("preOrderUnit", defaultUnit);
        Crashlytics.setBool("preOrderIsContrast", contrastEnabled);
        // The current keys stay at -2 and inOrder stays true until the end of this method, so any
        // early return leaves them that way.
        Crashlytics.setInt("currentChart", -2);
        Crashlytics.setInt("currentVAIndex", -2);
        Crashlytics.setInt("currentCSIndex", -2);
        Crashlytics.setInt("currentExtraChartIndex", -2);
        Crashlytics.setInt("currentUnit", -2);
        Crashlytics.setBool("isContrast", false);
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
                    // A non-negative anchorIndex2 sets the direction, where 0 means horizontal.
                    // Otherwise repeating 28 on the OKN chart only flips the direction and toggles
                    // it in place, without a rebuild.
                    if (anchorIndex2 >= 0) {
                        horizontal = anchorIndex2 == 0;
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
                    // The chart is restored from colsDone only outside contrast mode. Orders 31
                    // and 33 also reset visibleCount to -1.
                    if (!contrastEnabled) {
                        chartType = colsDone;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    break;
                case 32:
                    defaultViewMode = 32;
                    if (!contrastEnabled) {
                        chartType = colsDone;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    break;
                case 33:
                    defaultViewMode = 33;
                    if (!contrastEnabled) {
                        chartType = colsDone;
                        updateDisplayedItems();
                        setLabelSet(lastMenu);
                    }
                    visibleCount = -1;
                    break;
                case 34:
                    defaultViewMode = 34;
                    if (!contrastEnabled) {
                        chartType = colsDone;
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
                    // colsDone when the current type is not 11 to 20. Any other value becomes the
                    // chart type.
                    int i = prefs.getInt("defaultchartcontrast", 14);
                    if (i == 10) {
                        if (chartType > 10 && chartType <= 20) {
                            if (dimmed) {
                                setRedGreenFilter(false);
                            }
                        } else {
                            chartType = colsDone;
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
        refreshLayout();
        Crashlytics.a("Order SUCCESS");
        Crashlytics.setBool("inOrder", false);
        Crashlytics.setInt("currentChart", chartType);
        Crashlytics.setInt("currentVAIndex", defaultRow);
        Crashlytics.setInt("currentCSIndex", colIndex);
        Crashlytics.setInt("currentExtraChartIndex", bitmapIndex);
        Crashlytics.setInt("currentUnit", defaultUnit);
        Crashlytics.setBool("isContrast", contrastEnabled);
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
                com.b.a.c_2.a(this)
                        .a(Integer.valueOf(effectiveResId))
                        .a(new com.b.a.g.e_2().b(com.b.a.c.b.i.b).b(true))
                        .a(iv);
                break;
            case 3:
                com.b.a.c_2.a(this)
                        .a(Integer.valueOf(effectiveResId))
                        .a(new com.b.a.g.e_2().a(com.b.a.c.b_2.PREFER_ARGB_8888).b(com.b.a.c.b.i.b).b(true))
                        .a(iv);
                break;
            case 1:
            case 0:
                iv.setImageResource(effectiveResId);
                break;
            default:
                break;
        }
    }
}
