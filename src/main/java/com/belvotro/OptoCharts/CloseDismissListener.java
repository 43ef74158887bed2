/*
 * Closes the dialog it belongs to; the pressed button's index is ignored.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CloseDismissListener implements DialogInterface.OnClickListener {
    public CloseDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
