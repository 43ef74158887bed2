/*
 * Clicking the button builds a new HomeLauncherHelper for the activity and asks it to launch or
 * prompt.
 */
package helpers;

import android.view.View;

import com.belvotro.OptoCharts.SettingsActivity;
import com.belvotro.optochartsplus.tools.HomeLauncherHelper;

/**
 * The "set as home" button: opens the home app choice through HomeLauncherHelper.
 */
public final class LauncherClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public LauncherClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A new helper is made on each click; nothing is kept between clicks.
        new HomeLauncherHelper(activity).launchHomeOrPrompt();
    }
}
