/*
 * Turns a long press on list item 3 into a long click on the given button. Every other position
 * returns false, so normal long-press handling continues for it.
 */
package com.belvotro.OptoCharts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

public final class LongClickSelectListener implements AdapterView.OnItemLongClickListener {
    public final Button button;

    public LongClickSelectListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (i == 3) {
            this.button.performLongClick();
            return true;
        }
        return false;
    }
}
