/*
 * Completion callback for a remote config fetch: only a successful task makes the menu apply its
 * remote messages. A failed task does nothing, and the Boolean result itself is never read.
 */
package kc;

import com.belvotro.OptoCharts.MainMenu;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** The remote config was fetched and activated: the menu applies its messages and version switch. */
public final class RemoteConfigObserver implements OnCompleteListener<Boolean> {
    public final MainMenu menu;

    public RemoteConfigObserver(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onComplete(Task<Boolean> task) {
        if (task.isSuccessful())
            menu.applyRemoteMessages();
    }
}
