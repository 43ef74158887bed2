/*
 * Closes the dialog on any button press; MainMenu uses it for the cancel button of the logout
 * confirmation.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DismissCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
