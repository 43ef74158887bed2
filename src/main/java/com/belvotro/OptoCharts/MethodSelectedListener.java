/*
 * Starts a connection on the activity's background service according to the index picked from the
 * method list built by ConnectRemoteListener.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class MethodSelectedListener implements DialogInterface.OnClickListener {

    public final ConnectRemoteListener outer;

    public MethodSelectedListener(ConnectRemoteListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //which is the index of the chosen connection method
        switch (which) {
            // Indices 0 and 1 both call startConnection(1, 1); only index 2 passes 2 as the first
            // argument. An index with no case does nothing.
            case 0:
                // Relies on ConnectRemoteListener having found backService non-null before it
                // showed the list.
                outer.outer.activity.backService.startConnection(1, 1);
                break;
            case 1:
                outer.outer.activity.backService.startConnection(1, 1);
                break;
            case 2:
                outer.outer.activity.backService.startConnection(2, 1);
                break;
            case 3:
                outer.outer.activity.backService.startConnection(1, 1);
                break;
        }
    }

}
