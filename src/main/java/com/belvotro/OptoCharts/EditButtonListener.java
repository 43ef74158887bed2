/*
 * Second step of editing a remote button: replaces the action dialog with a prompt that has no
 * buttons. That prompt waits for a key press, which EditKeyListener turns into the new assignment.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class EditButtonListener implements DialogInterface.OnClickListener {
    public final ButtonItemClickListener parent;
    public final int position;

    public EditButtonListener(ButtonItemClickListener parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.settingsActivity);
        builder.setTitle(R.string.edit_button_);
        builder.setMessage(R.string.new_button);
        // The key listener, not a button, ends this prompt. Because back returns false there, the
        // cancelable flag still lets back close it with no change.
        builder.setOnKeyListener(new EditKeyListener(this));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
