/*
 * Opens UpdatesActivity from the menu activity held by the About dialog's click listener;
 * AboutClickListener attaches this to the update button when the agent string is "ASESVision".
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.view.View;

import com.belvotro.optochartsplus.UpdatesActivity;

public final class AboutUpdateAsesListener implements View.OnClickListener {
    public final AboutClickListener clickListener;

    public AboutUpdateAsesListener(AboutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(View clickedView) {
        clickListener.menu.startActivity(new Intent(clickListener.menu, UpdatesActivity.class));
    }
}
