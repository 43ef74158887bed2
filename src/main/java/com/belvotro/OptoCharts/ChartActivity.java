/*
 * Drives a chart screen. It shows answer choices, sets up a scrolling drum sized from a viewing
 * distance, picks symbol sets by chart type, and places white label views over the content frame.
 * It also builds a result dialog from the current test's deviation or meridian values and toggles
 * the bottom menu. The methods work through the activity's public fields: prefs, widthScale and
 * distanceFeet feed the drum, and textTemplateHeight, chartOffset and textTopMargin are cached or
 * carried between label placements. The textViews list is reused across calls instead of
 * recreating views.
 */
package com.belvotro.OptoCharts;
import android.app.Dialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belvotro.OptoCharts.help.BackService;
import java.util.ArrayList;

import base.BaseActivity;
import constants.ChartResources;
import model.ChartState;
import tests.ChartController;
import tests.ChartModel;
import tests.CurrentTest;
import views.CpdChartView;
import views.DrumAdapter;

public class ChartActivity extends BaseActivity implements ChartModel.Callback, BackService.ServiceListener, ServiceConnection {
    public static final int clickCode = 0;

    public float customScale;
    public String customOptotypes;
    public RemoteClickListener remoteClickListener;
    public ImageView highlightView;
    public int selectedIndex;
    public int castStartIndex;
    public int alignStartIndex;
    public ToneGenerator toneGenerator;
    public CountDownTimer idleTimer;
    /**
     * Receives the resolved oknspeed and oknsize values each time showOknDrum gets past its guard.
     */
    public SharedPreferences prefs;
    public Bundle savedState;
    public ChartModel chartModel;
    public PowerManager.WakeLock wakeLock;
    public BackService service;
    /**
     * Its Y position, minus contentFrame's, gives chartOffset, which converts chart-relative tops
     * into contentFrame margins.
     */
    public FrameLayout chartFrame;
    /**
     * Parent of every label view that showText and placeTextView create, so label margins are
     * measured from its top.
     */
    public FrameLayout contentFrame;
    /**
     * Either the speed passed to showOknDrum or, when that was 0, a value derived from
     * distanceFeet and widthScale.
     */
    public float oknSpeed;
    public int baseSize;
    public int[] cellWidths;
    public int[] cellHeights;
    public int[] cellGaps;
    public int[] chartOrder;
    public ChartState chartState;
    public int[] alternateOrder;
    public int[] alternateIds;
    public ArrayList chartHistory;
    public ArrayList<Integer> remoteButtonCodes;
    public int[][] gridCounts;
    public float optotypeScale;
    public float customSize;
    public int chartCount = 0;
    public int clickedIndex = 0;
    public int idleMinutes = 0;
    public boolean isReady = false;
    public int rowSpacing = 0;
    public int focusViewId = -1;
    public int unitSizeIndex = 0;
    public int purchaseStatus = 0;
    public boolean keepScreenOn = true;
    public boolean remoteRegistered = false;
    public float accumulatedX = 0.0F;
    public float accumulatedY = 0.0F;
    /**
     * Multiplier for the drum's default size and speed and for the minimum accepted size in
     * showOknDrum; while it stays 0, derived size and speed are 0 and any positive size passes the
     * guard.
     */
    public float widthScale = 0.0F;
    public float heightScale = 0.0F;
    public int pendingCount = 0;
    public int bottomMargin = 0;
    public String[] currentLabels = new String[0];
    public float[] defaultSizes = ChartResources.DEFAULT_SIZES;
    public String[] decimalLabels = ChartResources.DECIMAL_LABELS;
    public String[] labelSetThree = ChartResources.LABEL_SET_THREE;
    public String[] defaultLabels = ChartResources.DEFAULT_LABELS;
    public String[] alternateLabels = ChartResources.ALTERNATE_LABELS;
    public boolean fillEnabled = true;
    public boolean autoCorrect = false;
    /**
     * Empty until updateChartSymbols meets a chart type it handles; unhandled types keep whatever
     * set was last stored.
     */
    public int[] chartSymbols = new int[0];
    public final ArrayList<ChartImageView> chartImages = new ArrayList<>();
    /**
     * Index i holds the view returned by placeTextView(i); showText also writes to index 0, so the
     * two share the first label.
     */
    public final ArrayList<TextView> textViews = new ArrayList<>();
    public final ArrayList<AppCompatTextView> labelViews = new ArrayList<>();
    public final ArrayList<TextView> gestureTextViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();
    public final ArrayList<LinearLayout> menuLayouts = new ArrayList<>();
    public final ArrayList<ImageView> icons = new ArrayList<>();
    public final ArrayList<TextView> extraTextViews = new ArrayList<>();
    public final ArrayList<Integer> recentIndices = new ArrayList<>();
    public int currentRow = 0;
    public int altStartIndex = 0;
    public int chartKind = 0;
    public int chartType = 0;
    public int viewMode = 0;
    public int secondaryChartType = 0;
    public int defaultContrast = 51;
    public int chartSubtype = 0;
    /**
     * Fallback set used by chart type 18 when chartSubtype is not 1, 2 or 3.
     */
    public int[] chartDrawables = {R.drawable.chart_e};
    public int fillMode = 41;
    public boolean beepEnabled = false;
    public int maxColumns = 6;
    public int baseCount = 3;
    public int chartStartIndex = 0;
    public int previousChart = -1;
    public boolean showCursor = false;
    public boolean answered = false;
    public boolean alternateOffsets = false;
    public boolean animationRunning = false;
    public boolean customChart = false;
    public boolean isEnabled = false;
    public boolean wideMode = false;
    public boolean centerRows = false;
    public boolean extraChartVisible = false;
    /**
     * Mirrors the visibility last requested through setLinearLayoutVisible when not attached.
     */
    public boolean canNavigate = true;
    public boolean subMenuVisible = false;
    public boolean autoPlay = false;
    public boolean paused = false;
    public boolean customLevelActive = false;
    public boolean animateSubMenu = false;
    public boolean submenuFocused = false;
    public boolean extraFlag = false;
    public boolean castMode = false;
    public boolean isPro = false;
    public boolean duochromeMode = false;
    public boolean alternateMode = false;
    public boolean extendedFlag = false;
    public boolean alwaysFullMode = false;
    /**
     * Drives the default drum size and speed; with 0 both defaults come out as 0.
     */
    public int distanceFeet = 0;
    public int defaultDistance = 0;
    public int lastTestId = 0;
    public int baseMode = 0;
    public int bitmapIndex = 0;
    public int alignCount = 0;
    public int customChartIndex = 1;
    public final int[] groupSlots = new int[11];
    public int markerIndex = 0;
    public int levelPosition = 0;
    /**
     * Applied in scaled-pixel units, and only to label views created while attached is true.
     */
    public int textSize = 24;
    public boolean initialized = false;
    /**
     * Chooses whether new labels get textSize and whether menu visibility goes through
     * setMainMenuVisible or the local menu layout.
     */
    public boolean attached = false;
    public boolean isFullVersion = false;
    public boolean isCustomBuild = false;
    public Dialog progressDialog = null;
    /**
     * showChoices does nothing while this is null.
     */
    public ChartController chartController = null;
    /**
     * Read by showTestResult without a null check, so it must be set before that call.
     */
    public CurrentTest currentTest = null;
    public CpdChartView chartView = null;
    public int defaultFillMode = 1;
    /**
     * Cached height of the texttemplate view; 0 means not yet measured, so it is read again on the
     * next call until layout gives a nonzero height.
     */
    public int textTemplateHeight = 0;
    /**
     * Last top margin chosen by placeTextView, kept so the next index can stack beneath it.
     */
    public int textTopMargin = 0;
    /**
     * Cached once nonzero; if the two frames share a Y position it stays 0 and is recomputed on
     * every call.
     */
    public float chartOffset = 0.0F;
    public final ArrayList<ImageView> companionImages = new ArrayList<>();
    public int extraIndex = 0;
    public Bitmap[] cachedBitmaps = null;
    /**
     * Set only at the end of showOknDrum; the scroll listener acts only while it is true.
     */
    public boolean oknEnabled = false;
    /**
     * Chooses the orientation value passed to r1 and is also handed to DrumAdapter, so both must
     * agree.
     */
    public boolean oknHorizontal = true;
    public int focusedViewId = 0;
    public int lastFocusedMenuId = 0;
    public int lastFocusedSubmenuId = 0;
    public int trialDurationMs = 60000;
    public boolean bitmapLoaded = false;
    public boolean remoteEnabled = false;
    public Bitmap screensaverBitmap = null;
    public boolean overrideBackground = false;
    public int tutorialStep = -1;

    /**
     * Static entry point taking the activity explicitly; it makes the choices container and its
     * five choice views visible and then advances with nextPlate, all only when a controller
     * exists.
     */
    public static void showChoices(ChartActivity activity) {
        if (activity.chartController != null) {
            activity.findViewById(R.id.choices).setVisibility(View.VISIBLE);

            activity.findViewById(R.id.choice_1).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.choice_2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.choice_3).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.choice_4).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.choice_5).setVisibility(View.VISIBLE);

            // Runs after the choices are made visible, so the next plate appears with its choice
            // views already shown.
            activity.nextPlate();
        }
    }

    /**
     * Static bridge so code holding only an activity reference can reach superOnBackPressed.
     */
    public static void callSuperOnBackPressed(ChartActivity activity) {
        activity.superOnBackPressed();
    }

    /**
     * A size or speed of 0 asks for a value derived from distanceFeet and widthScale. Resolved
     * values are stored in prefs before the RecyclerView is configured with a custom layout
     * manager, an adapter, a touch cover and a scroll listener.
     */
    public final void showOknDrum(int size, float speed) {
        // Nonzero sizes below half of widthScale return at once. Nothing is shown and no preference is
        // written.
        if (size != 0 && size < widthScale * 0.5) {
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.okndrum);
        // Assigned before the zero check so a caller-supplied size is kept as is and only 0 is
        // replaced.
        baseSize = size;
        oknSpeed = speed;
        // Example: distanceFeet 10 and widthScale 2 give mm 40, then 10 / 3.28 × 40 ≈ 121.95,
        // rounded to baseSize 122.
        if (size == 0) {
            float mm = (widthScale * 20.0F);
            baseSize = Math.round((distanceFeet / 3.28F) * mm);
        }
        // With the same numbers, mm is 0.3 and oknSpeed ≈ 3.049 × 0.3 ≈ 0.915; unlike the size,
        // the speed is not rounded.
        if (oknSpeed == 0.0F) {
            float mm = (widthScale * 0.15F);
            oknSpeed = (distanceFeet / 3.28F) * mm;
        }
        // Save settings
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the resolved values rather than the arguments, so a 0 passed in is never what gets
        // stored.
        editor.putFloat("oknspeed", oknSpeed);
        editor.putInt("oknsize", baseSize);
        editor.apply();
        // Setup layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(1) {
            @Override
            public final void O0(RecyclerView recyclerView, int position) {
                // The overridden O0 builds an OknSmoothScroller tied to this activity, stores the
                // requested position in its a field and hands it to P0.
                OknSmoothScroller okn = new OknSmoothScroller(this, ChartActivity.this);
                okn.a = position;
                P0(okn);
            }
        };

        // Horizontal drums pass 0 to r1 and vertical ones pass 1.
        if (oknHorizontal) {
            linearLayoutManager.r1(0);
        } else {
            linearLayoutManager.r1(1);
        }
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setClickable(false);

        // Built with the resolved baseSize, so the adapter sees the derived size when the caller
        // passed 0.
        DrumAdapter adapter = new DrumAdapter(this, baseSize, oknHorizontal);

        recyclerView.setVisibility(View.VISIBLE);

        FrameLayout okndrumcover = findViewById(R.id.okndrumcover);
        okndrumcover.setVisibility(View.VISIBLE);
        // The cover sends every touch to the activity's own onTouchEvent and returns true, so each
        // event counts as handled by the cover.
        okndrumcover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                ChartActivity.this.onTouchEvent(event);
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
        // Casts the adapter to DrumAdapter, which holds because this method installs that adapter
        // just above.
        recyclerView.h(new RecyclerView.q_2() {
            @Override
            public final void a(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, jump back so the drum keeps turning
                if (newState == 0 && ChartActivity.this.oknEnabled) {
                    // A scrollProgress above 75 sends the drum to position 0; otherwise it goes to
                    // 149.
                    if (((DrumAdapter) recyclerView.getAdapter()).scrollProgress > 75.0F) {
                        recyclerView.g0(0);
                    } else {
                        recyclerView.g0(149);
                    }
                }
            }
        });
        // Set before the first g0(149) call, so the listener above is already active for that
        // first movement.
        oknEnabled = true;
        recyclerView.g0(149);
    }

    /**
     * Chart types 11 to 17 each map to a fixed set, and type 13 reuses the set for type 12. Type
     * 18 picks its set from chartSubtype.
     */
    public final void updateChartSymbols() {
        int[] newSymbols;
        switch (chartType) {
            case 11:
                newSymbols = ChartResources.CHART_SYMBOLS_11;
                break;
            case 12:
                newSymbols = ChartResources.CHART_SYMBOLS_12;
                break;
            case 13:
                newSymbols = ChartResources.CHART_SYMBOLS_12;
                break;
            case 14:
                newSymbols = ChartResources.CHART_SYMBOLS_14;
                break;
            case 15:
                newSymbols = ChartResources.CHART_SYMBOLS_15;
                break;
            case 16:
                newSymbols = ChartResources.CHART_SYMBOLS_16;
                break;
            case 17:
                newSymbols = ChartResources.CHART_SYMBOLS_17;
                break;
            // Subtypes 1, 3 and 2 each have their own set; any other subtype falls back to
            // chartDrawables, which by default holds the single chart_e drawable.
            case 18:
                int symbolSet = chartSubtype;
                if (symbolSet == 1) {
                    newSymbols = ChartResources.CHART_SYMBOLS_18_SET1;
                    break;
                }

                if (symbolSet == 3) {
                    newSymbols = ChartResources.CHART_SYMBOLS_18_SET3;
                    break;
                }

                if (symbolSet == 2) {
                    newSymbols = ChartResources.CHART_SYMBOLS_18_SET2;
                    break;
                }

                newSymbols = chartDrawables;
                break;
            // Returns before the assignment, so for any other chart type chartSymbols keeps its
            // earlier value.
            default:
                return;
        }
        chartSymbols = newSymbols;
    }

    /**
     * Shows one centered black-on-white label in the first text view, creating it on first use. A
     * null text only hides it.
     */
    public final void showText(String text) {
        TextView textView;
        // Hiding keeps the view in textViews so a later call can show it again; with no views yet
        // there is nothing to hide.
        if (text == null) {
            if (textViews.size() > 0) {
                textViews.get(0).setVisibility(View.GONE);
            }
            return;
        }
        if (textTemplateHeight == 0) {
            textTemplateHeight = findViewById(R.id.texttemplate).getHeight();
        }
        // Although named bottomPadding, this is used as the top margin that centers a
        // template-height label in contentFrame. Example: frame height 1000 and template height 80
        // give (1000 − 80) / 2 = 460.
        int bottomPadding = Math.round((contentFrame.getHeight() - textTemplateHeight) / 2.0F);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, bottomPadding, 0, 0);

        // The first call creates and adds the view; later calls only replace its layout params,
        // make it visible and set new text.
        if (textViews.size() == 0) {
            textView = new TextView(this);
            // Unit 2 is the scaled-pixel unit, matching placeTextView; when not attached the view
            // keeps its default size.
            if (attached) {
                textView.setTextSize(2, (float) textSize);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(getResources().getColor(android.R.color.white));
            textView.setTextColor(getResources().getColor(android.R.color.black));
            contentFrame.addView(textView, params);
            textViews.add(textView);
        } else {
            textView = textViews.get(0);
            textView.setLayoutParams(params);
            textView.setVisibility(View.VISIBLE);
        }
        textView.setText(text);
        textView.requestLayout();
    }

    /**
     * Positions label number index relative to a chart row whose top is chartTop and height
     * chartHeight, reusing or creating the view at that index and returning it without setting
     * text.
     */
    public final TextView placeTextView(int index, int chartTop, int chartHeight) {

        if (textTemplateHeight == 0) {
            textTemplateHeight = findViewById(R.id.texttemplate).getHeight();
        }
        if (chartOffset == 0.0F) {
            chartOffset = chartFrame.getY() - contentFrame.getY();
        }

        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // For view modes 34 and 32, and for rows taller than the template, the label top sits at
        // the row's vertical middle. Example: chartTop 100, chartHeight 200 and chartOffset 50
        // give 100 + 100 + 50 = 250.
        if (viewMode == 34 || viewMode == 32) {
            textTopMargin = (int) (chartHeight * 0.5 + chartTop + chartOffset);
        } else if (chartHeight <= textTemplateHeight) {
            if (chartHeight > textTemplateHeight) {
                textTopMargin = Math.round((chartHeight - textTemplateHeight) / 2.0F + (chartTop + chartOffset));
            } else {
                // Short rows: index 0 starts at the row middle, and later indexes take at least
                // the previous margin plus one template height. Example: previous margin 250 and
                // template 80 push the next label to 330 or lower.
                if (index == 0) {
                    textTopMargin = (int) (chartHeight / 2.0F + chartTop + chartOffset);
                } else {
                    // Stack below the previous label
                    textTopMargin = Math.max(textTopMargin + textTemplateHeight,
                            (int) (chartHeight * 0.5 + chartTop - contentFrame.getY()));
                }
            }
        } else {
            textTopMargin = (int) (chartHeight * 0.5 + chartTop + chartOffset);
        }
        params.setMargins(0, textTopMargin, 0, 0);

        TextView textView;
        // New views are appended, so indexes should arrive in order 0, 1, 2 and so on; an index
        // past the list end still adds only one view at the end.
        if (textViews.size() <= index) {
            textView = new TextView(this);
            if (attached) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(getResources().getColor(android.R.color.white));
            textView.setTextColor(getResources().getColor(android.R.color.black));
            contentFrame.addView(textView, params);
            textViews.add(textView);
        } else {
            textView = textViews.get(index);
            textView.setLayoutParams(params);
            textView.setVisibility(View.VISIBLE);
        }
        textView.requestLayout();
        return textView;
    }

    /**
     * Builds up to three strings from currentTest, chooses a dialog layout by test type and fills
     * the matching text views before finishing the builder with i().
     */
    public final void showTestResult() {
        String dialogText1;
        String dialogText2;
        String dialogText3;

        // Types 1 and 2 report vertical and horizontal deviation. Types 3 and 4 report one
        // alignment each. Types 5 and 6 report a meridian percentage. Any other type leaves all
        // three strings null.
        int testType = currentTest.testType;
        String eyeLabel = "";
        String degreeSymbol = "°";
        // The if_left text states the vertical amount as up for a positive value and down for a
        // negative one; the if_right text reverses this. Zero shows only the rounded 0 and the
        // degree sign.
        if (testType == 1 || testType == 2) {
            float horizontal = currentTest.horizontalDeviation;
            float vertical = currentTest.verticalDeviation;

            StringBuilder upDown = new StringBuilder()
                    .append(getString(R.string.if_left)).append("\n")
                    .append(String.valueOf(Math.round(Math.abs(vertical))));

            if (vertical > 0.0F) {
                upDown.append(degreeSymbol).append(" ").append(getString(R.string.up)).append(" ");
            } else if (vertical < 0.0F) {
                upDown.append(degreeSymbol).append(" ").append(getString(R.string.down)).append(" ");
            } else {
                upDown.append(degreeSymbol);
            }
            dialogText1 = upDown.toString();

            StringBuilder downUp = new StringBuilder()
                    .append(getString(R.string.if_right)).append("\n")
                    .append(String.valueOf(Math.round(Math.abs(vertical))));

            if (vertical < 0.0F) {
                downUp.append(degreeSymbol).append(" ").append(getString(R.string.up)).append(" ");
            } else if (vertical > 0.0F) {
                downUp.append(degreeSymbol).append(" ").append(getString(R.string.down)).append(" ");
            } else {
                downUp.append(degreeSymbol);
            }
            dialogText3 = downUp.toString();

            // Negative horizontal deviation is labelled nasal and positive is labelled temporal;
            // at zero the label stays empty and no number is added.
            if (horizontal < 0.0F) {
                eyeLabel = getString(R.string.nasal);
            } else if (horizontal > 0.0F) {
                eyeLabel = getString(R.string.temporal);
            }

            if (horizontal != 0.0F) {
                eyeLabel = eyeLabel + "\n" + Math.round(Math.abs(horizontal)) + "°";
            }
            dialogText2 = eyeLabel;

        } else {
            // Type 4 fills all three slots with vertical wording; type 3 uses only the first two,
            // with the horizontal heading first and the labelled amount second.
            if (testType == 3 || testType == 4) {
                float horizontal = currentTest.horizontalDeviation;
                float vertical = currentTest.verticalDeviation;

                // The heading is upper-cased and every space becomes a line break, so each word
                // sits on its own line.
                if (testType == 4) {
                    dialogText2 = getString(R.string.vertical_alignment).toUpperCase().replace(" ", "\n");

                    String verticalText = getString(R.string.if_left) + "\n" + String.valueOf(Math.round(Math.abs(vertical)));

                    if (vertical < 0.0F) {
                        verticalText += degreeSymbol + " " + getString(R.string.up) + " ";
                    } else if (vertical > 0.0F) {
                        verticalText += degreeSymbol + " " + getString(R.string.down) + " ";
                    } else {
                        verticalText += degreeSymbol;
                    }

                    dialogText1 = verticalText;

                    StringBuilder rightVertical = new StringBuilder()
                            .append(getString(R.string.if_right)).append("\n")
                            .append(String.valueOf(Math.round(Math.abs(vertical))));

                    if (vertical > 0.0F) {
                        rightVertical.append(degreeSymbol).append(" ").append(getString(R.string.up)).append(" ");
                    } else if (vertical < 0.0F) {
                        rightVertical.append(degreeSymbol).append(" ").append(getString(R.string.down)).append(" ");
                    } else {
                        rightVertical.append(degreeSymbol);
                    }

                    dialogText3 = rightVertical.toString();


                } else {
                    // Here negative horizontal deviation reads temporal and positive reads nasal,
                    // and the amount follows on the same line after a space.
                    dialogText1 = getString(R.string.horizontal_alignment).toUpperCase().replace(" ", "\n");


                    if (horizontal < 0.0F) {
                        eyeLabel = getString(R.string.temporal);
                    } else if (horizontal > 0.0F) {
                        eyeLabel = getString(R.string.nasal);
                    }

                    String horizontalText = eyeLabel;

                    if (horizontal != 0.0F) {
                        int rounded = Math.round(Math.abs(horizontal));
                        horizontalText = horizontalText + " " + rounded + degreeSymbol;
                    }

                    dialogText2 = horizontalText;
                    dialogText3 = null;
                }
            } else if (testType == 5 || testType == 6) {
                int dialogTextType = testType;
                float accuracy = 100.0F;
                // Accuracy is value × 100 / base for the chosen meridian. Example: verticalValue
                // 1.1 with verticalBase 1 gives 110.
                if (currentTest.stepCount != 0) {
                    int totalErrors;
                    int meridianType = testType;
                    if (meridianType == 5) {
                        float verticalAccuracy = currentTest.verticalValue * 100.0F;
                        totalErrors = currentTest.verticalBase;
                        accuracy = verticalAccuracy / totalErrors;
                    } else if (meridianType == 6) {
                        float horizontalAccuracy = currentTest.horizontalValue * 100.0F;
                        totalErrors = currentTest.horizontalBase;
                        accuracy = horizontalAccuracy / totalErrors;
                    }
                }

                if (dialogTextType == 5) {
                    dialogText1 = getString(R.string.vertical_meridian).toUpperCase();
                } else {
                    dialogText1 = getString(R.string.horizontal_meridian).toUpperCase();
                }

                // Above 100 the right eye is reported as 100 − 10000 / accuracy; 110 gives about
                // 9.09, shown as 9. Below 100 the left eye is reported as 100 − accuracy, so 95
                // gives 5.
                if (accuracy > 100.0F) {
                    float anisokoniePercentVertical = 100.0F - 10000.0F / accuracy;
                    String roundedAnisokonie = String.valueOf(Math.round(anisokoniePercentVertical));
                    dialogText2 = getString(R.string.right_eye) + " " + getString(R.string.result_aneisokonia, roundedAnisokonie);
                } else if (accuracy < 100.0F) {
                    float anisokoniePercentHorizontal = 100.0F - accuracy;
                    String roundedAnisokonie = String.valueOf(Math.round(anisokoniePercentHorizontal));
                    dialogText2 = getString(R.string.left_eye) + " " + getString(R.string.result_aneisokonia, roundedAnisokonie);
                } else {
                    dialogText2 = getString(R.string.normal);
                }

                dialogText3 = null;
            } else {
                dialogText3 = null;
                dialogText2 = null;
                dialogText1 = null;
            }
        }

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);

        View dialogView = null;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Types 1, 2 and 4 use the horizontal result layout; every other type, including unknown
        // ones, uses the standard layout.
        int dialogTextType = currentTest.testType;
        if (dialogTextType != 1 && dialogTextType != 2 && dialogTextType != 4) {
            if (inflater != null) {
                dialogView = inflater.inflate(R.layout.dialog_test_result, null);
            }
        } else if (inflater != null) {
            dialogView = inflater.inflate(R.layout.dialog_test_result_hor, null);
        }

        // The inflated view and a true flag are written straight into the builder's a field before
        // the text views are filled.
        AlertController.b_2 params = builder.a;
        params.u = dialogView;
        params.n = true;

        // A text is shown only when it is non-null and its view exists in the inflated layout;
        // otherwise that view is left untouched.
        if (dialogText1 != null && dialogView != null) {
            TextView text1View = dialogView.findViewById(R.id.dialoge_text1);
            if (text1View != null) {
                text1View.setVisibility(View.VISIBLE);
                text1View.setText(dialogText1);
            }
        }

        if (dialogText2 != null && dialogView != null) {
            TextView text2View = dialogView.findViewById(R.id.dialoge_text2);
            if (text2View != null) {
                text2View.setVisibility(View.VISIBLE);
                text2View.setText(dialogText2);
            }
        }

        if (dialogText3 != null && dialogView != null) {
            TextView text3View = dialogView.findViewById(R.id.dialoge_text3);
            if (text3View != null) {
                text3View.setVisibility(View.VISIBLE);
                text3View.setText(dialogText3);
            }
        }

        builder.i();
    }

    /**
     * Two paths keep the menu state: when attached the request goes to setMainMenuVisible,
     * otherwise the local menu layout and canNavigate are updated here.
     */
    public final void setLinearLayoutVisible(boolean visible) {
        if (attached) {
            setMainMenuVisible(visible);
        } else {
            canNavigate = visible;
            LinearLayout menu = findViewById(R.id.linearlayout);
            if (visible) {
                menu.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the menu's space in the layout, so surrounding views do not
                // shift when it hides.
                menu.setVisibility(View.INVISIBLE);
                // An open submenu is closed and the gesture info cleared only on hide; showing the
                // menu restores neither.
                if (subMenuVisible) {
                    hideSubMenu();
                }
                setGestureInfo(false);
            }
        }
    }
}
