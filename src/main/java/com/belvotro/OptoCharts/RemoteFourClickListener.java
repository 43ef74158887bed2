/*
 * The remote's four button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteFourClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteFourClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's key 4: the alphabet chart.
        activity.sendCommand(14);
    }
}
