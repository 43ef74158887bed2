/*
 * Dismisses its dialog whichever button fired it; the add dialog uses it for its cancel button.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
