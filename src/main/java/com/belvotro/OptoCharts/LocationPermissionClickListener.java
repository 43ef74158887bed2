/*
 * Makes sure fine location permission is granted, then shows either a connect or a disconnect
 * confirmation dialog. Without the permission, it requests the permission or shows a toast, and
 * returns without showing any dialog, so the user must click again after granting. The connect
 * dialog's confirm button leads to ConnectRemoteListener, which offers connection methods. The
 * disconnect dialog's confirm button leads to DisconnectRemoteListener, which stops the background
 * service. Both follow-up listeners reach the activity through this object's field.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.ChartActivity;

/**
 * The connect dialog opens only when remoteConnected and isFullscreen are both false; either one set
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
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from API 23 (M); on older versions
            // permissions are granted at install, so a missing one can only be reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If coarse is already granted, only fine is requested; otherwise both are asked
                // for in one request. Either way the result reaches the activity with request code
                // 1.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                AppUtils.showToast(activity, activity.getString(R.string.permission_error));
            }
            // Returns even after a request, because the grant arrives asynchronously and no dialog
            // should open before it.
            return;
        }
        //if permission is granted and Remote is not connected
        if (!activity.remoteConnected && !activity.isFullscreen) {
            //show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.connect_remote);
            builder.setMessage(R.string.connect_remote_instruction);
            builder.setNegativeButton(R.string.cancel, new CancelConnectListener());
            builder.setPositiveButton(R.string.connect_remote_confirm, new ConnectRemoteListener(this));
            // Non-cancelable, so the user must answer through one of the two buttons.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            //show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.disconnect_remote);
            builder.setMessage(R.string.disconnect_remote_warn);
            builder.setNegativeButton(R.string.disconnect_remote_cancel, new CancelDisconnectListener());
            builder.setPositiveButton(R.string.disconnect_remote_confirm, new DisconnectRemoteListener(this));
            // Non-cancelable, so the disconnect choice must be made through a button.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
