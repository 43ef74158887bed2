package com.belvotro.OptoCharts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

/**
 * The connect dialog opens only when bitmapLoaded and remoteEnabled are both false; either one set
 * shows the disconnect dialog instead.
 */
public final class LocationPermissionClickListener implements View.OnClickListener {

    public final ChartActivity activity;

    public LocationPermissionClickListener(ChartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        //check permission and request if needed
        if (b0.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from API 23 (M); older versions get a toast
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (b0.a_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Coarse is already held, so only fine location is asked for; results return
                    // to the activity under request code 1.
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                ToastHelper.show(activity, activity.getString(R.string.permission_error));
            }
            // Stops here even after a request, so the remote dialog needs another tap once
            // permission is granted.
            return;
        }
        //if permission is granted and Remote is not connected
        if (!activity.bitmapLoaded && !activity.remoteEnabled) {
            //show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.h(R.string.connect_remote);
            builder.c(R.string.connect_remote_instruction);
            builder.d(R.string.cancel, new CancelConnectListener());
            builder.f(R.string.connect_remote_confirm, new ConnectRemoteListener(this));
            AlertController.AlertParams p = builder.a;
            p.n = false;
            AlertDialog dialog = builder.a();
            dialog.show();
        } else {
            //show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.h(R.string.disconnect_remote);
            builder.c(R.string.disconnect_remote_warn);
            builder.d(R.string.disconnect_remote_cancel, new CancelDisconnectListener());
            builder.f(R.string.disconnect_remote_confirm, new DisconnectRemoteListener(this));
            AlertController.AlertParams p = builder.a;
            p.n = false;
            AlertDialog dialog = builder.a();
            dialog.show();
        }
    }
}
