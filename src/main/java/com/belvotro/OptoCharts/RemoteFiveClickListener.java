/*
 * The remote's five button opens a picture chooser in the activity instead of sending a command.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class RemoteFiveClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;

    public RemoteFiveClickListener(RemoteNCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Picks a picture to show on the TV.
        activity.pickImage();
    }
}
