package com.belvotro.optochartsplus;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartCell;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;
import java.util.Random;

public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
	public static String orderKey = "ordered";

	int[] letterSizes;
	int[] chartRows;
	int[] charWidths;
	int[] charHeights;
	int[] gapIds;
	int[] chartSizes;
	int[][] gridColumns;
	float startingSize;
	float baseSizeY;
	float finalSizeX;
	String customCharacterString;
	int equalizeWidthRow;
	int equalizeSpacingRow;
	SharedPreferences settings;
	FrameLayout chartContainer;
	boolean autoStart = false;
	int stage = 0;
	int imageCache = 0;
	int listIndex = 0;
	boolean firstRun = true;
	private String[] labels = new String[0];
	String[] decimalLabels = ChartData.decimalAcuityLabels;
	String[] chartNames = ChartData.metricSnellenLabels;
	String[] chartDescriptions = ChartData.imperialSnellenLabels;
	String[] labelsFourth = ChartData.sphereLabels;
	int[] chartIds = new int[0];
	ArrayList<ImageView> imageHolder = new ArrayList<>();  // Store chart letters
	ArrayList<TextView> textHolders = new ArrayList<>();
	ArrayList<AppCompatTextView> optotypeHolders = new ArrayList<>();
	ArrayList<Integer> recentIndices = new ArrayList<>();
	int startingRow = 0;
	int startingPosition = 0;
	int chartType = 0;
	int viewmode = 0;
	int fontType = 0;
	int fillType = 41;
	int maxCharsPerLine = 6;
	int maxLines = 3;
	int columnsPerLine = 0;
	int visibleRows = -1;
	boolean setFireDropped = false;
	boolean setConc = false;
	boolean setBlanked = false;
	boolean buildFinished = false;
	boolean setRemovedScreen = false;
	boolean setEqualized = false;
	boolean setGridMode = false;
	boolean setLabels = false;
	boolean setCompact = false;
	boolean setMirror = false;
	boolean setMyoPro = false;
	boolean forceFull = false;
	int columnsRemaining = 0;
	int customLook = 1;
	int[] cycleOrder = new int[11];
	boolean showUnitTitles = false;
	int spacingSetting = 1;
	ArrayList<ImageView> auxiliaryImages = new ArrayList<>();
	int lastDrawnIndex = 0;

	private void render() {

		//Set chart look depending on the selected chart type

		boolean customChart = (imageCache == 4) && (!setConc) && (chartType != 19 && chartType != 18);
		// Custom drawing needs imageCache 4, no contrast mode, and a type other than 18 or 19. Any
		// type without a case below turns customChart back off, so the stock drawables are used.
		if (customChart) {
			switch (chartType) {

				case 11:
					customLook = 11;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "abcd";
					break;
				case 12:
					customLook = 12;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "egik";
					break;
				case 13:
					customLook = 13;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "efghijkl";
					break;
				case 14:
					customLook = 14;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "CDEHKNORSVZ";
					break;
				case 15:
					customLook = 15;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "23456789";
					break;
				case 16:
					customLook = 16;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "rstuvw";
					break;
				case 17:
					customLook = 17;
					startingSize = 1.01F;
					finalSizeX = 0.0F;
					baseSizeY = 0.0F;
					customCharacterString = "mnopq";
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
			if (viewmode != 34 && viewmode != 32) {

				// In contrast mode the line count is capped so that startingPosition + line never
				// runs past contrastValues. Otherwise an earlier visibleRows is kept unless
				// forceFull is set or it is still -1. Either way it is capped by maxLines and by
				// the rows left in chartRows[startingRow].
				visibleRows = setConc ? Math.min(maxLines, Math.min(gridColumns[startingRow][startingPosition], ChartData.contrastValues.length - startingPosition)) : !forceFull && visibleRows != -1 ? Math.min(visibleRows, Math.min(maxLines, chartRows[startingRow])) : Math.min(maxLines, chartRows[startingRow]);

			} else
				visibleRows = 1;


			setRemovedScreen = fillType == 43 ;
			setEqualized = fillType == 44 && (!setConc);

			int charWidth;
			int setGridModeGap;

			// With size equalization, the common character width is assigned per line below
			charWidth = setEqualized ? 0 : charWidths[startingRow];

			setGridModeGap = setEqualized ? 0 : charWidth * spacingSetting;

			// Assign interline spacing for size equalized charts
			int interlineGap = (setEqualized && startingRow >= equalizeSpacingRow) ? charHeights[equalizeSpacingRow] * spacingSetting : 0;

			//Find total chart character height
			int totalHeight;
			if (setConc) {
				// Every contrast line has the first line's height h, with a gap of h *
				// spacingSetting between lines. For n lines this is h * (n * (s + 1) - s). For
				// example, h 40, n 3, s 1 gives 40 * 5 = 200, which is 3 lines of 40 plus 2 gaps
				// of 40.
				totalHeight = charHeights[startingRow] * (visibleRows * (spacingSetting + 1) - spacingSetting);

			} else {

				totalHeight = 0;
				for (int i = 0; i < visibleRows; i++) {

					totalHeight += (setEqualized && interlineGap > 0) ? ((charHeights[startingRow + i]) + interlineGap) : ((charHeights[startingRow + i]) + (gapIds[startingRow + i]) * spacingSetting);
				}
				// Removes the gap added after the last line, so only the gaps between lines count
				// toward the height.
				totalHeight = (setEqualized && interlineGap > 0) ? (totalHeight - interlineGap) : (totalHeight - (gapIds[startingRow + visibleRows - 1]) * spacingSetting);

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
				for (int i = 0; i < chartIds.length; i++) {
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
			// keep the previous line's columnsPerLine.
			for (int col = 0; col < visibleRows; col++) {

				// Assign line character count

				// These view modes show 1 character per line
				if (viewmode == 34 || viewmode == 33)
					columnsPerLine = 1;
				else if (col == 0)
					columnsPerLine = Math.min(maxCharsPerLine, letterSizes[startingRow]);

					// Other lines (except the uppermost) depend on the line stagger or equalized size
				else if (fillType == 42 && (!setConc))
					columnsPerLine = Math.min(maxCharsPerLine, letterSizes[startingRow + col]);
				else if (setEqualized) {
					columnsPerLine = Math.min(maxCharsPerLine, letterSizes[startingRow + col]);
				}


				if (col > 0)
					marginTop += setConc ? Math.round(charHeights[startingRow] * (spacingSetting + 1)) : ((setEqualized && interlineGap > 0) ? Math.round(charHeights[startingRow] + interlineGap) : (Math.round(charHeights[startingRow + col - 1]) + Math.round(charHeights[startingRow + col] * spacingSetting)));


				int charWidth0 = charWidths[startingRow + col];
				int charHeight0 = charHeights[startingRow + col];

				// In contrast mode, all lines use the size of the first line
				if (setConc) {
					charWidth0 = charWidths[startingRow];
					charHeight0 = charHeights[startingRow];
				}

				//Assign equal character sizes with size equalization
				if (setEqualized && startingRow + col >= equalizeWidthRow) {
					// The common width is fixed once, at the first line at or past
					// equalizeWidthRow. Later lines reuse it.
					if (charWidth == 0) {
						charWidth = charWidths[equalizeWidthRow];
						setGridModeGap = spacingSetting * charWidth;
					}

				}

				// For letter stagger, assign left margin depending on line character size and character count
				int marginLeft;
				// Centers a line of equal-width slots, then shifts each character to the middle of
				// its slot. For example, a width of 1000, charWidth 100, 5 columns and a gap of
				// 100 give (1000 - 900) / 2 = 50. A charWidth0 of 80 adds 10.
				if (setEqualized && charWidth > 0)
					marginLeft = (((chartContainer.getWidth()) - ((charWidth * columnsPerLine) + (setGridModeGap * (columnsPerLine - 1)))) / 2) + ((charWidth - charWidth0) / 2);
				else if (setRemovedScreen && !setConc)
					marginLeft = (((chartContainer.getWidth()) - ((charWidth * columnsPerLine) + (setGridModeGap * (columnsPerLine - 1)))) / 2) + ((charWidth - charWidth0) / 2);
				else {

					// The gap scales with the line's own character width. For example, a width of
					// 1000, charWidth0 100, 4 columns and spacing 1 give (1000 - 700) / 2 = 150.
					marginLeft = ((chartContainer.getWidth()) - (charWidth0 * columnsPerLine + (columnsPerLine - 1) * spacingSetting * charWidth0)) / 2;


				}


				//Assign dependent copy of the chart character indices
				ArrayList<Integer> chartTypeDup = new ArrayList<>(sequencedIndices);


				//Fill line with letters depending on character count
				for (int ii = 1; ii <= columnsPerLine; ii++) {

					ChartCell view = setConc ? new ChartCell(col + 1, ii, (startingPosition + col), 0, 0) : new ChartCell(col + 1, ii, startingRow + col, 0, 0);


					// Picked indices are removed from the per-line copy, so no character repeats
					// within a line until the pool runs out. The pool is then refilled.
					if (chartTypeDup.size() == 0) {
						chartTypeDup = new ArrayList<>(sequencedIndices);

					}

					//Randomly select chart letters, avoiding the most recent ones
					int index = r.nextInt(chartTypeDup.size());

					int letterRepeatCount = 0;
					// Redraws up to 10 times to avoid the last two picks. After that a repeat is
					// accepted. recentIndices is a field, so this avoidance carries across lines
					// and renders.
					while (recentIndices.contains(chartTypeDup.get(index)) && letterRepeatCount < 10) {
						index = r.nextInt(chartTypeDup.size());
						letterRepeatCount++;
					}

					recentIndices.add(chartTypeDup.get(index));

					// Keeps only the two most recent picks.
					if (recentIndices.size() > 2)
						recentIndices.remove(0);

					int rand = chartTypeDup.get(index);

					//Remove assigned chart character index from dependent copy of chart character array
					chartTypeDup.remove(index);


					// Instantiate new image view if none is left to reuse
					if (imageHolder.size() == optoImageCount) {

						// This local shadows the imageHolder field, which is reached as
						// this.imageHolder.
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
							if (setBlanked) {
								imageHolder.setImageResource(android.R.color.transparent);
								imageHolder.setRotation(0);

							} else {
								if (customChart) {
									drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);


								} else {
									loadChartImage(imageHolder, chartIds[rand]);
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
						if (setConc)
							imageHolder.setAlpha(ChartData.contrastValues[startingPosition + col]);
						else
							imageHolder.setAlpha(1.0f);

						// For mirror setting, flip character horizontally
						if (setMirror)
							imageHolder.setScaleX(-1.0f);

						chartContainer.addView(imageHolder, lp);
						imageHolder.requestLayout();

						this.imageHolder.add(imageHolder);


						// Only the first image ever created gets this listener. Reused views keep
						// it, so showCursor runs whenever that view is laid out again.
						if (optoImageCount == 0) {
							imageHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
									showCursor(0, 0, 0);
								}

							});

						}

					} else {

						ImageView imageHolder = this.imageHolder.get(optoImageCount);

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
							if (setBlanked) {

								imageHolder.setImageResource(android.R.color.transparent);

								imageHolder.setRotation(0);
							} else {
								if (customChart) {
									drawOptotype(imageHolder, col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0, rand);


								} else {
									loadChartImage(imageHolder, chartIds[rand]);
									imageHolder.setRotation(0);
									view.setCharIndex(rand);
								}
							}

						}

						if (setConc)
							imageHolder.setAlpha(ChartData.contrastValues[startingPosition + col]);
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
					// contrast mode. Otherwise lastDrawnIndex -1 makes the cleanup below hide
					// every auxiliary image.
					if (buildFinished && !(setConc))
						showLimit(col, ii, marginTop, marginLeft, charWidth0, charHeight0);
					else lastDrawnIndex = -1;

					if (setBlanked) {
						placeCustomOptotype(col, ii, optoImageCount, marginTop, marginLeft, charWidth0, charHeight0);
					}


					// Equalized and removed-screen lines step by the common slot width. Other
					// lines step by the character's own width times (spacingSetting + 1).
					if ((setEqualized && setGridModeGap > 0) || (setRemovedScreen && !(setConc)))
						marginLeft += charWidth0 + setGridModeGap + (charWidth - charWidth0);
					else
						marginLeft += charWidth0 * (spacingSetting + 1);

					// Remember the index of the first image of each line

					if (ii == 1) {
						// Stores the index of each line's first image and zeroes the next entry as
						// a terminator. cycleOrder holds 11 entries, so at most 10 lines fit.
						cycleOrder[col] = optoImageCount;
						cycleOrder[col + 1] = 0;


					}
					optoImageCount++;


					sequence.add(view);

				}

				TextView textHolder = obtainTextLine(col, marginTop, charHeight0);

				//Assign the line label and, in these view modes, the unit labels
				textHolder.setText(setConc ? labels[startingPosition + col] : labels[startingRow + col]);
				if (viewmode == 34 || viewmode == 32) {

					// Unit labels are drawn only in the single-line view modes 34 and 32.
					String agent = (getResources().getString(R.string.agent));
					agent.equals("Northwind");
					boolean customWords = this.showUnitTitles;

					int lineHeight = textHolder.getHeight();

					if (setConc) {
						textViewCount++;
						if (fontType == 55) {
							if (customWords) {
								TextView topLabel = obtainTextLine(textViewCount, marginTop - Math.round(lineHeight), charHeight0);
								topLabel.setText("CSLog");
								textViewCount++;

								TextView topLabel2 = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								topLabel2.setText(R.string.percent);
								textViewCount++;


								TextView labelP = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 2.5F), charHeight0);
								labelP.setText(ChartData.contrastPercentLabels[startingPosition]);

							} else {
								TextView labelP = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								labelP.setText(ChartData.contrastPercentLabels[startingPosition]);

							}

						} else {
							if (customWords) {
								TextView topLabel = obtainTextLine(1, marginTop - Math.round(lineHeight), charHeight0);
								topLabel.setText(R.string.percent);
								textViewCount++;


								TextView topLabel2 = obtainTextLine(2, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								topLabel2.setText("CSLog");
								textViewCount++;

								TextView labelP = obtainTextLine(3, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								labelP.setText(ChartData.contrastLogLabels[startingPosition]);


							} else {
								TextView label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F), charHeight0);
								label.setText((ChartData.contrastLogLabels[startingPosition]));
							}

						}

					} else if (!(setMyoPro)) {
						int lowerShift = 0;
						if (customWords) {
							textViewCount++;
							lowerShift = marginTop - Math.round(lineHeight);

							TextView topLabel = obtainTextLine(textViewCount, marginTop - Math.round(lineHeight), charHeight0);
							if (fontType == 51)

								topLabel.setText(getString(R.string.feet));
							else if (fontType == 52)

								topLabel.setText(getString(R.string.meters));

							else if (fontType == 53)

								topLabel.setText(getString(R.string.decimal));

							else
								topLabel.setText("LogMAR");



						}

						// Each unit code is matched as a substring of the stored list. The default
						// list contains all four codes.
						String SystemFour = settings.getString("extraunits", "0,51,52,53,54,55,56,0");
						int labelIndex2 = 1;

						// Extra unit lines appear in this order, skipping the unit already shown:
						// decimal, meters, feet, LogMAR.
						int[] labelLoc = new int[]{53, 52, 51, 54};
						for (int i : labelLoc) {
							if (i != fontType && SystemFour.contains(String.valueOf(i))) {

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


											label.setText((chartDescriptions[startingRow]));
											break;
										case 52:


											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);

											label.setText(R.string.meters);
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);


											label.setText((chartNames[startingRow]));
											break;
										case 53:


											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);

											label.setText(R.string.decimal);
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);

											label.setText((decimalLabels[startingRow]));
											break;
										case 54:
											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2, charHeight0);
											label.setText("LogMAR");
											textViewCount++;

											label = obtainTextLine(textViewCount, lowerShift + Math.round(lineHeight * 2.5F) * labelIndex2 + lineHeight, charHeight0);
											label.setText((labelsFourth[startingRow]));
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

											label.setText((chartDescriptions[startingRow]));
											break;
										case 52:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);

											label.setText((chartNames[startingRow]));
											break;
										case 53:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);
											label.setText((decimalLabels[startingRow]));
											break;
										case 54:

											label = obtainTextLine(textViewCount, marginTop + Math.round(lineHeight * 1.5F) * textViewCount, charHeight0);
											label.setText((labelsFourth[startingRow]));
											break;

									}

								}

							}
						}

					}

				}

				// Hide all remaining character image views
				if (imageHolder.size() > optoImageCount) {

					// This runs after every line, not only the last. Images beyond the current
					// count are hidden here, and a later line makes them visible again when it
					// reuses them.
					for (int ii = optoImageCount; ii < imageHolder.size(); ii++) {
						imageHolder.get(ii).setVisibility(View.GONE);
					}
				}


				// Outside blanked and custom charts, every optotype view is hidden.
				if (setBlanked || customChart) {
					if (optotypeHolders.size() > optoImageCount) {
						for (int ii = optoImageCount; ii < optotypeHolders.size(); ii++) {
							optotypeHolders.get(ii).setVisibility(View.GONE);
						}

					}
				} else {


					for (int ii = 0; ii < optotypeHolders.size(); ii++)
						optotypeHolders.get(ii).setVisibility(View.GONE);
				}


			}

			// Hide all remaining TextView
			if (textHolders.size() > visibleRows + textViewCount) {
				for (int ii = visibleRows + textViewCount; ii < textHolders.size(); ii++) {

					textHolders.get(ii).setVisibility(View.GONE);
				}
			}
			// Hide all remaining auxiliary ImageView
			if (auxiliaryImages.size() > lastDrawnIndex + 1) {
				for (int ii = lastDrawnIndex + 1; ii < auxiliaryImages.size(); ii++) {
					auxiliaryImages.get(ii).setVisibility(View.GONE);
				}
			}

			setRedGreenFilter(setFireDropped);
			 playTone();

			// Remember the chart type outside contrast mode
			if (!setConc) {
				// The chart type is remembered only outside contrast mode.
				columnsRemaining = chartType;

			}

			// Create BtMessage instance
			BtMessage currentState = new BtMessage(startingRow, chartType, viewmode, fontType, fillType, columnsPerLine, visibleRows, setFireDropped, setGridMode, setLabels, setCompact, setMirror);


			currentState.setEntries(sequence);

			// Pass on the current state unless the chart is blanked
			if (!setBlanked) attachState(currentState);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	
	
}
