/*
 * Touch handler shared by the size buttons. When the finger lifts or the gesture is cancelled, it
 * clears growRepeat, shrinkRepeat, verticalOnly and horizontalOnly on the activity, which ends any
 * repeat those flags drive; other actions change nothing.
 */
package listeners;

import android.view.MotionEvent;
import android.view.View;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * Ends the repeat that a long click on one of the size buttons started, when the finger lifts
 */
public class RepeatStopTouchListener implements View.OnTouchListener {
  public final ScreenAdjustActivity activity;

  public RepeatStopTouchListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    // false keeps the button's own click and long-click handling.
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      // Cancel is handled like up, so a gesture that ends without a lift still stops the repeat.
      activity.growRepeat = false;
      activity.shrinkRepeat = false;
      activity.verticalOnly = false;
      activity.horizontalOnly = false;
    }
    return false;
  }
}
