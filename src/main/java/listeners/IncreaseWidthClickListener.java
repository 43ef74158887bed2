/*
 * Click handler for a single step: each click calls increaseHorizontal on the activity once, with
 * no repeat of its own.
 */
package listeners;

import android.view.View;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * One margin step of ScreenAdjustActivity's increase width button
 */
public final class IncreaseWidthClickListener implements View.OnClickListener {
  public final ScreenAdjustActivity activity;

  public IncreaseWidthClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.increaseHorizontal();
  }
}
