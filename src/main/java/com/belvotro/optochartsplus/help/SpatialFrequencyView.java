/*
 * Draws a grating of black lines on white whose spacing follows a spatial frequency in cycles per
 * degree, worked out from the viewing distance and the screen's physical size. In static mode the
 * view keeps the given size at the origin. Otherwise it is a square one fifth of the given width,
 * which animate moves between left, right, top and bottom stops. setTestType resets the frequency,
 * orientation and spacing. stepUp and stepDown walk cpdSteps, and onDraw steps up by itself when
 * too few lines fit, clearing the hasMoreSteps flag at the last step.
 */
package com.belvotro.optochartsplus.help;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SpatialFrequencyView extends View {
    Paint paint = new Paint();
    int spacingX = 0;
    int spacingY = 0;
    float widthPx = 0;
    float heightPx = 0;
    float cpd = 0;
    int testName = 0;
    // 1: lines spaced along x, 0: lines spaced along y
    int orientation = 1;
    int initialWidth = 0;
    int initialHeight = 0;
    int baseSize = 0;
    int rawHeight = 0;
    /**
     * Replaced by the constructor argument only in static mode; the moving view keeps 1000.
     */
    int distance = 1000;
    float widthInches = 0;
    float heightInches = 0;
    /**
     * 1 = left stop, 2 = right stop, 3 = top stop, 4 = bottom stop, matching the positionAt
     * methods.
     */
    int phase = 1;
    boolean staticMode = false;
    int targetY;
    int startY;
    int centerY;
    int bottomY;
    int targetX;
    int halfCell;
    int centerX;
    int endX;
    ObjectAnimator animator;
    /**
     * Frequencies in ascending order, indexed by scaleIndex; a higher step gives narrower spacing
     * and more lines.
     */
    float[] cpdSteps = new float[]{0.5f, 1, 2, 4};
    int scaleIndex = 0;
    boolean moreSteps = true;

    /**
     * For a moving view with size 1000 and h 600: initialWidth = initialHeight = 200, halfCell
     * 100, centerX 400, centerY 200, bottomY 400.
     */
    public SpatialFrequencyView(Context context, int view_distance, boolean isStatic, float widthIn, float heightIn, int size, int h) {
        super(context);
        if(isStatic) {
            distance = view_distance;
        }
        staticMode = isStatic;
        widthInches = widthIn;
        heightInches = heightIn;
        baseSize = size;
        rawHeight = h;
        if(isStatic) {
            initialWidth = size;
            initialHeight = h;
        }
        else {
            initialWidth = Math.round(size/5f);
            initialHeight = initialWidth;
            halfCell = Math.round(initialWidth / 2f);
            centerX = (int) ((size-initialWidth)/2f);
            // Right stop, half a cell plus 3.5 cells in; with initialWidth 200 this is 100 + 700 =
            // 800.
            endX = halfCell + (int)Math.floor((7/2f) * initialWidth);
            startY = 0;
            centerY = (int) ((h-initialHeight)/2f);
            bottomY = h-initialHeight;
        }
    }

    private void positionAtTop() {
        targetY = startY;
        targetX = centerX;
        phase = 3;
    }

    private void positionAtBottom() {
        targetY = bottomY;
        targetX = centerX;
        phase = 4;
    }

    private void positionAtRight() {
        targetY = centerY;
        targetX = endX;
        phase = 2;
    }

    private void positionAtLeft() {
        targetY = centerY;
        targetX = halfCell;
        phase = 1;
    }

    /**
     * Type 2 draws horizontal lines (orientation 0) and every other type draws vertical ones. The
     * frequency restarts at the lowest step, and the moving view is placed at the left stop.
     */
    public void setTestType(int type) {
        phase = 1;
        paint.setColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
        if(staticMode) {
            setX(0);
            setY(0);
        }
        else {
            setX(halfCell);
            setY(centerY);
        }

        scaleIndex = 0;
        moreSteps = true;
        cpd = cpdSteps[scaleIndex];
        testName = type;
        if(type==2) {
            orientation = 0;
        }
        else {
            orientation = 1;
        }

        // A sample: distance 1000 and widthInches 2 give 1000 · tan(1°) · 1 ≈ 17.46. At 0.5 cpd,
        // spacingX = round(34.9) = 35.
        widthPx = distance * (float) Math.tan(Math.toRadians(1)) * widthInches/2f;
        heightPx = distance * (float) Math.tan(Math.toRadians(1)) * heightInches/2f;
        spacingX = Math.round(widthPx / cpd);
        spacingY = Math.round(heightPx / cpd);

        invalidate();
    }

    /**
     * A running animation is ended first and the view snapped to its target. For test 3 with
     * isStart, the view toggles between the left/right cycle (vertical lines) and the top/bottom
     * cycle (horizontal lines). Otherwise the phase flips 1↔2 or 3↔4.
     */
    public void animate(boolean isStart) {
        if(staticMode) return;
        if(animator != null && animator.isRunning()) {
            animator.end();
            setX(targetX);
            setY(targetY);
            requestLayout();
        }

        if(testName == 3 && isStart) {
            if(phase == 1 || phase == 2) {
                positionAtTop();
                orientation = 0;
            }
            else {
                positionAtLeft();
                orientation = 1;
            }
        }
        else {
            if(phase == 1) {
                positionAtRight();
            }
            else if (phase == 2) {
                positionAtLeft();
            }
            else if (phase == 3) {
                positionAtBottom();
            }
            else if (phase == 4) {
                positionAtTop();
            }
        }

        // Phase already holds the new stop, so the view is first placed at the opposite stop; for
        // example, phase 1 (going left) starts at endX and then glides for 4000 ms. All other
        // cases jump straight to the target.
        if(testName == 3 && !isStart) {
            if (phase == 1) {
                setX(endX);
                setY(centerY);
                requestLayout();
                animator = ObjectAnimator.ofFloat(this, "translationX", targetX);
            }
            else if (phase == 2) {
                setX(halfCell);
                setY(centerY);
                requestLayout();
                animator = ObjectAnimator.ofFloat(this, "translationX", targetX);
            }
            else if (phase == 3) {
                setX(centerX);
                setY(bottomY);
                requestLayout();
                animator = ObjectAnimator.ofFloat(this, "translationY", targetY);
            }
            else {
                setX(centerX);
                setY(startY);
                animator = ObjectAnimator.ofFloat(this, "translationY", targetY);
            }

            animator.setDuration(4000);
            animator.start();
        }
        else {
            setX(targetX);
            setY(targetY);
            requestLayout();
        }
    }

    public boolean hasMoreSteps() {
        return moreSteps;
    }

    /**
     * Does nothing at the last step and never changes moreSteps; that flag is cleared only in
     * onDraw.
     */
    public void stepUp() {
        if(scaleIndex+1<cpdSteps.length) {
            scaleIndex = scaleIndex + 1;
            cpd = cpdSteps[scaleIndex];
            spacingX = Math.round(widthPx / cpd);
            spacingY = Math.round(heightPx / cpd);
            invalidate();
        }
    }

    public void stepDown() {
        if(scaleIndex>0) {
            scaleIndex = scaleIndex - 1;
            cpd = cpdSteps[scaleIndex];
            spacingX = Math.round(widthPx / cpd);
            spacingY = Math.round(heightPx / cpd);
            invalidate();
        }
    }

    public float getCpd() {
        return cpd;
    }

    public int getInitialHeight() {
        return initialHeight;
    }

    public int getInitialWidth() {
        return initialWidth;
    }

    public int getTestName() {
        return testName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The stroke width equals the spacing and lines sit two spacings apart, so one line plus
        // one gap makes up a single cycle.
        paint.setStrokeWidth((orientation == 1) ? spacingX : spacingY);

        if(initialWidth <= 0 || initialHeight <= 0) return;

        // With initialWidth 200 and spacingX 35: floor(5.71 − 1) = 4 total lines, so 3 are drawn,
        // at x = 18, 88 and 158 (padStart = round(17.5) = 18).
        int totalLines = (orientation == 1)? (int)Math.floor((initialWidth / (float)spacingX)-1) : (int)Math.floor(initialHeight / (float)spacingY);
        int padLines = totalLines-1;
        // When fewer than two lines fit, the view moves to a higher frequency (stepUp redraws). At
        // the top step it instead sets hasMoreSteps to false and draws nothing.
        if(padLines<2) {
            if(scaleIndex+1<cpdSteps.length) {
                stepUp();
            }
            else {
                moreSteps = false;
            }
            return;
        }

        int padStart = Math.round(((orientation == 1)?spacingX:spacingY) / 2f);

        for (int i=0; i < padLines; i++) {
            float xStart = 0;
            float yStart = 0;
            float xStop = 0;
            float yStop = 0;

            Paint paintToUse = paint;
            if(orientation == 1) {
                xStop = xStart = (spacingX * 2 * i) + padStart;
                yStop = initialHeight;
            }
            else {
                yStart = yStop = (spacingY * 2 * i) + padStart;
                xStop = initialWidth;
            }

            canvas.drawLine(xStart,yStart, xStop ,yStop,paintToUse);
        }
    }
}
