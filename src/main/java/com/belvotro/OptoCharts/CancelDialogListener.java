/*
 * Cancels its dialog rather than dismissing it, so the dialog's cancel handling runs too.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
