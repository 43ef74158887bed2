/*
 * Dismisses its dialog and ignores the button index; the edit dialog uses it for its cancel
 * button.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
