/*
 * Acts on one database value that says whether activation is allowed, working through MainMenu's
 * shared flags. A true value activates the full version when the menu already has a device id.
 * Without an id, it shows the missing-code message if hasPhonePermission is set; otherwise, on
 * Android M and later, it asks for READ_PHONE_STATE behind an explanatory dialog, and on older
 * versions it shows a toast. A false value registers the device only if it is not added yet, and a
 * cancelled read always registers.
 */
package kc;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.belvotro.OptoCharts.MainMenu;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Whether free activation is allowed (KEC: whether pro is): if so the device is activated, asking for the
 * phone permission when its id needs it; if not, a trial is registered (KEC: a pro request is sent).
 */
public final class AllowActivationListener implements ValueEventListener {
    /**
     * The activity whose flags are read and on which the dialog, toast and permission request are
     * shown.
     */
    public final MainMenu menu;

    public AllowActivationListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // A null snapshot counts as false, so it leads to registration when the device is not
        // added yet.
        boolean active = false;
        if (dataSnapshot != null) {
            active = (Boolean) dataSnapshot.getValue();
        }
        if (active) {
            // The checks run in order: an id wins over any permission state, and the
            // hasPhonePermission flag is tested before the live permission check.
            if (menu.hasDeviceId) {
                menu.activateFullVersion();
            } else if (menu.hasPhonePermission) {
                menu.showMessage(menu.getString(R.string.cant_find_device_code) + "...");
            } else if (ContextCompat.checkSelfPermission(menu, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AlertDialog.Builder prompt = new AlertDialog.Builder(menu);
                    prompt.setTitle(R.string.permission_needed).setMessage(R.string.permission_needed_message_forfree)
                            .setPositiveButton(R.string.continue_, (dialog, id) -> {
                                dialog.dismiss();
                                // pendingPermissionRequest is set before the request is sent, and
                                // request code 2 marks this request in the result callback.
                                menu.pendingPermissionRequest = true;
                                menu.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                            }).setCancelable(true);
                    prompt.show();
                } else {
                    AppUtils.showToast(menu, menu.getString(R.string.permission_error));
                }
            }
        } else if (!menu.deviceAdded) {
            register();
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        register();
    }

    /**
     * isKec picks the path: a pro request mail when set, device registration otherwise.
     */
    private void register() {
        if (menu.isKec)
            MainMenu.requestProMail(menu);
        else
            MainMenu.registerDevice(menu);
    }
}
