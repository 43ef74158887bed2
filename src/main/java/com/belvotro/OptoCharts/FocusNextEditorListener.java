/*
 * Moves focus to the given field when the keyboard reports the Next action, so the add dialog's
 * title field hands the cursor to its description field. The action is then consumed; any other
 * action returns false and keeps the editor's default handling.
 */
package com.belvotro.OptoCharts;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class FocusNextEditorListener implements TextView.OnEditorActionListener {

    public final EditText nextField;

    public FocusNextEditorListener(EditText nextField) {
        this.nextField = nextField;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            nextField.requestFocus();
            return true;
        }
        return false;
    }
}
