/*
 * Failure callback for the trial registration write: on the first run it shows the
 * failed_add_device message, and on later runs the failure passes silently.
 */
package kc;

import com.belvotro.OptoCharts.MainMenu;
import com.belvotro.OptoCharts.R;
import com.google.android.gms.tasks.OnFailureListener;

public final class TrialWriteFailureListener implements OnFailureListener {
    public final MainMenu menu;

    public TrialWriteFailureListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onFailure(Exception e) {
        if (menu.isFirstRun)
            menu.showMessage(menu.getString(R.string.failed_add_device));
    }
}
