/*
 * Displays optotype charts in a frame and steps between chart rows, reusing pooled image, text and
 * overlay views instead of creating new ones on each layout. stepBackward picks an earlier row
 * according to the mode flags and then calls refreshTestView, while pushState copies offset fields
 * into a ChartState and forwards it to the bound service. Chart images are loaded through Glide,
 * and chart type 27 can take a path that recolours strongly red and green pixels and caches the
 * results in a four-slot array. Each pooled list grows by one view when the requested index is not
 * yet covered, and views already in the list are made visible again and reused.
 */
package com.belvotro.OptoCharts;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import com.belvotro.OptoCharts.help.BackService;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import state.ChartState;
import data.ChartResources;
import model.ChartModel;

/**
 * Acts as the chart model callback, the back-service listener and the service connection; the
 * service field stays null until it is assigned, and pushState skips sending while it is null.
 */
public class ChartActivity extends f.h_2
        implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {
    public static final int clickCode = 0;
    public float customSpacing;
    public String customOptotypes;
    public ImageView highlightView;
    public SharedPreferences prefs;
    public BackService service;
    public FrameLayout chartFrame;
    public FrameLayout contentFrame;
    /**
     * Arrays indexed by row: stepBackward treats a row as usable only when both its chartOrder and
     * cellWidths entries are nonzero, and reads cellWidths[row] as how many rows the group
     * starting there spans.
     */
    public int[] chartOrder;
    public int[] cellWidths;
    public int[] alternateIds;
    public ChartState chartState;
    /**
     * Raw list read in stepBackward as ActivationUtils.ChartGroup entries indexed by row, so it
     * must hold an entry for every row up to currentRow - 1 in modes 31 and 33.
     */
    public ArrayList chartHistory;
    public int[][] gridCounts;
    public float customSize;
    public float customScale;
    /**
     * Read by ChartImageView.onDraw as its drawing mode (0 to 4) each time a view draws, so
     * changing it affects views that have not yet finished their one-time draw.
     */
    public int chartCount = 0;
    public int pendingChart = 0;
    /**
     * Only its length is used here, as the upper bound for the row scans in stepBackward.
     */
    public float[] defaultSizes = ChartResources.sizes;
    public boolean enabled = true;
    public boolean fillEnabled = false;
    public int[] chartSymbols = new int[0];
    public final ArrayList<ChartImageView> chartImages = new ArrayList<>();
    public final ArrayList<TextView> textViews = new ArrayList<>();
    public final ArrayList<AppCompatTextView> labelViews = new ArrayList<>();
    public final ArrayList<TextView> gestureTextViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();
    public int currentRow = 0;
    public int altStartIndex = 0;
    public int chartType = 0;
    public int viewMode = 0;
    public int chartType2 = 0;
    public int fillMode = 41;
    /**
     * Number of rows back from currentRow where stepBackward starts scanning for an earlier group.
     */
    public int baseCount = 3;
    /**
     * Count of rows stepped in the alternate-offset branch, and the cap on a group's width in full
     * mode; stepBackward rewrites it in the default branch.
     */
    public int chartCount2 = -1;
    public boolean alternateOffsets = false;
    public boolean animationRunning = false;
    public boolean markerHidden = false;
    public boolean isPro = false;
    public boolean isLite = false;
    public boolean isProPlus = false;
    public boolean extendedFlag = false;
    public boolean alwaysFullMode = false;
    public boolean markerEnabled = false;
    public boolean overrideBackground = false;
    public int bitmapIndex = 0;
    public int pendingU = 0;
    public int customChartIndex = 1;
    /**
     * Group start indexes; showMarker compares the marker index against slots 1 to 8 to find which
     * group it falls in.
     */
    public final int[] groupSlots = new int[11];
    public int markerIndex = 0;
    public int levelPosition = 0;
    public boolean active = false;
    public boolean attached = false;
    /**
     * Pool of crowding-limit overlays, addressed by extraIndex.
     */
    public final ArrayList<ImageView> companionImages = new ArrayList<>();
    public int extraIndex = 0;
    /**
     * Recoloured bitmaps for the red-green override, one slot per bitmapIndex value, created
     * lazily with four slots.
     */
    public Bitmap[] cachedBitmaps = null;
    public boolean bitmapLoaded = false;
    public Bitmap screensaverBitmap = null;
    public boolean initialized = false;

    /**
     * Moves to an earlier row. The branch is chosen first by alternateOffsets, then by viewMode
     * 31/33, then by alwaysFullMode, then by viewMode 34/32, with a group scan as the default.
     */
    public final void stepBackward() {
        if (alternateOffsets) {
            // Clamped at zero: altStartIndex 5 with chartCount2 3 gives 2, and a further step
            // gives 0 rather than -1.
            altStartIndex = Math.max(altStartIndex - chartCount2, 0);
            float base = ChartResources.levels[altStartIndex];
            refreshTestView();
        } else {
            if (enabled && (viewMode == 31 || viewMode == 33)) {
                // Looks up the history entry for the previous row and only refreshes when that
                // entry names a different row; a null entry or the same row leaves the view
                // unchanged.
                int target = Math.max(currentRow - 1, 0);
                ActivationUtils.ChartGroup group = (ActivationUtils.ChartGroup) chartHistory.get(target);
                if (group != null && group.row != currentRow) {
                    currentRow = group.row;
                    refreshTestView();
                }
                return;
            }
            // Starts baseCount rows back and advances past rows that are empty or whose group,
            // capped at chartCount2 rows, ends before currentRow. Example: currentRow 6, baseCount
            // 3, chartCount2 4, cellWidths[3] 2 gives 3+2=5<6 so row 3 is skipped; cellWidths[4] 3
            // gives 7>=6 so the scan stops at 4.
            if (alwaysFullMode) {
                int first;
                for (first = Math.max(currentRow - baseCount, 0);
                     first >= 0
                             && first < defaultSizes.length - 1
                             && ((Math.min(cellWidths[first], chartCount2) + first) < currentRow
                             || chartOrder[first] == 0
                             || cellWidths[first] == 0);
                     first++)
                    ;
                // The scan cannot pass the last index, so landing there on an empty row means no
                // usable row was found and a message is shown instead of moving.
                if (first == defaultSizes.length - 1
                        && (chartOrder[first] == 0 || cellWidths[first] == 0)) {
                    Toast.makeText(this, R.string.no_space, Toast.LENGTH_SHORT).show();
                } else {
                    currentRow = first;
                    refreshTestView();
                }
            } else if (viewMode == 34 || viewMode == 32) {
                // Steps exactly one row back; at row 0 it shows the first-row message, and if the
                // previous row is empty nothing happens at all.
                int target = currentRow - 1;
                if (target < 0) {
                    ActivationUtils.showToast(this, getString(R.string.first_row));
                } else {
                    if (chartOrder[target] != 0 && cellWidths[target] != 0) {
                        currentRow = target;
                        refreshTestView();
                    }
                }
            } else {
                int candidate;
                // Same scan as full mode, but without the chartCount2 cap and bounded two entries
                // short of the end.
                for (candidate = Math.max(0, currentRow - baseCount);
                     candidate < defaultSizes.length - 2
                             && (chartOrder[candidate] == 0
                             || cellWidths[candidate] == 0
                             || (cellWidths[candidate] + candidate) < currentRow);
                     candidate++)
                    ;
                if (candidate < currentRow) {
                    // Records how many rows the earlier group shows before the old row, capped by
                    // its width: currentRow 6, candidate 4, cellWidths[4] 3 gives min(2, 3) = 2.
                    chartCount2 = Math.min(currentRow - candidate, cellWidths[candidate]);
                    currentRow = candidate;
                    refreshTestView();
                } else {
                    ActivationUtils.showToast(this, getString(R.string.first_row));
                }
            }
        }
    }

    /**
     * Copies the activity's offset state into the given state, stores it as current and then sends
     * it if a service is bound; the stored copy is updated even when no service is present.
     */
    public final void pushState(ChartState state) {
        state.alternateOffsets = alternateOffsets;
        state.altStartIndex = altStartIndex;
        // Only ever sets the flag, so a state already carrying true keeps it when extendedFlag is
        // false.
        if (extendedFlag) state.extendedFlag = true;
        state.pendingU = pendingU;
        chartState = state;
        if (service != null) {
            service.sendMessage(state);
        }
    }

    /**
     * Paints the background layers black. The unit container and content frame are painted only
     * when overrideBackground and attached are both set, and the negative-side panel is shown only
     * when not attached.
     */
    public final void applyBackground() {
        ImageView root = findViewById(R.id.background);
        root.setVisibility(View.VISIBLE);
        root.setImageResource(android.R.color.black);
        if (overrideBackground && attached) {
            contentFrame.setBackgroundColor(getResources().getColor(android.R.color.black));
            findViewById(R.id.unitmaincontainer)
                    .setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        findViewById(R.id.maincontainer)
                .setBackgroundColor(getResources().getColor(android.R.color.black));
        if (!attached) {
            findViewById(R.id.negativeside).setBackgroundColor(Color.BLACK);
            findViewById(R.id.negativeside).setVisibility(View.VISIBLE);
            findViewById(R.id.mainLayout).setBackgroundColor(Color.BLACK);
        }
    }

    public final void drawCrowdingLimit(int widthDp, int heightDp, int cellWidthDp, int startYDp, int x, int y) {
        // extraIndex advances on every call and drops to 0 only when heightDp is at most 1 and
        // widthDp is at most 0; once it reaches the pool size a new overlay is created and
        // appended.
        extraIndex++;
        if (!(heightDp > 1 || widthDp > 0)) {
            extraIndex = 0;
        }
        ImageView view;
        if (extraIndex >= companionImages.size()) {
            view = new ImageView(this);
            view.setImageResource(R.drawable.crowding_limits);
            chartFrame.addView(view);
            companionImages.add(view);
        } else {
            view = companionImages.get(extraIndex);
            view.setVisibility(View.VISIBLE);
        }
        // The overlay is twice x by twice y, swapped when it is turned 90 or 270 degrees. Each
        // margin subtracts a quarter of the doubled size, that is half of x or y: with x 40 and y
        // 30 unrotated, it is 80 by 60, the top margin is cellWidthDp - 15 and the left margin is
        // startYDp - 20.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(2 * x, 2 * y);
        int topMargin;
        int leftMargin;
        if (view.getRotation() == 90.0f || view.getRotation() == 270.0f) {
            params = new FrameLayout.LayoutParams(2 * y, 2 * x);
            topMargin = cellWidthDp - Math.round((float) (2 * x) / 4.0F);
            leftMargin = Math.round((float) (2 * y) / 4.0F);
        } else {
            topMargin = cellWidthDp - Math.round((float) (2 * y) / 4.0F);
            leftMargin = Math.round((float) (2 * x) / 4.0F);
        }
        params.setMargins(startYDp - leftMargin, topMargin, 0, 0);
        view.setLayoutParams(params);
        view.forceLayout();
    }

    /**
     * Shows one text optotype in a custom font at the given slot. The view's tag records the font
     * applied, so a reused view reloads its typeface only when customChartIndex has changed.
     * customOptotypes must be non-null.
     */
    public final void placeCustomOptotype(int index, int top, int left, int size) {
        AppCompatTextView text;
        if (labelViews.size() <= index) {
            text =
                    (AppCompatTextView)
                            View.inflate(this, R.layout.custom_optotype_textview, null);
            text.setTextColor(getResources().getColor(android.R.color.black));
            boolean bold = prefs.getBoolean("customo_isbold", false);
            // Looks in app files for customfont_N.ttf first and then .otf, and falls back to the
            // default typeface when neither exists.
            File fontFile = new File(getFilesDir(), "customfont_" + customChartIndex + ".ttf");
            boolean exists;
            if (fontFile.exists()) {
                exists = fontFile.exists();
            } else {
                fontFile = new File(getFilesDir(), "customfont_" + customChartIndex + ".otf");
                exists = fontFile.exists();
            }
            // 1 and 0 are the Typeface BOLD and NORMAL style values, chosen from the
            // customo_isbold preference.
            int style = bold ? 1 : 0;
            if (exists) {
                text.setTypeface(Typeface.createFromFile(fontFile), style);
            } else {
                text.setTypeface(Typeface.DEFAULT, style);
            }
            text.setTag("customfont_" + customChartIndex);
            chartFrame.addView(text);
            labelViews.add(text);
        } else {
            text = labelViews.get(index);
            text.setVisibility(View.VISIBLE);
            if (!("customfont_" + customChartIndex).equals(text.getTag())) {
                boolean bold = prefs.getBoolean("customo_isbold", false);
                File fontFile = new File(getFilesDir(), "customfont_" + customChartIndex + ".ttf");
                boolean exists;
                if (fontFile.exists()) {
                    exists = fontFile.exists();
                } else {
                    fontFile = new File(getFilesDir(), "customfont_" + customChartIndex + ".otf");
                    exists = fontFile.exists();
                }
                int style = bold ? 1 : 0;
                if (exists) {
                    text.setTypeface(Typeface.createFromFile(fontFile), style);
                } else {
                    text.setTypeface(Typeface.DEFAULT, style);
                }
                text.setTag("customfont_" + customChartIndex);
            }
        }
        // Picks a random character from customOptotypes on each placement, or "A" when the string
        // is empty.
        if (!customOptotypes.isEmpty()) {
            Random random = new Random();
            text.setText(
                            String.valueOf(
                                    customOptotypes.charAt(
                                            random.nextInt(customOptotypes.length()))));
        } else {
            text.setText("A");
        }
        // Square side scaled by customSize, then shifted by customScale and customSpacing
        // fractions of that side: customSize 1.2 and size 50 give 60, so customScale 0.1 adds 6 to
        // left and customSpacing 0.05 adds 3 to top.
        int adjustedWidth = Math.round(customSize * size);
        int adjustedHeight = Math.round(customSize * size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adjustedWidth, adjustedHeight);
        params.setMargins(
                left + Math.round(customScale * adjustedWidth),
                Math.round(customSpacing * adjustedHeight) + top,
                0,
                0);
        text.setLayoutParams(params);
        text.requestLayout();
    }

    /**
     * config holds width, height, left, top and rotation in entries 0 to 4; when it has more than
     * five entries, entries 5 and 6 must both exist as the resource ids for the static and rotated
     * views.
     */
    public final void applyExtraChart(int[] config) {
        ImageView first = findViewById(R.id.extrachart);
        ImageView rotated = findViewById(R.id.extrachart_dynamic);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(config[0], config[1]);
        params.setMargins(config[2], config[3], 0, 0);
        // While an animation runs, the static view keeps its current layout and neither image is
        // reloaded; only the rotated view is moved and turned.
        if (!animationRunning) {
            first.setLayoutParams(params);
            first.setVisibility(View.VISIBLE);
            first.requestLayout();
        }
        rotated.setLayoutParams(params);
        rotated.setRotation(config[4]);
        rotated.setVisibility(View.VISIBLE);
        rotated.requestLayout();
        if (!animationRunning && config.length > 5) {
            loadChartImage(first, config[5]);
            loadChartImage(rotated, config[6]);
        }
    }

    /**
     * Replaces an image optotype with text in the bundled font. It shares labelViews with
     * placeCustomOptotype, and the "font" tag tells the two font kinds apart on reuse.
     */
    public final void placeFontOptotype(
            ChartImageView view, int index, int top, int left, int size, int count) {
        // Clears the image and resets rotation so the chart view underneath shows nothing beside
        // the text.
        if (view != null) {
            view.setImageResource(android.R.color.transparent);
            view.setRotation(0.0f);
        }
        AppCompatTextView text;
        if (labelViews.size() <= index) {
            text =
                    (AppCompatTextView)
                            View.inflate(this, R.layout.custom_optotype_textview, null);
            text.setTextColor(getResources().getColor(android.R.color.black));
            text.setTypeface(d0.f_2.b(R.font.font, this));
            text.setTag("font");
            chartFrame.addView(text);
            labelViews.add(text);
        } else {
            text = labelViews.get(index);
            text.setVisibility(View.VISIBLE);
            if (!"font".equals(text.getTag())) {
                text.setTypeface(d0.f_2.b(R.font.font, this));
                text.setTag("font");
            }
        }
        // Uses the character at position count while it is in range and a random one otherwise:
        // with "HOTV", count 2 gives "T" and count 5 gives a random letter.
        if (!customOptotypes.isEmpty() && count < customOptotypes.length()) {
            text.setText(String.valueOf(customOptotypes.charAt(count)));
        } else if (!customOptotypes.isEmpty()) {
            Random random = new Random();
            text.setText(
                            String.valueOf(
                                    customOptotypes.charAt(
                                            random.nextInt(customOptotypes.length()))));
        } else {
            text.setText("A");
        }
        int adjustedWidth = Math.round(customSize * size);
        int adjustedHeight = Math.round(customSize * size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adjustedWidth, adjustedHeight);
        params.setMargins(
                left + Math.round(customScale * adjustedWidth),
                Math.round(customSpacing * adjustedHeight) + top,
                0,
                0);
        text.setLayoutParams(params);
        text.requestLayout();
    }

    /**
     * Chart type 27 with both red-green override preferences set goes through the recolour cache;
     * every other case hands the resource straight to Glide.
     */
    public final void loadChartImage(ImageView target, int resId) {
        if (chartType == 27
                && prefs.getBoolean("overrideredgreen", false)
                && prefs.getBoolean("overrideredgreenready", false)) {
            if (cachedBitmaps == null) {
                cachedBitmaps = new Bitmap[4];
            }
            // The cache is keyed by bitmapIndex, not by resId, so indexes 0 to 3 reuse whatever
            // bitmap was stored in that slot, and higher indexes always load the plain resource.
            if (bitmapIndex < cachedBitmaps.length) {
                Bitmap cached = cachedBitmaps[bitmapIndex];
                if (cached == null) {
                    com.bumptech.glide.g_2<Bitmap> builder =
                            com.bumptech.glide.b_2.c(this)
                                    .d(this)
                                    .l()
                                    .x(resId);
                    p2.f_2<Bitmap> callback =
                            new p2.f_2<Bitmap>() {
                                @Override
                                public final void b(Object resource) {
                                    Bitmap result = (Bitmap) resource;
                                    int redColor = prefs.getInt("overridered", Color.parseColor("#c80000"));
                                    int greenColor = prefs.getInt("overridegreen", Color.parseColor("#00a000"));
                                    // Pixels cannot be set on an immutable bitmap, so a mutable
                                    // copy is made first.
                                    if (!result.isMutable()) {
                                        result = result.copy(result.getConfig(), true);
                                    }
                                    // Recolour strongly red and strongly green pixels with the chosen colours
                                    Bitmap changed = null;
                                    if (result.isMutable()) {
                                        changed = result;
                                        int width = result.getWidth();
                                        int height = result.getHeight();
                                        scan:
                                        for (int row = 0; row < height; row++) {
                                            for (int col = 0; col < width; col++) {
                                                int pixel = result.getPixel(col, row);
                                                // A channel counts as strong when it exceeds the sum
                                                // of the other two by more than 100: (220, 40, 30)
                                                // is red because 220 > 170, while (150, 60, 40) is
                                                // left unchanged because 150 < 200.
                                                boolean isRed = Color.red(pixel) > Color.blue(pixel) + Color.green(pixel) + 100;
                                                boolean isGreen = Color.green(pixel) > Color.blue(pixel) + Color.red(pixel) + 100;
                                                try {
                                                    if (isRed) {
                                                        result.setPixel(col, row, redColor);
                                                    } else if (isGreen) {
                                                        result.setPixel(col, row, greenColor);
                                                    } else if (isGreen) {
                                                        result.setPixel(col, row, Color.BLACK);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    changed = null;
                                                    break scan;
                                                }
                                            }
                                        }
                                    }
                                    ImageView output = target;
                                    if (changed != null) {
                                        // bitmapIndex is read again when the callback runs, so the
                                        // slot filled is whichever index the field holds at that
                                        // moment.
                                        if (bitmapIndex < cachedBitmaps.length) {
                                            cachedBitmaps[bitmapIndex] = changed;
                                        }
                                        com.bumptech.glide.b_2.c(ChartActivity.this)
                                                .d(ChartActivity.this)
                                                .n(changed)
                                                .v(output);
                                    } else {
                                        loadDefaultImage(output, resId);
                                    }
                                }

                                @Override
                                public final void g(Drawable error) {
                                    loadDefaultImage(target, resId);
                                }
                            };
                    builder.w(callback, builder, s2.e.a);
                } else {
                    com.bumptech.glide.b_2.c(this).d(this).n(cached).v(target);
                }
            } else {
                loadDefaultImage(target, resId);
            }
        } else {
            com.bumptech.glide.b_2.c(this).d(this).o(resId).v(target);
        }
    }

    public final void loadDefaultImage(ImageView view, int resId) {
        com.bumptech.glide.b_2.c(this).d(this).o(resId).v(view);
    }

    /**
     * Places the highlight over a visible chart image and records its index and group position. It
     * hides the highlight when the index is past the image list or the marker is disabled or
     * hidden, and does nothing for an invisible chart.
     */
    public final void showMarker(int index) {
        if (index >= chartImages.size()
                || !markerEnabled
                || markerHidden) {
            highlightView.setVisibility(View.GONE);
        } else {
            ChartImageView chart = chartImages.get(index);
            if (chart.getVisibility() == View.VISIBLE) {
                // The highlight is twice the chart's size, pulled back by a quarter of the doubled
                // size so that it surrounds the chart.
                int newWidth = 2 * chart.getWidth();
                int newHeight = 2 * chart.getHeight();
                int top = chart.getTop() - Math.round((float) newWidth / 4.0F);
                int left = chart.getLeft() - Math.round((float) newHeight / 4.0F);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
                params.setMargins(left, top, 0, 0);
                highlightView.setLayoutParams(params);
                highlightView.requestLayout();
                highlightView.setVisibility(View.VISIBLE);
                markerIndex = index;
                levelPosition = 0;

                // Count the group boundaries the index has already passed
                for (int i = 1; i < groupSlots.length - 2; i++) {
                    // Stops at the first slot that is zero or beyond the index: with slots 1 and 2
                    // holding 5 and 10, index 7 gives levelPosition 1, and index 0 always gives 0.
                    if (index >= groupSlots[i]
                            && groupSlots[i] != 0
                            && index != 0) {
                        levelPosition = levelPosition + 1;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        if (!isPro) {
            savedInstanceState.putBoolean("isactive", active);
        }
        savedInstanceState.putBoolean("ispro", isPro);
        savedInstanceState.putBoolean("isproplus", isProPlus);
        savedInstanceState.putBoolean("islite", isLite);
        savedInstanceState.putInt("defaultrow", currentRow);
        savedInstanceState.putInt("defaultviewmode", viewMode);
        savedInstanceState.putInt("defaultchart", chartType);
        savedInstanceState.putInt("defaultfillmode", fillMode);
        savedInstanceState.putInt("defaultunit", chartType2);
        savedInstanceState.putBoolean("isContrast", alternateOffsets);
        savedInstanceState.putInt("currentfont", customChartIndex);
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /**
     * Chart image that chooses its drawable on draw from chartId and the activity's chartCount
     * mode; chartId 0 clears the image.
     */
    public final class ChartImageView extends androidx.appcompat.widget.q_2 {
        public int chartId = 0;
        /**
         * Set on the first draw in every mode except 1, after which later draws only run the
         * superclass drawing.
         */
        public boolean drawn = false;

        public ChartImageView(Context context) {
            super(context, null);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (drawn) return;
            int mode = chartCount;
            // Mode 1 sets the image on every draw; the other modes draw only once
            if (mode != 1) {
                drawn = true;
            }
            int resId = chartId;
            if (resId == 0) {
                setImageBitmap(null);
            } else {
                // Mode 2 swaps the three chart drawables for drawable variants and loads them
                // through Glide; any other resource falls back to being set directly.
                if (mode == 2) {
                    if (resId == R.drawable.chart_landlotc) {
                        resId = R.drawable.landlotc;
                    } else if (resId == R.drawable.chart_landlotc_o) {
                        resId = R.drawable.landlotco;
                    } else if (resId == R.drawable.chart_e) {
                        resId = R.drawable.charte;
                    } else {
                        mode = 0;
                    }
                } else if (mode > 0 && mode < 4) {
                    if (resId == R.drawable.chart_landlotc) {
                        resId = R.mipmap.landlotc;
                    } else if (resId == R.drawable.chart_landlotc_o) {
                        resId = R.mipmap.landlotco;
                    } else if (resId == R.drawable.chart_e) {
                        resId = R.mipmap.charte;
                    } else {
                        mode = 0;
                    }
                } else if (mode == 4 && chartType == 18) {
                    mode = 0;
                }
                if (mode == 0 || mode == 1) {
                    setImageResource(resId);
                } else if (mode == 2) {
                    com.bumptech.glide.b_2.c(ChartActivity.this)
                            .d(ChartActivity.this)
                            .o(resId)
                            .v(this);
                } else if (mode == 3) {
                    com.bumptech.glide.b_2.c(ChartActivity.this)
                            .d(ChartActivity.this)
                            .o(resId)
                            .t(((o2.e) new o2.e().f()).d(y1.l_2.a).p())
                            .v(this);
                }
            }
        }
    }
}
