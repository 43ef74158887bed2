/*
 * Opens UpdatesActivity from the menu activity held by the About dialog's click listener;
 * AboutClickListener attaches this to the update button on KEC builds.
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.view.View;

import com.belvotro.optochartsplus.UpdatesActivity;

public final class AboutUpdateListener implements View.OnClickListener {
    public final AboutClickListener clickListener;

    public AboutUpdateListener(AboutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(View clickedView) {
        clickListener.menu.startActivity(new Intent(clickListener.menu, UpdatesActivity.class));
    }
}
