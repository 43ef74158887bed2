/*
 * A started service with no binding, launched when autostart is switched on; it has no behaviour
 * of its own.
 */
package com.belvotro.OptoCharts.help;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the settings screen when autostart is switched on. Like BootReceiver it does nothing
 * yet: nothing reads the autostart settings.
 */
public class DreamListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null, so clients cannot bind; the service can only be started.
        return null;
    }
}
