/*
 * Shows a warning dialog when a view is clicked, offering two choices that each go to a separate
 * listener. CancelHideListener hides the image view stored here, and OpenSettingsListener opens
 * settings through the activity stored here. Both listeners read this object's public fields,
 * which are set only in the constructor.
 */
package com.belvotro.OptoCharts;

import android.view.View;
import android.widget.ImageView;

import com.belvotro.optochartsplus.ChartActivity;
import androidx.appcompat.app.AlertDialog;

public final class CalibrateWarnClickListener implements View.OnClickListener {

    public final ImageView imageView;
    public final ChartActivity activity;

    public CalibrateWarnClickListener(ChartActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.calibrate_warn);
        builder.setMessage(R.string.calibrate_warn_message);
        // Both button listeners get this object, not copies of its fields, so they reach imageView
        // and activity through it.
        builder.setNegativeButton(R.string.calibrate_warn_cancel, new CancelHideListener(this));
        builder.setPositiveButton(R.string.calibrate_warn_confirm, new OpenSettingsListener(this));
        builder.setIcon(R.drawable.ic_error_red);
        // Non-cancelable, so back or an outside touch cannot close it; the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
