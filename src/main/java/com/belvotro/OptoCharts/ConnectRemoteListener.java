/*
 * Handles the connect confirmation. If the activity has no background service, it shows an error
 * toast. Otherwise it shows a list of three connection methods, and the chosen index goes to
 * MethodSelectedListener.
 */
package com.belvotro.OptoCharts;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belvotro.optochartsplus.AppUtils;

import java.util.ArrayList;

public final class ConnectRemoteListener implements DialogInterface.OnClickListener {

    public final LocationPermissionClickListener outer;

    public ConnectRemoteListener(LocationPermissionClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // MethodSelectedListener calls backService without checking it, so the list is offered
        // only after this check finds the service present.
        if (outer.activity.backService == null) {
            AppUtils.showToast(outer.activity, outer.activity.getString(R.string.connection_error));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(outer.activity);
            builder.setTitle(R.string.select_method);
            ArrayList<String> list = new ArrayList<>();
            list.add(outer.activity.getString(R.string.method_legacy));
            list.add(outer.activity.getString(R.string.method_main));
            list.add(outer.activity.getString(R.string.method_secondry));
            // The order of the entries sets the indices 0, 1 and 2 that MethodSelectedListener
            // switches on, so reordering them changes which call runs.
            builder.setItems((CharSequence[]) list.toArray(new String[list.size()]), new MethodSelectedListener(this));
            AlertDialog dialog1 = builder.create();
            dialog1.show();
        }
    }
}
