/*
 * Opens an action dialog when a row in the settings list of remote buttons is tapped, offering
 * cancel, delete or edit. The tapped position is handed to the delete and edit handlers, which
 * later use it as the slot passed to SettingsActivity.assignRemoteButton.
 */
package com.belvotro.OptoCharts;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

public final class ButtonItemClickListener implements AdapterView.OnItemClickListener {
    public final SettingsActivity settingsActivity;
    public final String[] REMOTE_OPTIONS;

    public ButtonItemClickListener(SettingsActivity settingsActivity, String[] remoteOptions) {
        this.settingsActivity = settingsActivity;
        this.REMOTE_OPTIONS = remoteOptions;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settingsActivity);
        // The row position also indexes REMOTE_OPTIONS to build the title, so the array needs at
        // least as many entries as the list has rows.
        builder.setTitle(this.settingsActivity.getString(R.string.edit_button, REMOTE_OPTIONS[i]));
        builder.setMessage(R.string.edit_button_message);
        builder.setNeutralButton(R.string.cancel, new EditCancelListener());
        builder.setPositiveButton(R.string.delete, new DeleteButtonListener(this, i));
        builder.setNegativeButton(R.string.edit, new EditButtonListener(this, i));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
