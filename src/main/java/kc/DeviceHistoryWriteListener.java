/*
 * Completion callback for a write of a device's history. onComplete ignores the result, whether
 * the task succeeded or failed, and changes no state.
 */
package kc;

import android.content.SharedPreferences;

import com.belvotro.OptoCharts.MainMenu;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;

/** The "Demo" history of a device put on hold was written; nothing more is done with it. */
public final class DeviceHistoryWriteListener implements OnCompleteListener<Void> {
    /**
     * onComplete reads none of these fields.
     */
    public final MainMenu menu;
    public final String serial;
    public final SharedPreferences savedSettings;
    public final DatabaseReference devicesRef;

    public DeviceHistoryWriteListener(MainMenu menu, String serial, SharedPreferences savedSettings, DatabaseReference devicesRef) {
        this.menu = menu;
        this.serial = serial;
        this.savedSettings = savedSettings;
        this.devicesRef = devicesRef;
    }

    @Override
    public final void onComplete(Task<Void> task) {
    }
}
