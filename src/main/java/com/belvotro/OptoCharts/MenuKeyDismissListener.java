/*
 * Has the same behavior as the add dialog's key listener: a menu key press dismisses the dialog,
 * both its down and up events are consumed, and every other key falls through.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MenuKeyDismissListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface arg0, int keyCode,
                               KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                arg0.dismiss();
            }
            return true;
        }
        return false;
    }
}
