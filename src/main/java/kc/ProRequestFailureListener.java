/*
 * Failure callback for the pro request write: whatever the exception, it shows the failed_pro and
 * connection_error strings joined by a colon.
 */
package kc;

import com.belvotro.OptoCharts.MainMenu;
import com.belvotro.OptoCharts.R;
import com.google.android.gms.tasks.OnFailureListener;

public final class ProRequestFailureListener implements OnFailureListener {
    public final MainMenu menu;

    public ProRequestFailureListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onFailure(Exception e) {
        menu.showMessage(menu.getString(R.string.failed_pro) + ":" + menu.getString(R.string.connection_error) + "..");
    }
}
