/*
 * When the deactivation write succeeds, it logs a pro_removed event with the device bundle and
 * clears the pro and added flags, both in saved settings and on the menu. It then marks removedpro
 * and sets the Pro user property to false. Without isKec it goes on to checkAllowActivation; with
 * isKec it stops there. A failed task returns before any change.
 */
package kc;

import com.belvotro.OptoCharts.MainMenu;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

/** The pro deactivation was written: the device is no longer pro and looks for a free or trial activation. */
public final class ProDeactivateSuccessListener implements OnCompleteListener<Void> {
    public final MainMenu menu;
    public final FirebaseUser user;

    public ProDeactivateSuccessListener(MainMenu menu, FirebaseUser user) {
        this.menu = menu;
        this.user = user;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful())
            return;
        menu.analytics.logEvent("pro_removed", ProRequestSuccessListener.deviceBundle(menu, user));
        MainMenu.saveBoolean(menu, "isaddedaspro", false);
        menu.proAdded = false;
        MainMenu.saveBoolean(menu, "isadded", false);
        menu.deviceAdded = false;
        menu.analytics.setUserProperty("Pro", String.valueOf(false));
        MainMenu.saveBoolean(menu, "removedpro", true);
        if (!menu.isKec)
            menu.checkAllowActivation();
    }
}
