/*
 * Handles the confirm button of the custom font notice by dismissing the dialog, then starting
 * CustomOptotypesEditor from the activity held by CustomFontClickListener.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.Intent;

import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;

public final class OpenCustomEditorListener implements DialogInterface.OnClickListener {
    public final CustomFontClickListener outer;

    public OpenCustomEditorListener(CustomFontClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing before starting the editor keeps the notice from remaining open behind the
        // new screen.
        dialog.dismiss();
        outer.activity.startActivity(new Intent(outer.activity, CustomOptotypesEditor.class));
    }
}
