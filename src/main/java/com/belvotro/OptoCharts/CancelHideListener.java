/*
 * Handles the cancel button of the calibration warning by dismissing the dialog, then hiding the
 * image view held by the CalibrateWarnClickListener that built it.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.View;

public final class CancelHideListener implements DialogInterface.OnClickListener {

    public final CalibrateWarnClickListener outer;

    public CancelHideListener(CalibrateWarnClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // GONE also removes the view's space from the layout, unlike INVISIBLE.
        outer.imageView.setVisibility(View.GONE);
    }
}
