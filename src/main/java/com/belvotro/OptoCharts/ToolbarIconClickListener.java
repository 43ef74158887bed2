/*
 * One toolbar icon sends a single remote command, and all icons share one keys array.
 */
package com.belvotro.OptoCharts;

import android.view.View;

public final class ToolbarIconClickListener implements View.OnClickListener {

    public final RemoteNCActivity activity;
    public final int[] keys;
    /**
     * Fixed when the listener is created, so each icon always sends the same key.
     */
    public final int index;

    public ToolbarIconClickListener(RemoteNCActivity activity, int[] keys, int index) {
        this.activity = activity;
        this.keys = keys;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The key at the icon's own index in the toolbar's parallel arrays.
        activity.sendCommand(keys[index]);
    }
}
