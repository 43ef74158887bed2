/*
 * Dismisses the dialog for whichever button was pressed; which is not used.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
