/*
 * Completion callback for the settings screen's remote config fetch: on success the values are
 * activated and saveStoreSettings copies them into the stored settings.
 */
package helpers;

import com.belvotro.OptoCharts.SettingsActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * After a successful fetch, activates the fetched config and copies its values into the settings.
 */
public final class RemoteConfigObserver2 implements OnCompleteListener<Void> {
    public final SettingsActivity activity;

    public RemoteConfigObserver2(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        // On failure nothing is activated or saved, so the stored settings stay unchanged.
        if (task.isSuccessful()) {
            activity.remoteConfig.activate();
            activity.saveStoreSettings();
        }
    }
}
