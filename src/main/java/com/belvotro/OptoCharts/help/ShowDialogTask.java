/*
 * Wraps an alert dialog builder in a Runnable, so code off the UI thread can post showing it
 * through runOnUiThread.
 */
package com.belvotro.OptoCharts.help;

import androidx.appcompat.app.AlertDialog;

public final class ShowDialogTask implements Runnable {
    public final AlertDialog.Builder dialogBuilder;

    public ShowDialogTask(AlertDialog.Builder builder) {
        this.dialogBuilder = builder;
    }

    @Override
    public void run() {
        dialogBuilder.show();
    }
}
