/*
 * Dismisses the dialog on click, whichever button was pressed, with no other effect.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CancelDisconnectListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
