package com.belvotro.optochartsplus;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.SpatialFrequencyView;
import com.belvotro.optochartsplus.tools.ChartConstants;
import com.belvotro.optochartsplus.tools.ChartLayout;
import com.belvotro.optochartsplus.tools.GestureHandler;
import com.belvotro.optochartsplus.tools.IshiharaTest;
import java.util.Random;

/**
 * Shows the chosen chart full screen, and also receives BackService status and gesture events as
 * declared. chartIndex and chartMode hold the container height and width read by the last
 * showChart call.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
    SharedPreferences prefs;
    FrameLayout chartContainer;
    boolean movingForward = false;
    int stage = 0;
    int anchorIndex2 = -1;
    int fontIndex = 0;
    float lastX = 0f;
    float lastY = 0f;
    int chartIndex = 0;
    int chartMode = 0;
    float[] contrastLevels = ChartData.decimalAcuityValues;
    String[] decimalLabels = ChartData.decimalAcuityLabels;
    String[] chartNames = ChartData.metricSnellenLabels;
    String[] labelsFourth = ChartData.sphereLabels;
    int[][] fontCounts;
    int[] extraIds;
    int previousChart = 0;
    int chartType = 0;
    int defaultViewMode = 0;
    int defaultUnit = 0;
    int defaultFillMode = 41;
    int lineSize = 0;
    int visibleCount = -1;
    boolean dimmed = false;
    boolean chartLoaded = false;
    boolean gridEnabled = false;
    boolean altMenuShown = false;
    boolean compact = false;
    boolean mirrored = false;
    boolean casted = false;
    boolean controlsEnabled = false;
    int distanceCm = 0;
    int lastCode = 0;
    int bitmapIndex = 0;
    boolean bluetoothReady = false;
    boolean compactLayout = false;
    IshiharaTest alertHelper = null;
    ChartLayout activePlate = null;
    SpatialFrequencyView chartView = null;
    Bitmap receivedImage = null;

    /**
     * Rebuilds the display for chartType. When previousChart equals chartType, movingForward
     * decides which way an image sequence steps; otherwise the sequence restarts at its first
     * image. View state from the last chart is cleared before the new one is set up.
     */
    private void showChart() {
        // Every chart starts with the red-green filter off.
        setRedGreenFilter(false);
        ImageView extraImage = (ImageView) findViewById(R.id.extrachart);
        // chartIndex receives the container height and chartMode its width. The dynamic tests and
        // the default size below both read them under these names, so keep that pairing if either
        // is touched.
        chartIndex = chartContainer.getHeight();
        chartMode = chartContainer.getWidth();
        ImageView background = (ImageView) findViewById(R.id.background);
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
                // A non-negative anchorIndex2 picks the image directly and wins over swiping. It
                // is reset to -1 at the end of every call, so it applies to one display only.
                if (anchorIndex2 >= 0) {
                    dynamicIndex = anchorIndex2;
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
                    final Button btn = (Button) findViewById(R.id.choice_1);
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
                                        if (chartIndex <= 0 || chartMode <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createAniseikonia1(extraImage.getWidth(), extraImage.getHeight(), chartMode, chartIndex, dist, lastX, lastY);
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
                                        if (chartIndex <= 0 || chartMode <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createVerticalAlignment(extraImage.getWidth(), extraImage.getHeight(), chartMode, chartIndex, dist, lastX, lastY);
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
                                        if (chartIndex <= 0 || chartMode <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createSchober(extraImage.getWidth(), extraImage.getHeight(), chartMode, chartIndex, dist, lastX, lastY);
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
                                        if (chartIndex <= 0 || chartMode <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createHorizontalAlignment(extraImage.getWidth(), extraImage.getHeight(), chartMode, chartIndex, dist, lastX, lastY);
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
                                        if (chartIndex <= 0 || chartMode <= 0 || dist <= 0 || lastX <= 0f || lastY <= 0f) {
                                            AppUtils.showToastById(ChartActivity.this, R.string.error);
                                        } else {
                                            activePlate = ChartLayout.createAniseikonia2(extraImage.getWidth(), extraImage.getHeight(), chartMode, chartIndex, dist, lastX, lastY);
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
                applyBackground();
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
                    final Button btn = (Button) findViewById(R.id.choice_1);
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
                    final Button btn3 = (Button) findViewById(R.id.choice_3);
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
                    final Button btn2 = (Button) findViewById(R.id.choice_2);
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
                // step in the swipe direction. No new test means anchorIndex2 equals the current
                // test or is not positive. Anything else restarts the sequence through
                // setTestType.
                if (lastCode == 97 && (chartView.getTestName() == anchorIndex2 || anchorIndex2 <= 0)) {
                    if (chartView.hasMoreSteps()) {
                        chartView.animate(movingForward);
                        showMessage(String.valueOf(chartView.getCpd()) + " cpd");
                    } else
                        AppUtils.showToastById(this, R.string.no_space);
                } else {
                    chartView.setTestType(anchorIndex2);
                    if (chartView.hasMoreSteps()) {
                        showMessage(String.valueOf(chartView.getCpd()) + " cpd");
                        // The explanation dialog appears only when a test starts, and only on
                        // compact layouts or while casting. Test 3 gets the grating text and every
                        // other test the preferential text.
                        if (compactLayout || casted)
                            AppUtils.showMessageDialog(ChartActivity.this, null, anchorIndex2 == 3 ? getString(R.string.grating_info) : getString(R.string.preferential_info), getString(R.string.ok));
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
                applyBackground();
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
            // On chart 26 a non-zero fontIndex overrides the saved size.
            if (fontIndex != 0 && chartType == 26)
                existingPx = fontIndex;
            else if (existingPx == 0)
                existingPx = Math.min((int) Math.min(chartMode, (Math.max(20, maxWidthPct)) * lastX), (int) Math.min(chartIndex, (Math.max(20, maxWidthPct)) * lastY));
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
                com.b.a.c_2.a(this).a(receivedImage).a(extraImage);
        }
        // lastCode records the chart just shown, so the next call can tell continuing chart 97
        // from a fresh start and knows when to switch OKN off.
        lastCode = chartType;
        anchorIndex2 = -1;
        chartLoaded = false;
        // The current display state, including the bitmapIndex chosen above, is passed to
        // attachState after every rebuild.
        attachState(new BtMessage(bitmapIndex, chartType, defaultViewMode, defaultUnit, defaultFillMode, lineSize, visibleCount, dimmed, gridEnabled, altMenuShown,compact,mirrored));
    }
}
