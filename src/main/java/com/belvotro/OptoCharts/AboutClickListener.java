/*
 * Shows the About dialog when its view is clicked. It inflates the about layout and writes a
 * version line into about_version. On the KEC build, or when the agent string is "ASESVision", it
 * also reveals a custom info panel and an update button. That button's listener reaches the menu
 * through the public field and opens UpdatesActivity.
 */
package com.belvotro.OptoCharts;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * Host activity that supplies the layout inflater, resources, package name and the isKec flag;
     * the update-button listeners also read it to start UpdatesActivity.
     */
    public final MainMenu menu;

    public AboutClickListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View clickedView) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(menu);
        alertDialog.setCancelable(true);
        LayoutInflater inflater = menu.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.activity_about, null);
        String name = menu.getApplicationContext().getPackageName();
        // Adds " Plus" when the package name contains "plus" in any letter case. It then appends
        // the first character of the agent string, so a plus package with agent "ASESVision" shows
        // "version 6.0 Plus V40S0A".
        name = name != null && name.toLowerCase().contains("plus") ? " Plus" : "";
        String display = "version 6.0" + name + " V" + 40 + "S" + 0 + (menu.getResources().getString(R.string.agent).substring(0, 1));
        TextView version = dialoglayout.findViewById(R.id.about_version);
        version.setText(display);
        // isKec is checked first, so a KEC build never shows the ASESVision panel, even if its
        // agent string matches.
        if (menu.isKec) {
            View custom_info = dialoglayout.findViewById(R.id.about_custom);
            custom_info.setVisibility(View.VISIBLE);
            Button update = dialoglayout.findViewById(R.id.about_update);
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(new AboutUpdateListener(this));
        } else if (menu.getResources().getString(R.string.agent).equals("ASESVision")) {
            View custom_info = dialoglayout.findViewById(R.id.about_custom_ASES);
            custom_info.setVisibility(View.VISIBLE);
            Button update = dialoglayout.findViewById(R.id.about_update);
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(new AboutUpdateAsesListener(this));
        }
        alertDialog.setView(dialoglayout);
        alertDialog.show();
    }
}
