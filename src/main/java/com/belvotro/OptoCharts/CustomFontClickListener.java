/*
 * Responds to a click in one of two ways, depending on the "savedcustomfont" preference. While the
 * flag is false or absent, it shows a non-cancelable notice whose confirm button opens the custom
 * optotype editor through OpenCustomEditorListener. Once the flag is true, it calls populateMenu
 * on the activity directly, with no dialog.
 */
package com.belvotro.OptoCharts;

import android.view.View;

import com.belvotro.optochartsplus.ChartActivity;
import androidx.appcompat.app.AlertDialog;

public final class CustomFontClickListener implements View.OnClickListener {

    public final ChartActivity activity;

    public CustomFontClickListener(ChartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The default of false means the notice appears whenever the preference was never written.
        if (!activity.prefs.getBoolean("savedcustomfont", false)) {
            //Show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = activity.getString(R.string.chart_custom);
            builder.setTitle(title);
            builder.setMessage(R.string.create_custom_notice);
            builder.setNegativeButton(R.string.create_custom_cancel, new CancelCustomFontListener());
            // The editor listener gets this object so it can reach activity to start the editor.
            builder.setPositiveButton(R.string.create_custom_confirm, new OpenCustomEditorListener(this));
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            activity.populateMenu(19);
        }
    }
}
