/*
 * Billing connection callback whose setup and disconnect handlers are both empty. The setup result
 * is ignored, and a lost connection is not retried by this listener.
 */
package kc;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.belvotro.OptoCharts.MainMenu;

/** The menu's billing client has connected or lost its connection; purchases are dealt with on the upgrade screen. */
public final class StartupCompleteListener implements BillingClientStateListener {
    public final MainMenu menu;

    public StartupCompleteListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
