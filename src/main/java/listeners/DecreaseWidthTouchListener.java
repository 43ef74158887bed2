/*
 * Behaves exactly as RepeatStopTouchListener, clearing all four repeat flags when the touch lifts
 * or is cancelled.
 */
package listeners;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * Ends the repeat started by DecreaseWidthLongClickListener when the finger lifts
 */
public final class DecreaseWidthTouchListener extends RepeatStopTouchListener {
  public DecreaseWidthTouchListener(ScreenAdjustActivity activity) {
    super(activity);
  }
}
