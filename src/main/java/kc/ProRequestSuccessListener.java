/*
 * When the pro request write succeeds, records the device as pro in three places: saved settings,
 * the purchasestatus preferences and the menu's fields. It also updates analytics and hides the
 * request-pro button, and a failed task changes nothing. deviceBundle builds the event parameters
 * that this class, the trial listener and the deactivation listener all log.
 */
package kc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.belvotro.OptoCharts.MainMenu;
import com.belvotro.OptoCharts.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

/** The pro activation was written: the device is stored as pro (status 10, 11 on a box) with its code. */
public final class ProRequestSuccessListener implements OnCompleteListener<Void> {
    public final MainMenu menu;
    public final FirebaseUser user;

    public ProRequestSuccessListener(MainMenu menu, FirebaseUser user) {
        this.menu = menu;
        this.user = user;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful())
            return;
        menu.showMessage(menu.getString(R.string.added_pro));
        menu.analytics.logEvent("pro_added", deviceBundle(menu, user));
        MainMenu.saveBoolean(menu, "isaddedaspro", true);
        menu.proAdded = true;
        SharedPreferences.Editor editor = menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).edit();
        // Status 10 is for a phone and 11 for a TV box. The pro key goes under propluscode on a
        // box and under procode otherwise, and both puts share the one apply below.
        int status = 10;
        if (menu.isTvBox) {
            status = 11;
            editor.putString("propluscode", menu.proKey);
        } else {
            editor.putString("procode", menu.proKey);
        }
        editor.putInt("status", status);
        editor.apply();
        // Clearing isfirst and removedpro and setting isadded brings the saved state in line with
        // the menu fields set just below.
        MainMenu.saveBoolean(menu, "isfirst", false);
        MainMenu.saveBoolean(menu, "isadded", true);
        MainMenu.saveBoolean(menu, "removedpro", false);
        menu.deviceAdded = true;
        menu.isFirstRun = false;
        menu.isPro = true;
        menu.analytics.setUserProperty("Pro", String.valueOf(true));
        menu.analytics.setUserProperty("Free", String.valueOf(false));
        menu.findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
    }

    /** The device (and, when signed in, the user) that an activation event is logged for. */
    static Bundle deviceBundle(MainMenu menu, FirebaseUser user) {
        Bundle bundle = new Bundle();
        // The serial is the platform's ANDROID_ID, read again on each call, while deviceid is
        // whatever the menu has resolved.
        bundle.putString("serial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
        bundle.putString("deviceid", menu.deviceId);
        // A signed-in user adds email and uid; with no user a single User key holding null is put
        // instead.
        if (user != null) {
            bundle.putString("email", user.getEmail());
            bundle.putString("uid", user.getUid());
        } else {
            bundle.putString("User", null);
        }
        return bundle;
    }
}
