/*
 * Switches the chart screen to the chart named by chartType and hides whatever the previous chart
 * left on screen. Types 11–20 only tear down the overlay chart layer and call layoutChart. Types
 * 21–30 and 96–99 hide every overlay view, then a switch picks the image, a base size (nameSize)
 * and any extra buttons. The chosen image is shown in a square extraChart centred in chartFrame,
 * and a ChartState snapshot is pushed. chartKind holds the type shown by the previous call, so
 * showing the same type again steps through that chart's images: isReady steps backwards,
 * otherwise forwards, and bitmapIndex keeps the position.
 */
package com.belvotro.OptoCharts;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import com.bumptech.glide.Glide;
import com.belvotro.OptoCharts.help.BackService;
import base.BaseActivity;
import charts.ChartResources;
import java.util.ArrayList;
import java.util.Random;

import state.ChartState;

import views.CpdChartView;

import control.ChartController;
import control.ChartModel;
import control.CurrentTest;

import clock.ClockCharts;

/**
 * Keeps the chart screen's view references and display state in public fields that refreshTestView
 * reads and updates between calls.
 */
public class ChartActivity extends BaseActivity
		implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {
	/**
	 * Hidden whenever a chart in the 21–30 or 96–99 range is shown.
	 */
	public ImageView highlightView;
	public SharedPreferences prefs;
	public FrameLayout chartFrame;
	public int[] cellWidths;
	public int[] cellHeights;
	/**
	 * When the same chart type is shown again, true steps to the previous image and false steps to
	 * the next, wrapping at both ends.
	 */
	public boolean isReady = false;
	public int choiceIndex = 0;
	/**
	 * An image index or mode asked for by the caller; refreshTestView resets it to -1 at the end,
	 * and a negative value means step from bitmapIndex instead. For type 97 it is the chart mode,
	 * compared with chartView.getTestName().
	 */
	public int selectedIndex = -1;
	/**
	 * Side length in pixels used only for type 26; when non-zero it replaces both the saved and
	 * the computed size.
	 */
	public int sizeOverride = 0;
	/**
	 * Multiplies nameSize to give the default side; heightScale does the same against the frame
	 * height.
	 */
	public float widthScale = 0.0F;
	public float heightScale = 0.0F;
	/**
	 * Set to chartFrame's width on each refresh; the computed default side never exceeds it.
	 */
	public int selectedIndex2 = 0;
	/**
	 * chartFrame's height, captured on each refresh as the vertical cap for the default side.
	 */
	public int viewHeight = 0;
	public boolean firstDisplay = true;
	public boolean fillEnabled = false;
	/**
	 * These view lists and companionImages are only hidden here, never filled.
	 */
	public final ArrayList<ChartImageView> chartImages = new ArrayList<>();
	public final ArrayList<TextView> textViews = new ArrayList<>();
	public final ArrayList<AppCompatTextView> labelViews = new ArrayList<>();
	public final ArrayList<TextView> extraTextViews = new ArrayList<>();
	/**
	 * Chart type shown by the previous call, written at the end of every call whatever the type;
	 * equal to chartType means a repeat request, which cycles images.
	 */
	public int chartKind = 0;
	public int chartType = 0;
	public int viewMode = 0;
	public int chartType2 = 0;
	public int fillMode = 41;
	public boolean toggleState = false;
	public int defaultCount = 6;
	public int chartStartIndex = 0;
	public int chartCount2 = -1;
	public boolean answered = false;
	public boolean animationRunning = false;
	public boolean extraChartVisible = false;
	public boolean autoPlay = false;
	public boolean flagF = false;
	public boolean extraFlag = false;
	public boolean showInfo = false;
	public boolean duochromeMode = false;
	public boolean extraOption = false;
	public int defaultDistance = 0;
	/**
	 * Type of the last overlay chart actually laid out; 28 means OKN may still be on, and 97 makes
	 * the grating move instead of restart.
	 */
	public int lastTestId = 0;
	/**
	 * Current index into the active chart's image array, such as blockBoxCharts or ishiharaPlates.
	 */
	public int bitmapIndex = 0;
	public boolean active = false;
	/**
	 * Chooses click or swipe hints, box or touch start messages, and a 60 s instead of 120 s
	 * rotation for the dynamic fans.
	 */
	public boolean attached = false;
	/**
	 * For type 26 a non-null value keeps the current plate on screen and makes refreshTestView
	 * return early; any other type clears it.
	 */
	public CurrentTest activeConnection = null;
	public ChartController chartController = null;
	public CpdChartView chartView = null;
	public final ArrayList<ImageView> companionImages = new ArrayList<>();
	public boolean bitmapLoaded = false;
	/**
	 * Loaded into extraChart with Glide for type 93.
	 */
	public Bitmap screensaverBitmap = null;

	/**
	 * Types outside 11–30 and 96–99 change nothing but chartKind. Callers set chartType, and
	 * optionally selectedIndex, isReady or sizeOverride, before calling.
	 */
	public final void refreshTestView() {
		if (chartType > 10 && chartType <= 20) {
			// OKN is switched off only if it was the previous chart; otherwise the chart
			// background is reset instead.
			if (lastTestId == 28) {
				setOkn(false);
			} else {
				setChartBackground(false);
			}
			fillEnabled = false;
			ImageView extraChart = (ImageView) findViewById(R.id.extrachart);
			findViewById(R.id.extrachart_dynamic).setVisibility(View.GONE);
			extraChart.setVisibility(View.GONE);
			findViewById(R.id.extrachartcompanion).setVisibility(View.GONE);
			ImageView background = (ImageView) findViewById(R.id.background);
			background.setImageResource(android.R.color.transparent);
			background.setVisibility(View.GONE);
			setChartLabel(null);
			findViewById(R.id.choices).setVisibility(View.GONE);
			chartView.setVisibility(View.GONE);
			selectedIndex = -1;
			animationRunning = false;
			chartController = null;
			// With the overlay chart hidden and chartController dropped, the regular chart is laid
			// out again.
			layoutChart();
			lastTestId = chartType;
		} else if ((chartType > 20 && chartType <= 30)
				|| (chartType > 95 && chartType <= 99)) {
			setRedGreenFilter(false);
			int tests;
			// Every overlay view from the previous chart is hidden first, so the switch below only
			// has to show what the new chart needs.
			if (chartImages.size() > 0) {
				for (ChartImageView test : chartImages) {
					test.setVisibility(View.GONE);
				}
			}
			if (highlightView != null) {
				highlightView.setVisibility(View.GONE);
			}
			if ((tests = labelViews.size()) > 0)
				for (int i = 0; i < tests; i++) {
					labelViews.get(i).setVisibility(View.GONE);
				}
			if (companionImages.size() > 0) {
				for (ImageView comp : companionImages) {
					comp.setVisibility(View.GONE);
				}
			}
			if (textViews.size() > 0) {
				for (TextView view : textViews) {
					view.setVisibility(View.GONE);
				}
			}
			setOkn(false);
			ImageView background = (ImageView) findViewById(R.id.background);
			background.setImageResource(android.R.color.transparent);
			background.setVisibility(View.GONE);
			answered = false;
			extraChartVisible = false;
			setRedGreenFilter(false);
			fillEnabled = false;
			ImageView extraChart = (ImageView) findViewById(R.id.extrachart);
			// Cancels any running spin from a dynamic fan and resets all three rotations, or the
			// next image would start out turned.
			extraChart.animate().cancel();
			extraChart.setRotation(0);
			extraChart.setRotationX(0);
			extraChart.setRotationY(0);
			findViewById(R.id.extrachartcompanion).setVisibility(View.GONE);
			// The frame size is read here because the default chart size below is capped by it.
			viewHeight = chartFrame.getHeight();
			selectedIndex2 = chartFrame.getWidth();
			background = (ImageView) findViewById(R.id.background);
			findViewById(R.id.choicesband).setVisibility(View.GONE);
			// Type 26 with a live activeConnection keeps the current plate and returns before
			// sizing and pushState; chartKind is still updated, so the next call counts as a
			// repeat.
			if (chartType != 26) {
				activeConnection = null;
				findViewById(R.id.choices).setVisibility(View.GONE);
			} else if (activeConnection != null) {
				chartKind = chartType;
				return;
			}
			// Type 97 draws in chartView, so its extraChart is hidden; every other type uses
			// extraChart, so chartView is hidden.
			if (chartType != 97) // 97: Contrast sensitivity
				chartView.setVisibility(View.GONE);
			else
				extraChart.setVisibility(View.GONE);
			chartController = null;
			animationRunning = false;
			findViewById(R.id.extrachart_dynamic).setVisibility(View.GONE);
			if (lastTestId == 28 && chartType != 28) {
				setOkn(false);
			}
			// A side length saved for this chart type; 0 means it is computed from nameSize
			// further down.
			int startSize = prefs.getInt("sizeextrachart_" + String.valueOf(chartType), 0);
			// drawable is the resource handed to loadChartImage for array-based charts, and
			// nameSize is the base side length before scaling.
			int drawable = 0;
			int nameSize = 0;
			switch (chartType) {
				case 21: { // 21: Block box chart
					// Showing the same test again steps to the next or previous chart
					int index;
					// A repeat with no index asked for steps through the three images with
					// wrap-around: bitmapIndex 2 with isReady false gives 3, which wraps to 0.
					if (chartKind == 21 && selectedIndex < 0) {
						if (isReady) {
							index = bitmapIndex - 1;
						} else {
							index = bitmapIndex + 1;
						}
						if (index < 0) {
							index = 2;
						} else if (index >= 3) {
							index = 0;
						}
					} else {
						// A first show with selectedIndex -1 ends up at index 0, and the swipe or
						// click hint appears only when coming from another chart type.
						index = selectedIndex;
						if (index > 0) {
							ToastHelper.showText(ChartActivity.this,
									getString(attached ? R.string.start_block_box : R.string.start_block_touch));
						} else {
							if (chartKind != 21) {
								if (attached) {
									ToastHelper.showHint(R.string.click_rt_lft_change, this);
								} else {
									ToastHelper.showHint(R.string.swipe_rt_lft_change, this);
								}
							}
							index = 0;
						}
					}
					if (index == 1) {
						ToastHelper.showText(ChartActivity.this,
								getString(attached ? R.string.start_block_box : R.string.start_block_touch));
					}
					drawable = ChartResources.blockBoxCharts[index];
					bitmapIndex = index;
					// Both fan variants also show the companion image turned 90 degrees; its size
					// and place are set after the switch.
					if (drawable == R.drawable.charte_fanblockfan1
							|| drawable == R.drawable.charte_fanblockfan2) {
						ImageView extraChartComp = (ImageView)
								findViewById(R.id.extrachartcompanion);
						extraChartComp.setRotation(90);
						extraChartComp.requestLayout();
						extraChartComp.setVisibility(View.VISIBLE);
					}
					setChartBackground(false);
					nameSize = 350;
					break;
				}
				case 22: // 22: Target
					extraChart.setImageResource(R.drawable.charte_target);
					setChartBackground(true);
					drawable = 0;
					nameSize = 115;
					break;
				case 23: // 23: Dot
					extraChart.setImageResource(R.drawable.charte_dot);
					setChartBackground(true);
					drawable = 0;
					nameSize = 23;
					break;
				case 24: {
					// When neither duochromeMode nor active is set, index is forced to 0, so the
					// stepping below runs only when one of them is set and no index was asked for.
					if (!duochromeMode && !active) {
						selectedIndex = 0;
					}
					int index = selectedIndex;
					// Steps through the seven block fan images with wrap-around, from 0 back to 6
					// and from 7 to 0.
					if (index < 0) {
						if (chartKind == 24) {
							if (isReady) {
								index = bitmapIndex - 1;
							} else {
								index = bitmapIndex + 1;
							}
							if (index < 0) {
								index = 6;
							} else if (index >= 7) {
								index = 0;
							}
						} else {
							if (attached) {
								ToastHelper.showHint(R.string.click_rt_lft_change, this);
							} else {
								ToastHelper.showHint(R.string.swipe_rt_lft_change, this);
							}
							index = 0;
						}
					}
					// Images 1–6 get a single start button; pressing it decodes a fan image at
					// distance × distance and spins it 1000 degrees at a steady rate over 60 s or
					// 120 s.
					if (index > 0) {
						findViewById(R.id.choices).setVisibility(View.VISIBLE);
						findViewById(R.id.choicesband).setVisibility(View.INVISIBLE);
						Button answerBtn = (Button) findViewById(R.id.choice_1);
						// Asks for a second layout pass of the choices panel 200 ms after it has
						// been made visible.
						new Handler().postDelayed(
								() -> findViewById(R.id.choices).requestLayout(), 200L);
						int distance;
						// The binocular distance from preferences, default 100, replaces
						// defaultDistance only when overridebinocular is set; it is used as the
						// decode width and height.
						if (prefs.getBoolean("overridebinocular", false)) {
							distance = prefs.getInt("binocdistancecm", 100);
						} else {
							distance = defaultDistance;
						}
						if (index == 1 || index == 2) {
							answerBtn.setText(!attached ? R.string.start_dynamic : R.string.center_start_dynamic);
							// bitmapIndex is read when the button is pressed, not when it is set
							// up: 1 decodes blockFanCharts[5] and anything else decodes [6].
							answerBtn.setOnClickListener(v -> {
								int millisecs = (attached) ? 60000 : 120000;
								findViewById(R.id.choices).requestLayout();
								extraChart.setImageBitmap(ChartUtils.decodeSampledBitmapFromResource(getResources(),
										ChartResources.blockFanCharts[(bitmapIndex) == 1 ? 5 : 6],
										distance,
										distance));
								extraChart.setVisibility(View.VISIBLE);
								extraChart.animate().setStartDelay(0).setDuration(millisecs)
										.rotationBy(1000)
										.setInterpolator(new LinearInterpolator());
								extraChart.requestLayout();
								answerBtn.setVisibility(View.GONE);
							});
						} else if (index == 5) {
							answerBtn.setText(!attached ? R.string.start_dynamic : R.string.center_start_dynamic);
							answerBtn.setOnClickListener(v -> {
								int millisecs = (attached) ? 60000 : 120000;
								findViewById(R.id.choices).requestLayout();
								extraChart.setImageBitmap(ChartUtils.decodeSampledBitmapFromResource(getResources(),
										ChartResources.blockFanCharts[bitmapIndex],
										distance,
										distance));
								extraChart.setVisibility(View.VISIBLE);

								extraChart.animate().setStartDelay(0).setDuration(millisecs)
										.rotationBy(1000)
										.setInterpolator(new LinearInterpolator());
								extraChart.requestLayout();
								answerBtn.setVisibility(View.GONE);
							});
						} else if (index == 6) {
							answerBtn.setText(!attached ? R.string.start_dynamic : R.string.center_start_dynamic);
							answerBtn.setOnClickListener(v -> {
								int millisecs = (attached) ? 60000 : 120000;
								findViewById(R.id.choices).requestLayout();
								extraChart.setImageBitmap(ChartUtils.decodeSampledBitmapFromResource(getResources(),
										ChartResources.blockFanCharts[bitmapIndex],
										distance,
										distance));
								extraChart.setVisibility(View.VISIBLE);
								extraChart.animate().setStartDelay(0).setDuration(millisecs)
										.rotationBy(1000)
										.setInterpolator(new LinearInterpolator());
								extraChart.requestLayout();
								answerBtn.setVisibility(View.GONE);
							});
						} else if (index == 3) {
							answerBtn.setText(!attached ? R.string.start_dynamic : R.string.center_start_dynamic);
							answerBtn.setOnClickListener(v -> {
								int millisecs = (attached) ? 60000 : 120000;
								findViewById(R.id.choices).requestLayout();
								extraChart.setImageBitmap(ChartUtils.decodeSampledBitmapFromResource(getResources(),
										ChartResources.blockFanCharts[3],
										distance,
										distance));
								extraChart.setVisibility(View.VISIBLE);
								extraChart.animate().setStartDelay(0).setDuration(millisecs)
										.rotationX(1000)
										.setInterpolator(new LinearInterpolator());
								extraChart.requestLayout();
								answerBtn.setVisibility(View.GONE);
							});
						} else if (index == 4) {
							answerBtn.setText(!attached ? R.string.start_dynamic : R.string.center_start_dynamic);
							answerBtn.setOnClickListener(v -> {
								int millisecs = (attached) ? 60000 : 120000;
								findViewById(R.id.choices).requestLayout();
								extraChart.setImageBitmap(ChartUtils.decodeSampledBitmapFromResource(getResources(),
										ChartResources.blockFanCharts[4],
										distance,
										distance));
								extraChart.setVisibility(View.VISIBLE);
								extraChart.animate().setStartDelay(0).setDuration(millisecs)
										.rotationY(1000)
										.setInterpolator(new LinearInterpolator());
								extraChart.requestLayout();
								answerBtn.setVisibility(View.GONE);

							});
						}
						// Only the first choice button is used; the other four are hidden.
						answerBtn.setVisibility(View.VISIBLE);
						findViewById(R.id.choice_2).setVisibility(View.GONE);
						findViewById(R.id.choice_3).setVisibility(View.GONE);
						findViewById(R.id.choice_4).setVisibility(View.GONE);
						findViewById(R.id.choice_5).setVisibility(View.GONE);
					}
					drawable = ChartResources.blockFanCharts[index];
					bitmapIndex = index;
					setChartBackground(false);
					applyBackground();
					nameSize = 230;
					break;
				}
				case 27: {
					// Type 27 keeps its position in choiceIndex as well as bitmapIndex and cycles
					// through four astigmatic fans.
					int index = choiceIndex;
					if (chartKind == 27) {
						if (isReady) {
							index--;
						} else {
							index++;
						}
						if (index < 0) {
							index = 3;
						} else if (index >= 4) {
							index = 0;
						}
					} else if (index == 0 && !duochromeMode) {
						if (attached) {
							ToastHelper.showNotice(R.string.click_rt_lft_change, this);
						} else {
							ToastHelper.showNotice(R.string.swipe_rt_lft_change, this);
						}
					} else if (duochromeMode) {
						ToastHelper.showNotice(R.string.duochrome_limit, this);
					}
					// Duochrome mode only allows the first chart
					if (duochromeMode) {
						index = 0;
					}
					drawable = ChartResources.astigmaticFanCharts[index];
					bitmapIndex = index;
					choiceIndex = index;
					setChartBackground(false);
					applyBackground();
					nameSize = 350;
					break;
				}
				case 28:
					// OKN is drawn by setOkn, so no image resource is chosen.
					setOkn(true);
					drawable = 0;
					nameSize = 115;
					break;
				case 29: // 29: Cross cylinder
					extraChart.setImageResource(R.drawable.charte_crosscylinder);
					setChartBackground(false);
					drawable = 0;
					nameSize = 350;
					break;
				case 30: {
					int index;
					// Cycles six vertical line images; a first show always starts at 0, with no
					// hint.
					if (chartKind == 30) {
						if (isReady) {
							index = bitmapIndex - 1;
						} else {
							index = bitmapIndex + 1;
						}
						if (index < 0) {
							index = 5;
						} else if (index >= 6) {
							index = 0;
						}
					} else {
						index = 0;
					}
					drawable = ChartResources.verticalLineCharts[index];
					bitmapIndex = index;
					setChartBackground(false);
					nameSize = 350;
					break;
				}
				case 25: {
					int index;
					// Cycles four moving fan images; a first show starts at 0 and shows the change
					// hint.
					if (chartKind == 25) {
						if (isReady) {
							index = bitmapIndex - 1;
						} else {
							index = bitmapIndex + 1;
						}
						if (index < 0) {
							index = 3;
						} else if (index >= 4) {
							index = 0;
						}
					} else {
						if (attached) {
							ToastHelper.showHint(R.string.click_rt_lft_change, this);
						} else {
							ToastHelper.showHint(R.string.swipe_rt_lft_change, this);
						}
						index = 0;
					}
					drawable = ChartResources.movingFanCharts[index];
					bitmapIndex = index;
					setChartBackground(false);
					nameSize = 350;
					break;
				}
				case 26: // 26: Ishihara
					if (activeConnection == null) {
						int index;
						// Cycles the 26 Ishihara plates with wrap-around, so 25 steps forward to
						// 0.
						if (chartKind == 26) {
							if (isReady) {
								index = bitmapIndex - 1;
							} else {
								index = bitmapIndex + 1;
							}
							if (index < 0) {
								index = 25;
							} else if (index >= 26) {
								index = 0;
							}
						} else {
							index = 0;
						}
						drawable = ChartResources.ishiharaPlates[index];
						bitmapIndex = index;
						// Indexes 0–16 are labelled one higher (index 16 gives "Plate 17"), 17 and
						// 25 have no label, and 18–24 use the index itself, so index 18 gives
						// "Plate 18".
						if (index < 17) {
							setChartLabel("Plate\n" + String.valueOf(index + 1));
						} else if (index == 17 || index == 25) {
							setChartLabel(null);
						} else if (index < 25) {
							setChartLabel("Plate\n" + String.valueOf(index));
						}
						setChartBackground(false);
						// The first plate offers three buttons; each sets selectedIndex to 2 and
						// hides the panel, and only the manual button also sets answered.
						if (index == 0) {
							findViewById(R.id.choices)
									.setVisibility(View.VISIBLE);
							Button answerBtn = (Button) findViewById(R.id.choice_1);
							Runnable followsamezone = (
									() -> findViewById(R.id.choices).requestLayout());
							new Handler().postDelayed(
									followsamezone,
									200L);
							answerBtn.setText(getString(R.string.ishihara_manual));
							answerBtn.setOnClickListener(
									v -> {
										selectedIndex = 2;
										answered = true;
										findViewById(R.id.choices).setVisibility(View.GONE);
									});
							answerBtn.setVisibility(View.VISIBLE);
							Button autoCompleteBtn = (Button) findViewById(R.id.choice_3);
							autoCompleteBtn.setText(getString(R.string.ishihara_autocomplete));
							autoCompleteBtn.setOnClickListener(
									v -> {
										selectedIndex = 2;
										findViewById(R.id.choices).setVisibility(View.GONE);
									});
							autoCompleteBtn.setVisibility(View.VISIBLE);
							Button autoFastBtn = (Button) findViewById(R.id.choice_2);
							autoFastBtn.setText(getString(R.string.ishihara_autofast));
							autoFastBtn.setOnClickListener(
									v -> {
										selectedIndex = 2;
										findViewById(R.id.choices).setVisibility(View.GONE);
									});
							autoFastBtn.setVisibility(View.VISIBLE);
							findViewById(R.id.choice_4).setVisibility(View.GONE);
							findViewById(R.id.choice_5).setVisibility(View.GONE);
						}
						nameSize = 350;
					}
					break;
				case 93:
					setChartBackground(false);
					drawable = 0;
					nameSize = 230;
					break;
				case 96: // 96: Cross grid
					extraChart.setImageResource(R.drawable.charte_crossgrid);
					setChartBackground(false);
					drawable = 0;
					nameSize = 230;
					break;
				case 97: // 97: Contrast sensitivity chart
					// Showing 97 again while the mode matches selectedIndex, or with no mode asked
					// for, moves the grating; otherwise the chart is started again.
					if (lastTestId == 97 && (chartView.getTestName() == selectedIndex
							|| selectedIndex <= 0)) {
						if (chartView.fits) {
							boolean smallMode = isReady;
							// In full screen the chart does not move and only the cpd label is
							// refreshed.
							if (!chartView.fullScreen) {
								Animator animator = chartView.animator;
								// A slide still running is finished and snapped to its target, so
								// the next move starts from a settled place.
								if (animator != null && animator.isRunning()) {
									chartView.animator.end();
									chartView.setX(chartView.targetX);
									chartView.setY(chartView.targetY);
									chartView.requestLayout();
								}
								int mode = chartView.mode;
								int startX = chartView.startX;
								int endY = chartView.endY;
								int endX = chartView.endX;
								int columnX = chartView.columnX;
								int startY = chartView.startY;
								// Pick the next position of the chart
								if (mode == 3 && smallMode) {
									int position = chartView.position;
									if (position != 1 && position != 2) {
										chartView.targetY = startY;
										chartView.targetX = startX;
										chartView.position = 1;
										chartView.orientation = 1;
									} else {
										chartView.targetY = 0;
										chartView.targetX = columnX;
										chartView.position = 3;
										chartView.orientation = 0;
									}
								} else {
									int position = chartView.position;
									if (position == 1) {
										chartView.targetY = startY;
										chartView.targetX = endX;
										chartView.position = 2;
									} else if (position == 2) {
										chartView.targetY = startY;
										chartView.targetX = startX;
										chartView.position = 1;
									} else if (position == 3) {
										chartView.targetY = endY;
										chartView.targetX = columnX;
										chartView.position = 4;
									} else if (position == 4) {
										chartView.targetY = 0;
										chartView.targetX = columnX;
										chartView.position = 3;
									}
								}
								// Gratings slide to the new position, other charts jump there
								if (mode == 3 && !smallMode) {
									int position = chartView.position;
									if (position == 1) {
										chartView.setX(endX);
										chartView.setY(startY);
										chartView.requestLayout();
										chartView.animator = ObjectAnimator.ofFloat(chartView,
												"translationX", chartView.targetX);
										chartView.animator.setDuration(4000L);
										chartView.animator.start();
									} else if (position == 2) {
										chartView.setX(startX);
										chartView.setY(startY);
										chartView.requestLayout();
										chartView.animator = ObjectAnimator.ofFloat(chartView,
												"translationX", chartView.targetX);
										chartView.animator.setDuration(4000L);
										chartView.animator.start();
									} else if (position == 3) {
										chartView.setX(columnX);
										chartView.setY(endY);
										chartView.requestLayout();
										chartView.animator = ObjectAnimator.ofFloat(chartView,
												"translationY", chartView.targetY);
										chartView.animator.setDuration(4000L);
										chartView.animator.start();
									} else {
										chartView.setX(columnX);
										chartView.setY(0);
										chartView.animator = ObjectAnimator.ofFloat(chartView,
												"translationY", chartView.targetY);
										chartView.animator.setDuration(4000L);
										chartView.animator.start();
									}
								} else {
									chartView.setX(chartView.targetX);
									chartView.setY(chartView.targetY);
									chartView.requestLayout();
								}
							}
							setChartLabel(String.valueOf(chartView.getCpd()) + " cpd");
						} else // No space
						{
							ToastHelper.showHint(R.string.no_space, this);
						}
					} else {
						// Start the chart anew
						int mode = selectedIndex;
						chartView.position = 1;
						chartView.paint.setColor(Color.BLACK);
						chartView.setBackgroundColor(Color.WHITE);
						if (chartView.fullScreen) {
							chartView.setX(0.0F);
							chartView.setY(0.0F);
						} else {
							chartView.setX(chartView.startX);
							chartView.setY(chartView.startY);
						}
						chartView.sizeIndex = 0;
						chartView.barSize = chartView.barSizes[0];
						chartView.mode = mode;
						if (mode == 2) {
							chartView.orientation = 0;
						} else {
							chartView.orientation = 1;
						}
						// Size of one degree of the visual field at the viewing distance
						float distance = chartView.distance;
						chartView.halfDegreeWidth = (float) Math.tan(Math.toRadians(1.0)) * distance
								* chartView.densityX / 2.0F;
						chartView.halfDegreeHeight = distance * (float) Math.tan(Math.toRadians(1.0))
								* chartView.densityY / 2.0F;
						chartView.barCountX = Math.round(chartView.halfDegreeWidth / chartView.barSize);
						chartView.barCountY = Math.round(chartView.halfDegreeHeight / chartView.barSize);
						chartView.invalidate();
						if (chartView.fits) {
							setChartLabel(String.valueOf(chartView.getCpd()) + " cpd");
							// Attached or showInfo opens an explanation dialog, with the grating
							// text for mode 3 and the preferential text for other modes.
							if (attached || showInfo) {
								ToastHelper.showInfoDialog(this,
										getString(selectedIndex == 3
												? R.string.grating_info
												: R.string.preferential_info),
										getString(R.string.ok));
							}
						} else // No space
						{
							ToastHelper.showHint(R.string.no_space, this);
						}
					}
					// nameSize stays 0 because type 97 skips the sizing below.
					chartView.setVisibility(View.VISIBLE);
					drawable = 0;
					nameSize = 0;
					break;

				case 98: {
					// Draws one of five clock images and draws again, up to twice, when it matches
					// the current one, so a repeat is less likely but still possible.
					int nextIndex = new Random().nextInt(5);
					if (nextIndex == bitmapIndex) {
						nextIndex = new Random().nextInt(5);
					}
					bitmapIndex = Math.max(
							0,
							Math.min(4, (nextIndex == bitmapIndex ? new Random().nextInt(5)
									: nextIndex)));
					extraChart.setImageResource(ClockCharts.drawables[bitmapIndex]);
					setChartBackground(false);
					drawable = 0;
					nameSize = 240;
					break;
				}
				default:
					break;
			}
			// Sizing order: sizeOverride for type 26, then the saved size, then min(frame width,
			// max(20, nameSize)·widthScale) against min(frame height, max(20,
			// nameSize)·heightScale). With nameSize 350, scales 2.0 and 1.5 and a 1080×720 frame,
			// that gives min(700, 525) = 525.
			if (chartType != 97) {
				if (sizeOverride != 0 && chartType == 26) {
					startSize = sizeOverride;
				} else if (startSize == 0) {
					startSize = Math.min(
							(int) Math.min(selectedIndex2, Math.max(20, nameSize) * widthScale),
							(int) Math.min(viewHeight, Math.max(20, nameSize) * heightScale));
				}
				ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
						startSize,
						startSize);
				// Centres the square in the frame; the margins go negative when the side is larger
				// than the frame.
				int left = (chartFrame.getWidth() - startSize) / 2;
				int top = (chartFrame.getHeight() - startSize) / 2;
				params.setMargins(left, top, 0, 0);

				extraChart.setLayoutParams(params);
				extraChart.setVisibility(View.VISIBLE);
				extraChart.requestLayout();

				if (chartType == 21) // Block box chart
				{
					// The companion image sits in the lower part of the chart
					float size = startSize;
					// The companion side is 566/1474 of the chart and its bottom edge sits at
					// 0.8365 of the chart's height: a 1474 px chart gives 566 px, with its top 667
					// px below the chart's top.
					int companionSize = (int) (566.0F * size / 1474.0F);
					ViewGroup.MarginLayoutParams companionParams = new FrameLayout.LayoutParams(
							companionSize,
							companionSize);
					companionParams.setMargins(
							(chartFrame.getWidth() - companionSize) / 2,
							(int) (size * 0.83649933F + top - companionSize), 0, 0);

					findViewById(R.id.extrachartcompanion).setLayoutParams(companionParams);
					findViewById(R.id.extrachartcompanion).requestLayout();

				}
				// Only charts chosen from resource arrays load through loadChartImage; fixed
				// charts already set their image in the switch, and 93 uses the screensaver
				// bitmap.
				if ((chartType == 21) ||
						chartType == 25 || chartType == 24 || chartType == 27
						|| chartType == 26 || chartType == 30) {
					loadChartImage(extraChart, drawable);
				} else if (chartType == 93) {

					Glide.with(this)
							.load(screensaverBitmap)
							.into(extraChart);
				}
			}
			// selectedIndex goes back to -1 so that the next call steps from bitmapIndex unless
			// the caller sets a new index, and the pushed snapshot records the chart now shown.
			lastTestId = chartType;
			selectedIndex = -1;
			animationRunning = false;
			pushState(new ChartState(
					bitmapIndex,
					lastTestId,
					viewMode,
					chartType2,
					fillMode,
					chartStartIndex,
					chartCount2,
					answered,
					extraChartVisible,
					autoPlay,
					flagF,
					extraFlag));
		}
		// Runs for every type, including the early-return and out-of-range paths, so the next call
		// can tell a repeat from a change of chart.
		chartKind = chartType;
	}
}
