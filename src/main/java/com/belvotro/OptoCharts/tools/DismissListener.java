/*
 * Dialog button listener that only dismisses its dialog, such as the font dialog's Cancel.
 */
package com.belvotro.OptoCharts.tools;

import android.content.DialogInterface;

final public class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
