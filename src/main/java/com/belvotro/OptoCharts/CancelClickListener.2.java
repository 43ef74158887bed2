/*
 * Closes the dialog on any button press; the button id is ignored.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
