/*
 * Shows the reset dialog when a settings view is clicked. Confirm restores the defaults through
 * ResetConfirmListener and cancel just closes. When the activity's isBox flag is set, a third
 * button opens ResetOptionsListener's list of alternative presets.
 */
package com.belvotro.OptoCharts;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ResetButtonListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public ResetButtonListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settingsActivity);
        builder.setTitle(R.string.reset_buttons_title);
        builder.setMessage(R.string.reset_buttons_message);
        builder.setPositiveButton(R.string.reset_buttons_confirm, new ResetConfirmListener(this));
        builder.setNegativeButton(R.string.cancel, new ResetCancelListener());
        builder.setCancelable(true);
        // Without isBox the dialog shows only the confirm and cancel buttons.
        if (this.settingsActivity.isBox) {
            builder.setNeutralButton(R.string.reset_buttons_updated, new ResetOptionsListener(this));
        }
        builder.show();
    }
}
