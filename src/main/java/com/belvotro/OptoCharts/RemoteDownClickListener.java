/*
 * The remote's down button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteDownClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteDownClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's d-pad down.
        activity.sendCommand(68);
    }
}
