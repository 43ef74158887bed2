/*
 * Behaves exactly as RepeatStopTouchListener, clearing all four repeat flags when the touch lifts
 * or is cancelled.
 */
package listeners;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * Ends the repeat started by IncreaseWidthLongClickListener when the finger lifts
 */
public final class IncreaseWidthTouchListener extends RepeatStopTouchListener {
  public IncreaseWidthTouchListener(ScreenAdjustActivity activity) {
    super(activity);
  }
}
