/*
 * Click handler for a single step: each click calls increaseVertical on the activity once, with no
 * repeat of its own.
 */
package listeners;

import android.view.View;

import com.belvotro.OptoCharts.ScreenAdjustActivity;

/**
 * One margin step of ScreenAdjustActivity's decrease button
 */
public final class DecreaseClickListener implements View.OnClickListener {
  public final ScreenAdjustActivity activity;

  public DecreaseClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.increaseVertical();
  }
}
