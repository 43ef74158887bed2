/*
 * On a menu key down the dialog is dismissed; both menu events are consumed, and any other key
 * returns false so normal handling continues.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackDismissKeyListenerForDialog implements DialogInterface.OnKeyListener {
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
