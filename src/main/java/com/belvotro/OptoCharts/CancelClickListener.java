/*
 * Dialog click handler that cancels the dialog it belongs to, whichever button is pressed.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
