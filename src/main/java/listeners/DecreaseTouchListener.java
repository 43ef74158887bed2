/*
 * Behaves exactly as RepeatStopTouchListener, clearing all four repeat flags when the touch lifts
 * or is cancelled.
 */
package listeners;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * Ends the repeat started by DecreaseLongClickListener when the finger lifts
 */
public final class DecreaseTouchListener extends RepeatStopTouchListener {
  public DecreaseTouchListener(ScreenAdjustActivity activity) {
    super(activity);
  }
}
