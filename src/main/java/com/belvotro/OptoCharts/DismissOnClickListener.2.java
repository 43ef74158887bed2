/*
 * Dismisses its dialog whichever button fired it; the delete confirmation uses it as its cancel
 * action.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
