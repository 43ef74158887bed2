/*
 * Dismisses the edit action dialog without changing any button assignment.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class EditCancelListener implements DialogInterface.OnClickListener {
    public EditCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
