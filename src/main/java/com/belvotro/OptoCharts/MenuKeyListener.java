/*
 * Takes over the menu key for a dialog and dismisses the dialog when the key goes down. Any other
 * key code is left unhandled.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MenuKeyListener implements DialogInterface.OnKeyListener {
    public MenuKeyListener() {
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return false;
        }
        // The up event also returns true, so a full menu press never reaches anything behind the
        // dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dialog.dismiss();
        }
        return true;
    }
}
