/*
 * Dialog button handler that dismisses the dialog and, on Android M and later, requests
 * READ_PHONE_STATE with request code 10. Before M only the dismissal happens, because runtime
 * permission requests do not exist there.
 */
package kc;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import com.belvotro.OptoCharts.MainMenu;

/** Asks for the phone permission that the pro request needs (answered in onRequestPermissionsResult, code 10). */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final MainMenu menu;

    public PermissionDialogListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            menu.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
        }
    }
}
