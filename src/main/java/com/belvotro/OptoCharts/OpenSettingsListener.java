/*
 * Handles the confirm button of the calibration warning by starting SettingsActivity, with the int
 * extra "window" set to 3, from the activity held by CalibrateWarnClickListener.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.Intent;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {

    public final CalibrateWarnClickListener outer;

    public OpenSettingsListener(CalibrateWarnClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No explicit dismiss is needed, because an AlertDialog button closes its dialog after its
        // listener runs.
        Intent intent = new Intent(outer.activity, SettingsActivity.class);
        intent.putExtra("window", 3);
        outer.activity.startActivity(intent);
    }
}
