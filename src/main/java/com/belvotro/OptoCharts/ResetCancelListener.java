/*
 * Closes the reset dialog and leaves the saved button settings as they are.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class ResetCancelListener implements DialogInterface.OnClickListener {
    public ResetCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
