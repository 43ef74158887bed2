/*
 * Replaces the reset dialog with a list of three preset names. The chosen row index goes to
 * ResetOptionSelectListener, which maps 0, 1 and 2 to presets in this same order.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public final class ResetOptionsListener implements DialogInterface.OnClickListener {
    public final ResetButtonListener parent;

    public ResetOptionsListener(ResetButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.settingsActivity);
        builder.setTitle(R.string.reset_buttons_title);
        builder.setCancelable(true);
        ArrayList arrayList = new ArrayList();
        arrayList.add("TV Box extended");
        arrayList.add("TV Box add-ons");
        arrayList.add("Android TV");
        // These labels are fixed strings whose positions are the indices the select handler
        // switches on. Reordering them here means reordering its cases too.
        builder.setItems((CharSequence[]) arrayList.toArray(new String[arrayList.size()]), new ResetOptionSelectListener(this));
        builder.show();
    }
}
