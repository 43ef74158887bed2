/*
 * Second step of deleting a remote button: it closes the action dialog and asks for confirmation.
 * It passes itself on so the confirm handler can reach both the activity and the list position.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DeleteButtonListener implements DialogInterface.OnClickListener {
    public final ButtonItemClickListener parent;
    public final int position;

    public DeleteButtonListener(ButtonItemClickListener parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.settingsActivity);
        builder.setTitle(R.string.delete_button);
        builder.setMessage(R.string.confirm_delete);
        // There is no negative button, so backing out of this cancelable dialog leaves the
        // assignment untouched.
        builder.setPositiveButton(R.string.delete, new DeleteConfirmListener(this));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
