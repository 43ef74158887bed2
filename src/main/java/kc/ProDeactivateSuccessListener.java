package kc;

import android.os.Bundle;
import android.provider.Settings;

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
        Bundle bundle = new Bundle();
        bundle.putString("serial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
        bundle.putString("deviceid", menu.deviceId);
        if (user != null) {
            bundle.putString("email", user.getEmail());
            bundle.putString("uid", user.getUid());
        } else {
            bundle.putString("User", null);
        }
        menu.analytics.logEvent("pro_removed", bundle);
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
