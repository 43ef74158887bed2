/*
 * The remote's three button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteThreeClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteThreeClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's key 3: the oblique Landolt C chart.
        activity.sendCommand(13);
    }
}
