/*
 * Handles the disconnect confirmation by calling stopAll on the activity's background service;
 * when the service is null nothing happens.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

import com.belvotro.optochartsplus.help.BackService;

public final class DisconnectRemoteListener implements DialogInterface.OnClickListener {

    public final LocationPermissionClickListener outer;

    public DisconnectRemoteListener(LocationPermissionClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        BackService service = outer.activity.backService;
        if (service != null) {
            service.stopAll();
        }
    }
}
