/*
 * The remote's right button sends one fixed command code, the same one the left button sends.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteRightClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteRightClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As a right swipe: the TV redraws the chart.
        activity.sendCommand(63);
    }
}
