package com.belvotro.OptoCharts.help;

/**
 * Wraps a dialog builder so handleStatus can post it with runOnUiThread.
 */
public final class ShowDialogTask implements Runnable {
    public final androidx.appcompat.app.b_2.a_2 dialogBuilder;

    public ShowDialogTask(androidx.appcompat.app.b_2.a_2 builder) {
        this.dialogBuilder = builder;
    }

    @Override
    public void run() {
        dialogBuilder.i();
    }
}
