/*
 * Restores the default remote-button layout. It removes the saved codes and mode from the
 * savedsettings preferences, then reloads the activity's codes from ChartData.keyCodeMapOne and
 * redraws the list.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.help.ChartData;

public final class ResetConfirmListener implements DialogInterface.OnClickListener {
    public final ResetButtonListener parent;

    public ResetConfirmListener(ResetButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor editor = this.parent.settingsActivity.getSharedPreferences("savedsettings", 0).edit();
        editor.remove("remotebuttons");
        editor.remove("remotebuttonsmode");
        // commit writes synchronously and reports success. Memory and the list change only when it
        // returns true, so they do not drift from what is stored.
        if (editor.commit()) {
            // Cloning keeps later edits to the activity's array from altering the shared default
            // map.
            this.parent.settingsActivity.remoteButtonCodes = ChartData.keyCodeMapOne.clone();
            this.parent.settingsActivity.populateRemoteButtons(false);
            AppUtils.showToastById(this.parent.settingsActivity, R.string.saved_successfully);
        }
    }
}
