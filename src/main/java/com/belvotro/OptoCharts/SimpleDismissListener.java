/*
 * Dismisses the dialog on any button press and does nothing else.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class SimpleDismissListener implements DialogInterface.OnClickListener {
    public SimpleDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
