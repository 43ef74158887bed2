/*
 * Lays out a vision-test chart of optotypes inside chartFrame and keeps the activity's chart state
 * in public fields. layoutChart decides how many rows to show from currentRow, takes each row's
 * size and gaps from per-row tables, and centres the block of rows in the frame. It picks
 * optotypes at random and avoids recent repeats, then draws each one as a rotated drawable, a
 * symbol drawable, a font glyph or a transparent cell. It then adds row and unit labels and hides
 * the views it did not use. Each finished layout, except on custom charts, is stored as a
 * ChartState through pushState. The activity also handles two activity results and can force
 * landscape when the configuration changes.
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import base.BaseActivity;
import com.belvotro.OptoCharts.help.BackService;
import data.ChartResources;
import grid.ChartCell;
import history.ChartGroup;
import java.util.ArrayList;
import java.util.Random;
import model.ChartModel;
import state.ChartState;

/**
 * Holds the whole chart state in public mutable fields, so any code that changes a field must call
 * layoutChart again before the screen matches it.
 */
public class ChartActivity extends BaseActivity implements ChartModel.Listener, BackService.ServiceListener, ServiceConnection {
    public float customSpacing;
    public String customOptotypes;
    public int alignStartIndex;
    public int castStartIndex;
    public ToneGenerator toneGenerator;
    public SharedPreferences sharedPreferences;
    public FrameLayout chartFrame;
    /**
     * Per-row optotype count, indexed by chart row and capped by maxColumns when a row is laid
     * out.
     */
    public int[] chartOrder;
    /**
     * Per-row upper bound on how many rows can be shown starting from that row; it caps
     * chartCount2 outside alternateOffsets mode.
     */
    public int[] alternateIds;
    /**
     * Per-row cell width in pixels, used both for the layout params and for horizontal spacing.
     */
    public int[] cellWidths;
    /**
     * Per-row cell height in pixels; every row in alternateOffsets mode uses the entry at
     * currentRow.
     */
    public int[] cellHeights;
    /**
     * Per-row vertical gap unit, multiplied by rowSpacing when the total block height is summed.
     */
    public int[] cellGaps;
    /**
     * ChartGroup entries indexed by row; while enabled, the entry at currentRow overrides both the
     * row count and currentRow itself.
     */
    public ArrayList chartHistory;
    /**
     * Indexed as [currentRow][altStartIndex]; caps the row count in alternateOffsets mode.
     */
    public int[][] gridCounts;
    public float customSize;
    public float customScale;
    public int idleMinutes = 0;
    public boolean isReady = false;
    public int choiceIndex = 0;
    public int chartCount = 0;
    public int selection = 0;
    public String[] currentLabels = new String[0];
    /**
     * Per-row label strings for the extra unit labels, indexed by currentRow; the four arrays are
     * picked by unit code 53, 52, 51 and 54 respectively.
     */
    public String[] decimalLabels = ChartResources.DECIMAL_LABELS;
    public String[] labelSetThree = ChartResources.METER_LABELS;
    public String[] defaultLabels = ChartResources.FEET_LABELS;
    public String[] alternateLabels = ChartResources.LOGMAR_LABELS;
    public boolean enabled = true;
    /**
     * Drawable resource ids, one per selectable optotype, used for chart types other than 11, 12
     * and 13.
     */
    public int[] chartSymbols = new int[0];

    /**
     * Cells are created lazily and reused in order, so the position in this list always equals the
     * cellIndex that laid the cell out.
     */
    public final ArrayList<ChartImageView> chartImages = new ArrayList<>();
    public final ArrayList<TextView> textViews = new ArrayList<>();
    public final ArrayList<AppCompatTextView> labelViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();
    // optotype indices shown most recently, to avoid repeating them
    public final ArrayList<Integer> recentIndices = new ArrayList<>();

    public int currentRow = 0;
    public int altStartIndex = 0;
    public int chartType = 0;
    public int viewMode = 0;
    public int chartType2 = 0;
    /**
     * Read as 42 (recompute column count per row), 43 (wideMode) or 44 (centerRows); other values
     * use plain per-symbol spacing.
     */
    public int fillMode = 41;
    public boolean beepEnabled = false;
    public int maxColumns = 6; // max number of optotypes per row
    public int baseCount = 3; // max number of rows
    public int chartStartIndex = 0; // number of optotypes in the current row
    public int chartCount2 = -1; // number of rows on the chart
    public boolean answered = false;
    public boolean alternateOffsets = false;
    public boolean customChart = false;
    public boolean flagY = false; // whether crowding outlines are drawn
    public boolean wideMode = false;
    public boolean centerRows = false;
    public boolean extraChartVisible = false;
    public boolean autoPlay = false;
    public boolean flagF = false;
    public boolean extraFlag = false; // mirrors new optotypes horizontally
    public boolean isPro = false;
    public boolean alwaysFullMode = false;
    public int baseMode = 0;
    public int customChartIndex = 1;

    // first cell index of each row
    public final int[] groupSlots = new int[11];

    public boolean active = false;
    public boolean attached = false;
    /**
     * Spacing multiplier: horizontal gaps are rowSpacing cell widths and vertical gaps are
     * rowSpacing times cellGaps or cell heights.
     */
    public int rowSpacing = 1;
    public final ArrayList<ImageView> companionImages = new ArrayList<>();
    /**
     * Index of the last companion image in use; -1 when no crowding outline was drawn, which hides
     * every companion image at the end of layout.
     */
    public int extraIndex = 0;
    public boolean stateFlag = false;

    /**
     * Rebuilds the visible chart from the current fields. It picks the row count, measures the
     * block height, then lays out each row: its y, its starting x, its optotypes and its labels.
     * Afterwards it hides unused views, applies the colour filter, optionally beeps and records a
     * ChartState. An IndexOutOfBoundsException from any table stops the layout where it stands,
     * leaving the views partly updated, and no state is pushed.
     */
    public final void layoutChart() {
        try {
            // Font-based optotypes are used only when chartCount is 4, alternateOffsets is off and
            // the type is neither 18 nor 19; the switch then narrows this to types 11 through 17.
            boolean isCustom = chartCount == 4 && !alternateOffsets && chartType != 19 && chartType != 18;
            if (isCustom) {
                switch (chartType) {
                    case 11:
                        // All custom cases share the same size, spacing and scale; only
                        // customChartIndex and the optotype string differ.
                        customChartIndex = 11; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "abcd";
                        break;
                    case 12:
                        customChartIndex = 12; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "egik";
                        break;
                    case 13:
                        customChartIndex = 13; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "efghijkl";
                        break;
                    case 14:
                        customChartIndex = 14; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "CDEHKNORSVZ";
                        break;
                    case 15:
                        customChartIndex = 15; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "23456789";
                        break;
                    case 16:
                        customChartIndex = 16; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "rstuvw";
                        break;
                    case 17:
                        customChartIndex = 17; customSize = 1.01f; customSpacing = 0; customScale = 0.0f; customOptotypes = "mnopq";
                        break;
                    // Any other chart type falls back to drawable images even when the first test
                    // passed.
                    default:
                        isCustom = false;
                        break;
                }
            }
            // For image charts every existing cell is hidden and its bitmap cleared; the reuse
            // branch below makes the cells it uses visible again.
            if (!isCustom && chartImages.size() > 0) {
                for (int c = 0; c < chartImages.size(); c++) {
                    chartImages.get(c).setVisibility(View.GONE);
                    chartImages.get(c).setImageBitmap(null);
                }
            }

            final ArrayList<ChartCell> cells = new ArrayList<>();
            // View modes 34 and 32 show a single row.
            if (viewMode == 34 || viewMode == 32) {
                chartCount2 = 1;
            } else {
                if (alternateOffsets) {
                    // Example: baseCount 3, gridCounts entry 5 and altStartIndex 9 give min(3,
                    // min(5, 2)) = 2 rows, so altStartIndex + s stays below 11 for the alpha and
                    // label lookups.
                    chartCount2 = Math.min(baseCount, Math.min(gridCounts[currentRow][altStartIndex], 11 - altStartIndex));
                } else {
                    // A history entry may move currentRow, so all later table lookups use the row
                    // stored in the history.
                    if (enabled && chartHistory != null && chartHistory.size() > currentRow) { // pulling the chart from the history
                        final ChartGroup chartGroup = (ChartGroup) chartHistory.get(currentRow);
                        if (chartGroup != null) {
                            chartCount2 = chartGroup.getCount();
                            currentRow = chartGroup.getRow();
                        } else {
                            chartCount2 = Math.min(baseCount, alternateIds[currentRow]);
                        }
                    } else if (!alwaysFullMode && chartCount2 != -1) {
                        chartCount2 = Math.min(chartCount2, Math.min(baseCount, alternateIds[currentRow]));
                    } else {
                        chartCount2 = Math.min(baseCount, alternateIds[currentRow]);
                    }
                }
            }

            wideMode = fillMode == 43;
            centerRows = fillMode == 44 && !alternateOffsets;
            int chartWidth;
            // In centred mode the column width starts at 0 and is fixed only once a row at or past
            // alignStartIndex is reached.
            if (centerRows) {
                chartWidth = 0;
            } else {
                chartWidth = cellWidths[currentRow];
            }
            int unusualGap = centerRows ? 0 : rowSpacing * chartWidth;
            // A single fixed vertical gap, based on the height at castStartIndex, applies in
            // centred mode once currentRow has reached castStartIndex; otherwise it is 0.
            int unusualGap2 = centerRows ? ((currentRow >= castStartIndex) ? (cellHeights[castStartIndex] * rowSpacing) : 0) : 0;
            int rowHeight = 0;
            // Block height is the sum of each row height plus its gap, minus the last gap.
            // Example: heights 100 and 80, gap units 20 and rowSpacing 1 give 100+20+80+20-20 =
            // 200.
            if (!alternateOffsets) {
                for (int k = 0; k < chartCount2; k++) {
                    if (centerRows && unusualGap2 > 0) {
                        rowHeight += cellHeights[currentRow + k] + unusualGap2;
                    } else {
                        rowHeight += cellHeights[currentRow + k] + (cellGaps[currentRow + k] * rowSpacing);
                    }
                }
                if (centerRows && unusualGap2 > 0) {
                    rowHeight -= unusualGap2;
                } else {
                    rowHeight -= cellGaps[currentRow + chartCount2 - 1] * rowSpacing; // no gap after the last row
                }
            } else {
                // Every row uses the height at currentRow. Example: rowSpacing 1, three rows of 50
                // give (2*3-1)*50 = 250, that is three rows and two row-high gaps.
                rowHeight = ((rowSpacing + 1) * chartCount2 - rowSpacing) * cellHeights[currentRow];
            }
            // Centres the block vertically; offsetY goes negative when the block is taller than
            // the frame.
            int offsetY = (int) ((chartFrame.getHeight() - rowHeight) * 0.5);

            final Random random = new Random();
            float[] rotationDeg = new float[]{};
            ArrayList<Integer> tempList2 = new ArrayList<>(); // all selectable optotype indices

            // Types 11 and 12 draw one image in four orientations and type 13 in eight, so a
            // selectable index is an index into rotationDeg; for other types it indexes
            // chartSymbols.
            if (chartType == 12 || chartType == 11) {
                rotationDeg = new float[]{0f, 90f, 180f, 270f};
                for (int i = 0; i < 4; i++) {
                    tempList2.add(i);
                }
            } else if (chartType == 13) {
                rotationDeg = new float[]{0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f};
                for (int i = 0; i < 8; i++) {
                    tempList2.add(i);
                }
            } else {
                for (int i = 0; i < chartSymbols.length; i++) {
                    tempList2.add(i);
                }
            }
            // With no selectable optotypes the method returns before any state push, and the cells
            // hidden above stay hidden.
            if (tempList2.size() == 0) {
                return;
            }
            int yLabelOffset = 0; // index of the last label placed
            int cellIndex = 0; // index of the current optotype cell on screen

            for (int s = 0; s < chartCount2; s++) {
                // View modes 34 and 33 put one optotype in each row. Otherwise the first row takes
                // its count from chartOrder, and later rows keep the previous count unless
                // fillMode is 42 or rows are centred.
                if (viewMode == 34 || viewMode == 33) {
                    chartStartIndex = 1;
                } else if (s == 0) {
                    chartStartIndex = Math.min(maxColumns, chartOrder[currentRow]);
                } else if (fillMode == 42 && !alternateOffsets) {
                    chartStartIndex = Math.min(maxColumns, chartOrder[currentRow + s]);
                } else if (centerRows) {
                    chartStartIndex = Math.min(maxColumns, chartOrder[currentRow + s]);
                }

                // Each later row moves down by the previous row's height plus the current row's
                // height times rowSpacing. Example: 100 and 80 with rowSpacing 1 add 180. The
                // centred variant adds the height at currentRow plus the fixed gap.
                if (s > 0) {
                    if (alternateOffsets) {
                        offsetY += Math.round((rowSpacing + 1) * cellHeights[currentRow]);
                    } else if (!centerRows || unusualGap2 <= 0) {
                        offsetY = Math.round(cellHeights[currentRow + s - 1]) + Math.round(cellHeights[currentRow + s] * rowSpacing) + offsetY;
                    } else {
                        offsetY += Math.round(cellHeights[currentRow] + unusualGap2);
                    }
                }

                int symbolWidth = cellWidths[currentRow + s];
                int chartHeight = cellHeights[currentRow + s];
                if (alternateOffsets) {
                    symbolWidth = cellWidths[currentRow];
                    chartHeight = cellHeights[currentRow];
                }

                // The first row at or past alignStartIndex sets a shared column width that every
                // remaining row uses.
                if (centerRows && currentRow + s >= alignStartIndex && chartWidth == 0) {
                    chartWidth = cellWidths[alignStartIndex];
                    unusualGap = rowSpacing * chartWidth;
                }

                // Centres the row horizontally. Example, plain mode: frame 1000, three symbols 100
                // wide and rowSpacing 1 give (1000-300-200)/2 = 250, so cells start at 250, 450
                // and 650. In column modes a narrower symbol is shifted by (chartWidth -
                // symbolWidth)/2 inside its column.
                int textStartX;
                if (centerRows && chartWidth > 0) {
                    textStartX = (chartFrame.getWidth() - chartStartIndex * chartWidth - (chartStartIndex - 1) * unusualGap) / 2 + (chartWidth - symbolWidth) / 2;
                } else if (wideMode && !alternateOffsets) {
                    textStartX = (chartFrame.getWidth() - chartStartIndex * chartWidth - (chartStartIndex - 1) * unusualGap) / 2 + (chartWidth - symbolWidth) / 2;
                } else {
                    textStartX = (chartFrame.getWidth() - chartStartIndex * symbolWidth - (chartStartIndex - 1) * rowSpacing * symbolWidth) / 2;
                }

                // A fresh copy per row means no optotype repeats within a row until every index
                // has been used.
                ArrayList<Integer> tempList = new ArrayList<>(tempList2);

                for (int i = 1; i <= chartStartIndex; i++) {
                    final ChartCell cellOptotypes;
                    if (alternateOffsets) {
                        // Cell arguments are the 1-based row, the 1-based column and the table row
                        // the cell belongs to.
                        cellOptotypes = new ChartCell(s + 1, i, altStartIndex + s);
                    } else {
                        cellOptotypes = new ChartCell(s + 1, i, currentRow + s);
                    }
                    if (tempList.size() == 0) { // every index was used, start over
                        tempList = new ArrayList<>(tempList2);
                    }

                    // retry up to ten times to avoid the two most recent optotypes
                    int index = random.nextInt(tempList.size());
                    int retries = 0;
                    // recentIndices is a field, so avoidance carries across rows and across
                    // layouts; after ten misses a recent index is accepted anyway. The list keeps
                    // only the last two picks.
                    while (recentIndices.contains(tempList.get(index)) && retries < 10) {
                        index = random.nextInt(tempList.size());
                        retries++;
                    }
                    recentIndices.add(tempList.get(index));
                    if (recentIndices.size() > 2) {
                        recentIndices.remove(0);
                    }

                    // This is the optotype value, not its position in tempList, and it indexes
                    // rotationDeg or chartSymbols.
                    int toRemove = tempList.get(index);
                    tempList.remove(index);

                    // Because cells are appended in order, a list exactly cellIndex long means
                    // this position has no view yet.
                    if (chartImages.size() == cellIndex) { // first layout of this cell
                        final ChartImageView chart = new ChartImageView(this);
                        chart.setScaleType(ImageView.ScaleType.FIT_XY);
                        int imageViewIndex;
                        if (chartType == 12) {
                            if (!isCustom) {
                                chart.setRotation(rotationDeg[toRemove]);
                                imageViewIndex = R.drawable.chart_landlotc;
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        } else if (chartType == 11) {
                            if (!isCustom) {
                                chart.setRotation(rotationDeg[toRemove]);
                                imageViewIndex = R.drawable.chart_e;
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        } else if (chartType != 13) {
                            // Custom charts get a transparent cell; their content is placed by
                            // placeCustomOptotype further down.
                            if (customChart) {
                                chart.setImageResource(android.R.color.transparent);
                                chart.setRotation(0);
                                imageViewIndex = 0;
                            } else if (isCustom) {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            } else {
                                imageViewIndex = chartSymbols[toRemove];
                                chart.setRotation(0);
                                cellOptotypes.setSymbolIndex(toRemove);
                            }
                        } else if (!isCustom) {
                            // Type 13 records the intended angle on the cell before the view angle
                            // is adjusted.
                            float rotation = rotationDeg[toRemove];
                            cellOptotypes.setRotation((int) rotation);
                            if (rotation != 45f && rotation != 135f && rotation != 225f && rotation != 315f) {
                                chart.setRotation(rotation);
                                imageViewIndex = R.drawable.chart_landlotc;
                            } else { // diagonal gaps use the pre-rotated image
                                // Example: 135 is drawn as the alternate image turned 180.
                                chart.setRotation(rotation + 45);
                                imageViewIndex = R.drawable.chart_landlotc_o;
                            }
                        } else {
                            placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                            imageViewIndex = 0;
                        }
                        // For the other types the view rotation is the intended angle, so it is
                        // recorded as is; type 13 already stored its angle, which differs from the
                        // view angle on diagonals.
                        if (chartType != 13) {
                            cellOptotypes.setRotation((int) chart.getRotation());
                        }

                        FrameLayout.LayoutParams chartParams = new FrameLayout.LayoutParams(symbolWidth, chartHeight);
                        // Width and height are swapped when the view is turned a quarter turn.
                        if ((chart.getRotation() == 90) || (chart.getRotation() == 270)) {
                            chartParams = new FrameLayout.LayoutParams(chartHeight, symbolWidth);
                        }
                        chartParams.setMargins(textStartX, offsetY, 0, 0);
                        if (alternateOffsets) {
                            // In alternateOffsets mode each row gets its own opacity from
                            // ROW_ALPHAS.
                            chart.setAlpha(ChartResources.ROW_ALPHAS[altStartIndex + s]);
                        } else {
                            chart.setAlpha(1f);
                        }
                        if (extraFlag) {
                            chart.setScaleX(-1f);
                        }
                        chartFrame.addView(chart, chartParams);
                        // chartId is the drawable id, or 0 for font and transparent cells; drawn
                        // is reset and a layout forced so the cell is handled as not yet drawn.
                        chart.chartId = imageViewIndex;
                        chart.drawn = false;
                        chart.forceLayout();
                        chartImages.add(chart);
                        // Only the first cell gets the layout listener, and only when it is
                        // created, so reuse never adds a second listener.
                        if (cellIndex == 0) {
                            chart.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> showMarker(0));
                        }
                    } else { // reuse an existing cell
                        ChartImageView chart = chartImages.get(cellIndex);
                        // The default covers type 12 drawn as an image, which keeps the same
                        // drawable and only changes rotation.
                        int imageViewIndex = R.drawable.chart_landlotc;
                        if (chartType == 12) {
                            if (!isCustom) {
                                chart.setRotation(rotationDeg[toRemove]);
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        } else if (chartType == 11) {
                            if (!isCustom) {
                                chart.setRotation(rotationDeg[toRemove]);
                                imageViewIndex = R.drawable.chart_e;
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        } else if (chartType == 13) {
                            if (!isCustom) {
                                float rotation = rotationDeg[toRemove];
                                cellOptotypes.setRotation((int) rotation);
                                if (rotation != 45f && rotation != 135f && rotation != 225f && rotation != 315f) {
                                    chart.setRotation(rotation);
                                    imageViewIndex = R.drawable.chart_landlotc;
                                } else {
                                    chart.setRotation(rotation + 45);
                                    imageViewIndex = R.drawable.chart_landlotc_o;
                                }
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        } else {
                            if (customChart) {
                                chart.setImageResource(android.R.color.transparent);
                                chart.setRotation(0);
                                imageViewIndex = 0;
                            } else if (!isCustom) {
                                imageViewIndex = chartSymbols[toRemove];
                                chart.setRotation(0);
                                cellOptotypes.setSymbolIndex(toRemove);
                            } else {
                                placeFontOptotype(chart, cellIndex, offsetY, textStartX, symbolWidth, toRemove);
                                imageViewIndex = 0;
                            }
                        }
                        if (alternateOffsets) {
                            chart.setAlpha(ChartResources.ROW_ALPHAS[altStartIndex + s]);
                        } else {
                            chart.setAlpha(1.0f);
                        }
                        // Font-based cells do not record a rotation on this reuse path.
                        if (chartType != 13 && !isCustom) {
                            cellOptotypes.setRotation((int) chart.getRotation());
                        }
                        chart.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(symbolWidth, chartHeight);
                        if ((chart.getRotation() == 90) || (chart.getRotation() == 270)) {
                            layoutParams = new FrameLayout.LayoutParams(chartHeight, symbolWidth);
                        }
                        layoutParams.setMargins(textStartX, offsetY, 0, 0);
                        chart.setLayoutParams(layoutParams);
                        chart.chartId = imageViewIndex;
                        chart.drawn = false;
                        chart.forceLayout();
                    }

                    // extraIndex is set to -1 here so that, without crowding outlines, every
                    // companion image is hidden at the end.
                    if (flagY && !alternateOffsets) {
                        drawCrowdingLimit(s, i, offsetY, textStartX, symbolWidth, chartHeight);
                    } else {
                        extraIndex = -1;
                    }

                    if (customChart) {
                        placeCustomOptotype(cellIndex, offsetY, textStartX, symbolWidth);
                    }
                    // advance to the next x position
                    if ((centerRows && unusualGap > 0) || (wideMode && !alternateOffsets)) {
                        // Column step is column width plus gap. Example: chartWidth 120, symbol
                        // 100 and gap 120 give 20 + 220 = 240 per cell.
                        textStartX = chartWidth - symbolWidth + (unusualGap + symbolWidth) + textStartX;
                    } else {
                        textStartX = (rowSpacing + 1) * symbolWidth + textStartX;
                    }

                    // Only the first column records the row's starting cell.
                    if (i == 1) {
                        groupSlots[s] = cellIndex;
                        groupSlots[s + 1] = 0;
                    }

                    cellIndex++;
                    cells.add(cellOptotypes);
                }

                // row label and, in single-row modes, the unit labels
                TextView rowLabel = placeLabel(s, offsetY, chartHeight);
                // The row label is the same label view index s for each row; extra labels follow
                // it using yLabelOffset.
                if (alternateOffsets) {
                    rowLabel.setText(currentLabels[altStartIndex + s]);
                } else {
                    rowLabel.setText(currentLabels[currentRow + s]);
                }
                // In single-row modes extra labels are stacked beside the row. attached decides
                // whether unit headings are shown, and every offset is a multiple of the row
                // label's current height, which is 0 before that label has been laid out.
                if (viewMode == 34 || viewMode == 32) {
                    getResources().getString(R.string.agent).equals("ExampleAgent");
                    boolean showHeaders = attached;
                    int labelHeight = rowLabel.getHeight();
                    if (alternateOffsets) {
                        yLabelOffset++;
                        // yLabelOffset counts the extra labels in use so the views after them can
                        // be hidden once layout ends.
                        if (chartType2 == 55) {
                            if (showHeaders) {
                                float h = labelHeight;
                                placeLabel(yLabelOffset, offsetY - Math.round(h), chartHeight).setText("CSLog");
                                yLabelOffset++;
                                placeLabel(yLabelOffset, Math.round(1.5f * h) + offsetY, chartHeight).setText(R.string.percent);
                                yLabelOffset++;
                                placeLabel(yLabelOffset, Math.round(h * 2.5f) + offsetY, chartHeight).setText(ChartResources.CONTRAST_UNIT_LABELS[altStartIndex]);
                            } else {
                                placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) + offsetY, chartHeight).setText(ChartResources.CONTRAST_UNIT_LABELS[altStartIndex]);
                            }
                        } else {
                            String[] contrastLabels = ChartResources.CONTRAST_LABELS;
                            if (showHeaders) {
                                float h = labelHeight;
                                // This branch places its three labels at fixed indices 1 to 3
                                // while still advancing yLabelOffset.
                                placeLabel(1, offsetY - Math.round(h), chartHeight).setText(R.string.percent);
                                yLabelOffset++;
                                float h15 = h * 1.5f;
                                placeLabel(2, Math.round(h15) + offsetY, chartHeight).setText("CSLog");
                                yLabelOffset++;
                                placeLabel(3, Math.round(h * 2.5f) + offsetY, chartHeight).setText(contrastLabels[altStartIndex]);
                            } else {
                                placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) + offsetY, chartHeight).setText(contrastLabels[altStartIndex]);
                            }
                        }
                    } else {
                        int headerTop;
                        if (showHeaders) {
                            yLabelOffset++;
                            float h = labelHeight;
                            headerTop = offsetY - Math.round(h);
                            TextView unitHeader = placeLabel(yLabelOffset, offsetY - Math.round(h), chartHeight);
                            unitHeader.setText(chartType2 == 51
                                    ? getString(R.string.feet)
                                    : chartType2 == 52
                                    ? getString(R.string.meters)
                                    : chartType2 == 53
                                    ? getString(R.string.decimal)
                                    : "LogMAR");
                        } else {
                            headerTop = 0;
                        }
                        // Unit codes are matched by substring against a comma-separated
                        // preference; the default string contains all four codes, so every unit
                        // other than the current one gets a label.
                        String extraUnits = sharedPreferences.getString("extraunits", "0,51,52,53,54,55,56,0");
                        int[] units = new int[]{53, 52, 51, 54};
                        int headerRow = 1;
                        // Units are visited in the order 53, 52, 51, 54, and the unit already
                        // shown as chartType2 is skipped.
                        for (int u = 0; u < 4; u++) {
                            int unit = units[u];
                            if (unit != chartType2 && extraUnits.contains(String.valueOf(unit))) {
                                yLabelOffset++;
                                if (!showHeaders) {
                                    switch (unit) {
                                        case 51:
                                            // Without headings, each value sits 1.5 label heights
                                            // times its slot below the row. Example: label height
                                            // 40 in slot 3 gives round(60)*3 = 180 below offsetY.
                                            placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) * yLabelOffset + offsetY, chartHeight).setText(defaultLabels[currentRow]);
                                            break;
                                        case 52:
                                            placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) * yLabelOffset + offsetY, chartHeight).setText(labelSetThree[currentRow]);
                                            break;
                                        case 53:
                                            placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) * yLabelOffset + offsetY, chartHeight).setText(decimalLabels[currentRow]);
                                            break;
                                        case 54:
                                            placeLabel(yLabelOffset, Math.round(labelHeight * 1.5f) * yLabelOffset + offsetY, chartHeight).setText(alternateLabels[currentRow]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // With headings, each unit's title steps down 2.5 label
                                    // heights per heading row from the top heading, and its value
                                    // sits one label height under the title. Example: height 40
                                    // with headerRow 1 puts the title at headerTop+100 and the
                                    // value at headerTop+140.
                                    int top = Math.round(labelHeight * 2.5f) * headerRow + headerTop;
                                    switch (unit) {
                                        case 51:
                                            placeLabel(yLabelOffset, top, chartHeight).setText(R.string.feet);
                                            yLabelOffset++;
                                            placeLabel(yLabelOffset, top + labelHeight, chartHeight).setText(defaultLabels[currentRow]);
                                            break;
                                        case 52:
                                            placeLabel(yLabelOffset, top, chartHeight).setText(R.string.meters);
                                            yLabelOffset++;
                                            placeLabel(yLabelOffset, top + labelHeight, chartHeight).setText(labelSetThree[currentRow]);
                                            break;
                                        case 53:
                                            placeLabel(yLabelOffset, top, chartHeight).setText(R.string.decimal);
                                            yLabelOffset++;
                                            placeLabel(yLabelOffset, top + labelHeight, chartHeight).setText(decimalLabels[currentRow]);
                                            break;
                                        case 54:
                                            placeLabel(yLabelOffset, top, chartHeight).setText("LogMAR");
                                            yLabelOffset++;
                                            placeLabel(yLabelOffset, top + labelHeight, chartHeight).setText(alternateLabels[currentRow]);
                                            break;
                                        default:
                                            // continue skips the heading-row step for codes
                                            // without a case.
                                            continue;
                                    }
                                    headerRow++;
                                }
                            }
                        }
                    }
                }

                // Cells past those laid out so far are hidden after every row, and the next row's
                // cells are made visible again as they are reused.
                if (chartImages.size() > cellIndex) {
                    for (int c = cellIndex; c < chartImages.size(); c++) {
                        chartImages.get(c).setVisibility(View.GONE);
                    }
                }
                // Image charts hide every label view; font and custom charts keep the first
                // cellIndex of them.
                if (!customChart && !isCustom) {
                    for (int b = 0; b < labelViews.size(); b++) {
                        labelViews.get(b).setVisibility(View.GONE);
                    }
                } else if (labelViews.size() > cellIndex) {
                    for (int b = cellIndex; b < labelViews.size(); b++) {
                        labelViews.get(b).setVisibility(View.GONE);
                    }
                }
            }

            // Label views past the row labels plus the extra unit labels are hidden.
            if (textViews.size() > chartCount2 + yLabelOffset) {
                for (int t = chartCount2 + yLabelOffset; t < textViews.size(); t++) {
                    textViews.get(t).setVisibility(View.GONE);
                }
            }
            if (companionImages.size() > extraIndex + 1) {
                for (int c = extraIndex + 1; c < companionImages.size(); c++) {
                    companionImages.get(c).setVisibility(View.GONE);
                }
            }

            chartFrame.requestLayout();
            setRedGreenFilter(answered);

            if (beepEnabled) {
                // ToneGenerator.startTone takes a tone type and a duration in milliseconds, here
                // 200.
                toneGenerator.startTone(94, 200);
            }
            // baseMode remembers the chart type of the last layout made outside alternateOffsets
            // mode.
            if (!alternateOffsets) {
                baseMode = chartType;
            }
            // The snapshot holds every laid-out cell in row order and is stored only for
            // non-custom charts.
            final ChartState state = new ChartState(currentRow, chartType, viewMode, chartType2, fillMode, chartStartIndex, chartCount2, answered, extraChartVisible, autoPlay, flagF, extraFlag);
            state.setCells(cells);
            if (!customChart) {
                pushState(state);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds rotation to the companion view and wraps the result into 0 to 180 degrees: a result
     * above 180 becomes 0 and a result below 0 becomes 180. Example: 170 + 15 = 185 becomes 0, and
     * 0 - 15 becomes 180, while exactly 180 is kept.
     */
    public final void rotateCompanion(float rotation) {
        final View chart = (ImageView) findViewById(R.id.extrachartcompanion);
        float temp = chart.getRotation() + rotation;
        if (temp > 180) {
            temp = 0;
        } else if (temp < 0) {
            temp = 180;
        }
        chart.setRotation(temp);
        chart.requestLayout();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 5 && resultCode == 10) {
            active = true;
            isPro = true;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sharedPreferences = getSharedPreferences("savedsettings", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("casted", false)
                && sharedPreferences.getBoolean("forcelandscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
