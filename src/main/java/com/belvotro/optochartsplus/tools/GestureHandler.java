/*
 * Turns raw touch events into integer gesture codes and hands them to a GestureListener.
 * onTouchEvent passes each event first to a platform gesture detector, then to a scale detector,
 * then to a GestureTracker that samples the stroke's points. The detectors' callbacks only store a
 * pending gesture, and sometimes a last event, on the current tracker. On the final release the
 * tracker either classifies a one-finger stroke into a drawn sign or counts the fingers used. Its
 * dispatch then reports the sign if one was found, or else the pending gesture. Every press
 * replaces the tracker, so this state lasts one touch sequence.
 */
package com.belvotro.optochartsplus.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.Collections;

public class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private Context context;
    private GestureListener listener;
    private androidx.core.view.GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of the scale factors seen at the end of scale gestures, starting at 1. It is
     * never reset, so each zoom is judged against the value left by the one before.
     */
    private float currentScale = 1.0F;

    private GestureTracker tracker;

    /**
     * Registers this object as both the gesture listener and the double-tap listener. It starts
     * with an empty tracker, which the first move or release replaces because isEmpty reports it
     * empty.
     */
    public GestureHandler(Context context, GestureListener listener) {
        this.context = context;
        this.listener = listener;
        this.gestureDetector = new androidx.core.view.GestureDetectorCompat(context, this);
        gestureDetector.setOnDoubleTapListener(this);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        tracker = new GestureTracker();
    }

    /**
     * Every reported gesture arrives here from GestureTracker.dispatch, together with that
     * tracker's lastEvent, which can be the event that started the sequence rather than the
     * release.
     */
    protected void dispatchGesture(int gesture, MotionEvent evt) {
        listener.onGesture(gesture, evt);
        switch(gesture) {

        }
    }

    public boolean onTouchEvent(MotionEvent evt) {
        // Detector callbacks run inside this call, so they act on the tracker as it was before the
        // switch below updates or replaces it. An event the detector reports as handled returns
        // here, and neither the scale detector nor the tracker sees it.
        if (gestureDetector.onTouchEvent(evt)) {
            return true;
        }
        scaleDetector.onTouchEvent(evt);
        // Pointer-down and pointer-up actions fall to the default branch, but move events still
        // carry the full pointer count, which updateWithEvent uses to raise maxPointers.
        int action = evt.getActionMasked();
        switch(action) {
            case MotionEvent.ACTION_UP:
                // A release that arrives with no recorded points only seeds a new tracker, which
                // is never classified, so nothing is dispatched for it. Otherwise the release is
                // appended, and updateWithEvent classifies the stroke.
                if (tracker == null || tracker.isEmpty()) {
                    tracker = new GestureTracker(evt);
                } else {
                    tracker.updateWithEvent(evt);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Each press discards the previous tracker, along with its pending gesture and
                // points, and starts again from this event's position and pointer count.
                tracker = new GestureTracker(evt);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracker == null || tracker.isEmpty()) {
                    tracker = new GestureTracker(evt);
                } else {
                    tracker.updateWithEvent(evt);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent evt) {
        tracker.setLastEvent(evt);
        tracker.setPendingGesture(GESTURE_MAYBE_DOUBLE_TAP);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent evt) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent evt) {
        return false;
    }

    /**
     * Runs during the release, before updateWithEvent classifies the stroke, so the swipe only
     * becomes the pending gesture. It is sent after classification, and only if no sign is found.
     */
    @Override
    public boolean onFling(MotionEvent evt1, MotionEvent evt2, float velocityX,
                           float velocityY) {
        try {
            // More than 250 px of vertical travel settles the case: only up or down swipes are
            // considered, even when the x travel is larger. Example: y going from 600 to 300 with
            // velocityY of -800 gives 300 > 250, then 300 > 120 and 800 > 200, so the result is
            // GESTURE_SWIPE_UP, since screen y grows downward.
            if (Math.abs(evt1.getY() - evt2.getY()) > 250) {
                if ((evt1.getY() - evt2.getY()) > 120 && Math.abs(velocityY) > 200) {
                    tracker.setLastEvent(evt1);
                    tracker.setPendingGesture(GESTURE_SWIPE_UP);
                } else if ((evt2.getY() - evt1.getY()) > 120 && Math.abs(velocityY) > 200) {
                    tracker.setLastEvent(evt1);
                    tracker.setPendingGesture(GESTURE_SWIPE_DOWN);
                }
                return false;
            }
            // A horizontal swipe needs more than 120 px of x travel and more than 200 px/s of
            // horizontal speed. For example, x going from 400 to 150 gives a left swipe.
            if ((evt1.getX() - evt2.getX()) > 120 && Math.abs(velocityX) > 200) {
                tracker.setLastEvent(evt1);
                tracker.setPendingGesture(GESTURE_SWIPE_LEFT);
            } else if ((evt2.getX() - evt1.getX()) > 120 && Math.abs(velocityX) > 200) {
                tracker.setLastEvent(evt1);
                tracker.setPendingGesture(GESTURE_SWIPE_RIGHT);
            } else {
                return false;
            }

        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent evt) {
        tracker.setPendingGesture(GESTURE_MAYBE_LONG_PRESS);
    }

    @Override
    public boolean onScroll(MotionEvent evt1, MotionEvent evt2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent evt) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent evt) {
        tracker.setLastEvent(evt);
        tracker.setPendingGesture(GESTURE_MAYBE_SINGLE_TAP);
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent evt) {
        return false;
    }

    /**
     * Records one touch sequence: x and y positions in parallel lists, the most pointers seen, a
     * pending gesture from the detectors, and the result of classifying the stroke.
     */
    protected class GestureTracker {
        ArrayList<Float> xPositions;
        ArrayList<Float> yPositions;
        int maxPointers = 0;
        int pendingGesture = GESTURE_NONE;
        /**
         * Stays GESTURE_NONE until the final release. While it does, dispatch sends nothing, which
         * holds back detector callbacks that fire mid-gesture.
         */
        int gestureResult = GESTURE_NONE;
        MotionEvent lastEvent = null;
        MotionEvent startEvent = null;
        /**
         * Pixel thresholds: a sign must span more than 120 px, and a point closer than 20 px to
         * the last stored point on both axes is treated as jitter.
         */
        int minSwipeDistance = 120;
        int jitterLimit = 20;

        public GestureTracker() {
            xPositions = new ArrayList<Float>();
            yPositions = new ArrayList<Float>();
        }

        public GestureTracker(MotionEvent evt) {
            // Seeding both lists with the first point makes isEmpty false and gives classification
            // a start point.
            maxPointers = evt.getPointerCount();
            xPositions = new ArrayList<Float>();
            yPositions = new ArrayList<Float>();
            xPositions.add(evt.getX());
            yPositions.add(evt.getY());
            setLastEvent(evt);
        }

        /**
         * The comparison is strict: a difference of 19.9 counts as near, and 20 does not.
         */
        private boolean isNear(Float a, Float b) {
            return Math.abs(a - b) < jitterLimit;
        }

        private boolean isEmpty() {
            return xPositions == null || yPositions == null || xPositions.size() == 0 ||
                    yPositions.size() == 0;
        }

        // a recognized shape is reported itself; otherwise the pending gesture is reported
        private void dispatch() {
            if (gestureResult != GESTURE_UNKNOWN && gestureResult != GESTURE_NONE) {
                dispatchGesture(gestureResult, lastEvent);
            } else if (gestureResult == GESTURE_UNKNOWN && pendingGesture != GESTURE_NONE) {
                // GESTURE_UNKNOWN is set only on release, and it is what lets a pending gesture
                // through. While the result is still GESTURE_NONE, neither branch fires.
                dispatchGesture(pendingGesture, lastEvent);
            }
        }

        /**
         * Needs at least one point. It reads the start point, the end point, the middle point
         * (index size/2 after integer division, so 5 points give index 2) and each axis's
         * extremes.
         */
        public int classifyGesture() {
            Float x_start = xPositions.get(0), y_start = yPositions.get(0),
                    x_end = xPositions.get(xPositions.size()-1),
                    y_end = yPositions.get(yPositions.size()-1),
                    x_mid = xPositions.get(Math.round(xPositions.size() / 2)),
                    y_mid = yPositions.get(Math.round(yPositions.size() / 2)),
                    x_max = Collections.max(xPositions), y_max = Collections.max(yPositions),
                    x_min = Collections.min(xPositions), y_min = Collections.min(yPositions);
            // x_start_index holds the first index of x_max, y_start_index that of y_max (the
            // lowest point on screen), x_end_index that of x_min, and y_end_index that of y_min
            // (the highest point).
            int x_start_index = xPositions.indexOf(x_max), y_start_index = yPositions.indexOf(y_max),
                    x_end_index = xPositions.indexOf(x_min), y_end_index = yPositions.indexOf(y_min);

            // "^" shape: ends at the horizontal extremes, highest point in between
            if ((isNear(x_start, x_min) && isNear(x_end, x_max)) || (isNear(x_start, x_max) && isNear(x_end, x_min))) {
                // Example: the points (0,200), (100,50) and (200,200) give x_start = x_min and
                // x_end = x_max. Both ends lie 150 > 120 below y_min = 50, and the middle point
                // and the topmost point both have x = 100, between the ends, so the result is a
                // caret.
                if (y_start - y_min > minSwipeDistance && y_end - y_min > minSwipeDistance) {
                    if ((x_mid < x_end && x_mid > x_start) || (x_mid > x_end && x_mid < x_start)) {
                        if ((xPositions.get(y_end_index) > x_start && xPositions.get(y_end_index) < x_end)
                                ||(xPositions.get(y_end_index) < x_start && xPositions.get(y_end_index) > x_end)) {
                            return GESTURE_SIGN_CARET;
                        }
                    }
                }
            }

            // "V" shape: ends at the horizontal extremes, lowest point in between
            if ((isNear(x_start, x_min) && isNear(x_end, x_max)) || (isNear(x_start, x_max) && isNear(x_end, x_min))) {
                // Mirrors the caret test: both ends must lie more than 120 px above the lowest
                // point, and that point's x must fall between the ends.
                if (y_max - y_start > minSwipeDistance && y_max - y_end > minSwipeDistance) {
                    if ((x_mid < x_end && x_mid > x_start) || (x_mid > x_end && x_mid < x_start)) {
                        if ((xPositions.get(y_start_index) > x_start && xPositions.get(y_start_index) < x_end)
                               || (xPositions.get(y_start_index) < x_start && xPositions.get(y_start_index) > x_end)) {
                            return GESTURE_SIGN_V;
                        }
                    }
                }
            }




            // "<" shape: drawn downwards, leftmost point in between both ends
            if ((isNear(x_start, x_max) || isNear(x_end, x_max)) && y_start < y_end && yPositions.get(x_end_index) > y_start && yPositions.get(x_end_index) < y_end) {
                // Example: (200,0), (0,100) and (200,200) start at x_max and run downward. The
                // leftmost point's y of 100 lies between 0 and 200, and both spans are 200 > 120.
                if (x_max - x_min > minSwipeDistance && y_max - y_min > minSwipeDistance) {
                    // minSwipeDistance / 3 is integer division, giving 40. In the example, the
                    // topmost x of 200 > 40, the leftmost y of 100 lies between 40 and 160, and
                    // both ends' x of 200 > 120, so the result is GESTURE_SIGN_LESS_THAN.
                    if (xPositions.get(y_end_index) > x_min + minSwipeDistance / 3 &&
                            yPositions.get(x_end_index) > y_min + minSwipeDistance / 3 && yPositions.get(x_end_index) < y_max - minSwipeDistance / 3) {
                        if (x_start > x_min + minSwipeDistance && x_end > x_min + minSwipeDistance) {
                            return GESTURE_SIGN_LESS_THAN;
                        }
                    }
                }
            }




            // stroke up and to the right: not a sign
            if (y_start > y_end + minSwipeDistance && x_end > x_start + minSwipeDistance && x_mid > x_start && y_mid < y_start && x_mid < x_end && y_mid > y_end) {
                if (x_max - x_min > minSwipeDistance && y_max - y_min > minSwipeDistance) {
                    return GESTURE_UNKNOWN;
                }
            }
            // stroke down and to the left: not a sign either
            if (y_end > y_start + minSwipeDistance && x_start > x_end + minSwipeDistance && x_mid > x_end && y_mid < y_end && x_mid < x_start && y_mid > y_start) {
                if (x_max - x_min > minSwipeDistance && y_max - y_min > minSwipeDistance) {
                }
            }

            // Every stroke that is not one of the three signs ends here, including both diagonals
            // tested above.
            return GESTURE_UNKNOWN;
        }

        /**
         * Overwrites any earlier pending gesture and tries to dispatch at once. Whether anything
         * is sent depends on gestureResult.
         */
        public void setPendingGesture(int gesture) {
            pendingGesture = gesture;
            dispatch();
        }

        public void updateWithEvent(MotionEvent evt) {
            // Move events are where extra fingers show up, because pointer-down actions are not
            // routed here.
            maxPointers = Math.max(maxPointers, evt.getPointerCount());
            // Example: with the last stored point at (100,100), an event at (110,125) moved 25 >
            // 20 on y, so it is stored, while one at (110,115) is dropped.
            if (Math.abs(evt.getX() - xPositions.get(xPositions.size() - 1)) > jitterLimit ||
                    Math.abs(evt.getY() - yPositions.get(yPositions.size() - 1)) > jitterLimit) {
                xPositions.add(evt.getX());
                yPositions.add(evt.getY());
            }
            if (evt.getActionMasked() == MotionEvent.ACTION_UP) {
                // With one finger the stroke's shape decides. With more fingers, classification is
                // skipped, and the finger count or zoom code is sent as the pending gesture.
                if (maxPointers == 1) {
                    gestureResult = classifyGesture();
                } else if (maxPointers > 1) {
                    switch (maxPointers) {
                        case 2:
                            // a pinch has already set its zoom gesture
                            if (pendingGesture != GESTURE_MAYBE_ZOOM_IN && pendingGesture != GESTURE_MAYBE_ZOOM_OUT) {
                                pendingGesture = GESTURE_TWO_FINGERS;
                            }
                            break;
                        case 3:
                            pendingGesture = GESTURE_THREE_FINGERS;
                            break;
                        case 4:
                            pendingGesture = GESTURE_FOUR_FINGERS;
                            break;
                        // Covers five or more pointers.
                        default:
                            pendingGesture = GESTURE_FIVE_FINGERS;
                            break;
                    }
                    gestureResult = GESTURE_UNKNOWN;
                } else {
                    return;
                }
                dispatch();
            }
        }

        public void setLastEvent(MotionEvent evt) {
            lastEvent = evt;
        }
    }

    /**
     * Only the end of a scale gesture is handled. It fires as fingers lift, before the last
     * release, so the zoom stays pending until updateWithEvent keeps it for a two-finger sequence.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float previous = currentScale;
            // Example: 1.0 × 1.25 = 1.25 gives a zoom in; a later factor of 0.9 gives 1.125 <
            // 1.25, so a zoom out. A factor of exactly 1 sets nothing.
            currentScale *= detector.getScaleFactor();

            if (currentScale > previous) {
                tracker.setPendingGesture(GESTURE_MAYBE_ZOOM_IN);
            } else if (currentScale < previous) {
                tracker.setPendingGesture(GESTURE_MAYBE_ZOOM_OUT);
            }
        }
    }

    /**
     * Receives one of the GESTURE_ codes below, together with the tracker's lastEvent.
     */
    public interface GestureListener {
        void onGesture(int gesture, MotionEvent evt);
    }

    /**
     * Codes 0 to 13 come from the detectors or from finger counts and travel as the pending
     * gesture. Codes from 100 up come from classifyGesture, where GESTURE_UNKNOWN, like
     * GESTURE_NONE, means no sign was found.
     */
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_MAYBE_SINGLE_TAP = 1;
    public static final int GESTURE_MAYBE_DOUBLE_TAP = 2;
    public static final int GESTURE_TWO_FINGERS = 3;
    public static final int GESTURE_THREE_FINGERS = 4;
    public static final int GESTURE_FOUR_FINGERS = 5;
    public static final int GESTURE_FIVE_FINGERS = 6;
    public static final int GESTURE_MAYBE_LONG_PRESS = 7;
    public static final int GESTURE_SWIPE_RIGHT = 8;
    public static final int GESTURE_SWIPE_LEFT = 9;
    public static final int GESTURE_SWIPE_UP = 10;
    public static final int GESTURE_SWIPE_DOWN = 11;
    public static final int GESTURE_MAYBE_ZOOM_IN = 12;
    public static final int GESTURE_MAYBE_ZOOM_OUT = 13;

    public static final int GESTURE_UNKNOWN = 100;
    public static final int GESTURE_SIGN_CARET = 101;
    public static final int GESTURE_SIGN_LESS_THAN = 102;
    public static final int GESTURE_SIGN_V = 103;
}
