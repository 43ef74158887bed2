/*
 * The remote's one button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteOneClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteOneClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's key 1: the E chart.
        activity.sendCommand(11);
    }
}
