/*
 * Broadcast receiver whose onReceive returns at once, so each delivered intent is ignored.
 */
package com.belvotro.OptoCharts.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
