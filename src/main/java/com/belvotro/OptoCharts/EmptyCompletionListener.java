/*
 * Drops the task result; MainMenu passes it when it signs out a leftover session at startup, so
 * the outcome is ignored.
 */
package com.belvotro.OptoCharts;

public final class EmptyCompletionListener implements com.google.android.gms.tasks.OnCompleteListener<Void> {
    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<Void> task) {

        // nothing
    }
}
