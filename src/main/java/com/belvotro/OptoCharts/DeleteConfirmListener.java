/*
 * Final step of deletion: closes the confirmation and clears the chosen slot by assigning key code
 * 0 to the position captured by DeleteButtonListener.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeleteButtonListener parent;

    public DeleteConfirmListener(DeleteButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        SettingsActivity.assignRemoteButton(this.parent.parent.settingsActivity, this.parent.position, 0);
    }
}
