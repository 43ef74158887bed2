/*
 * The remote's left button sends one fixed command code, the same one the right button sends.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteLeftClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteLeftClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As a left swipe: the TV redraws the chart.
        activity.sendCommand(63);
    }
}
