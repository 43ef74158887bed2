/*
 * Click handler for a single step: each click calls decreaseVertical on the activity once, with no
 * repeat of its own.
 */
package listeners;

import android.view.View;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * One margin step of ScreenAdjustActivity's increase button
 */
public final class IncreaseClickListener implements View.OnClickListener {
  public final ScreenAdjustActivity activity;

  public IncreaseClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.decreaseVertical();
  }
}
