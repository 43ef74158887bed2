/*
 * Dialog button handler that first resolves the device id on the menu. It then launches
 * FirebaseUI's sign-in flow, with email as the only provider, through the menu's activity
 * launcher, whose callback receives the sign-in result.
 */
package kc;

import android.content.DialogInterface;

import com.belvotro.OptoCharts.MainMenu;
import com.firebase.ui.auth.AuthUI;

import java.util.Collections;
import java.util.List;

/** "OK, log in" on the developer notice: the email sign-in starts. */
public final class PreLoginDialogListener implements DialogInterface.OnClickListener {
    public final MainMenu menu;

    public PreLoginDialogListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        menu.resolveDeviceId();
        // The singleton list offers email sign-in alone.
        List<AuthUI.IdpConfig> providers = Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build());
        menu.activityLauncher.launch(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers).build());
    }
}
