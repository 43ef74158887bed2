/*
 * When the trial registration write succeeds, starts the trial on the first run, sets the
 * analytics properties and marks the device as added, both in saved settings and on the menu. A
 * failed task returns before anything changes.
 */
package kc;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvotro.OptoCharts.MainMenu;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

/** The trial registration was written: on the first run the trial starts (status 1) with a fresh clock. */
public final class TrialWriteSuccessListener implements OnCompleteListener<Void> {
    public final MainMenu menu;
    public final FirebaseUser user;

    public TrialWriteSuccessListener(MainMenu menu, FirebaseUser user) {
        this.menu = menu;
        this.user = user;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful())
            return;
        // Only on the first run are the trial status set and the last and past entries removed
        // from savedsettings, so their earlier values do not carry over into the trial.
        if (menu.isFirstRun) {
            menu.showMessage("Added device successfully");
            menu.analytics.logEvent("trial_added", ProRequestSuccessListener.deviceBundle(menu, user));
            MainMenu.markTrialStatus(menu);
            SharedPreferences.Editor editor = menu.getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
            editor.remove("last");
            editor.remove("past");
            editor.apply();
        }
        // This check must stay before deviceAdded is set true at the end; after it, the added
        // event would never be logged.
        if (!menu.deviceAdded)
            menu.analytics.logEvent("added", ProRequestSuccessListener.deviceBundle(menu, user));
        menu.analytics.setUserProperty("Pro", String.valueOf(false));
        menu.analytics.setUserProperty("Free", String.valueOf(false));
        menu.analytics.setUserProperty("Trial", String.valueOf(true));
        MainMenu.saveBoolean(menu, "isfirst", false);
        MainMenu.saveBoolean(menu, "isadded", true);
        menu.deviceAdded = true;
        menu.isFirstRun = false;
    }
}
