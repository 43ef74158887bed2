/*
 * Click handler for a single step: each click calls decreaseHorizontal on the activity once, with
 * no repeat of its own.
 */
package listeners;

import android.view.View;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * One margin step of ScreenAdjustActivity's decrease width button
 */
public final class DecreaseWidthClickListener implements View.OnClickListener {
  public final ScreenAdjustActivity activity;

  public DecreaseWidthClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.decreaseHorizontal();
  }
}
