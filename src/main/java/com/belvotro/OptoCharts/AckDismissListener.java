/*
 * Closes the dialog it is attached to whichever button was pressed, returning no result.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class AckDismissListener implements DialogInterface.OnClickListener {
    public AckDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
