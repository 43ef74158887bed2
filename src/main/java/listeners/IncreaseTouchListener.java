/*
 * Behaves exactly as RepeatStopTouchListener, clearing all four repeat flags when the touch lifts
 * or is cancelled.
 */
package listeners;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * Ends the repeat started by IncreaseLongClickListener when the finger lifts
 */
public final class IncreaseTouchListener extends RepeatStopTouchListener {
  public IncreaseTouchListener(ScreenAdjustActivity activity) {
    super(activity);
  }
}
