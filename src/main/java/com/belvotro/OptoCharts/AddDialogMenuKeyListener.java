/*
 * Dismisses the dialog when the menu key goes down and consumes both the down and up events of
 * that key. Every other key passes on to normal handling.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class AddDialogMenuKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                arg0.dismiss();
            }
            return true;
        }
        return false;
    }
}
