/*
 * Dismisses a dialog when the menu key goes down and consumes every menu key event, down and up;
 * other keys return false for default handling.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackDismissKeyListener implements android.content.DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                dialog.dismiss();
            }
            return true;
        }
        return false;
    }
}
