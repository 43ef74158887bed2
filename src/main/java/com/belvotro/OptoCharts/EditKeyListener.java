/*
 * Captures the key pressed while the edit prompt is open and stores its key code as the new
 * assignment for the captured position.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class EditKeyListener implements DialogInterface.OnKeyListener {
    public final EditButtonListener parent;

    public EditKeyListener(EditButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        boolean keyDown = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        // Menu, back and home keys cannot be assigned to a remote button
        if (i != KeyEvent.KEYCODE_MENU && i != KeyEvent.KEYCODE_BACK && i != KeyEvent.KEYCODE_HOME) {
            // Acting only on the down event keeps one press from assigning twice. The up event
            // still returns true, so it is not handled again elsewhere.
            if (keyDown) {
                dialogInterface.dismiss();
                SettingsActivity.assignRemoteButton(this.parent.parent.settingsActivity, this.parent.position, i);
            }
            return true;
        }
        // Returning false leaves the reserved keys to default handling, so back can still cancel
        // the prompt.
        return false;
    }
}
