/*
 * Long-pressing the decrease width button starts the activity's repeat loop, set to shrink along
 * the horizontal axis only, by writing the shared direction flags and posting a RepeatRunnable to
 * the activity's repeatHandler.
 */
package com.belvotro.OptoCharts;

import android.view.View;

/**
 * Holding the decrease width button repeats its step until DecreaseWidthTouchListener sees the finger lift
 */
public final class DecreaseWidthLongClickListener implements View.OnLongClickListener {
  /**
   * The screen whose repeat flags and handler this listener drives.
   */
  public final ScreenAdjustActivity activity;

  public DecreaseWidthLongClickListener(ScreenAdjustActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onLongClick(View v) {
    // The direction is set before the runnable is posted, because its first run reads it.
    activity.shrinkRepeat = true;
    activity.verticalOnly = false;
    activity.horizontalOnly = true;
    activity.repeatHandler.post(activity.new RepeatRunnable());
    // Returning false leaves the long click unconsumed.
    return false;
  }
}
