/*
 * The remote's up button sends one fixed command code through the activity to the TV.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteUpClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteUpClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // As the TV remote's d-pad up.
        activity.sendCommand(69);
    }
}
