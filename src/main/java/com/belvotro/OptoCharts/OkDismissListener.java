/*
 * Dismisses its dialog on click, whichever button index is reported.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class OkDismissListener implements DialogInterface.OnClickListener {
    public OkDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
