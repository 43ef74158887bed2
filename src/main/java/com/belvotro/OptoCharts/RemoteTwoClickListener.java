/*
 * The remote's two button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteTwoClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteTwoClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's key 2: the Landolt C chart.
        activity.sendCommand(12);
    }
}
