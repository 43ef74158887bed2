/*
 * Long-pressing the decrease button starts the activity's repeat loop, set to shrink along the
 * vertical axis only, by writing the shared direction flags on the activity and posting a
 * RepeatRunnable to its repeatHandler.
 */
package com.belvotro.OptoCharts;

import android.view.View;

/**
 * Holding the decrease button repeats its step until DecreaseTouchListener sees the finger lift
 */
public final class DecreaseLongClickListener implements View.OnLongClickListener {
  /**
   * The screen whose repeat flags and handler this listener drives.
   */
  public final ScreenAdjustActivity activity;

  public DecreaseLongClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onLongClick(View v) {
    // The direction is set before the runnable is posted, because its first run reads it.
    activity.shrinkRepeat = true;
    activity.verticalOnly = true;
    activity.horizontalOnly = false;
    activity.repeatHandler.post(activity.new RepeatRunnable());
    // Returning false leaves the long click unconsumed.
    return false;
  }
}
