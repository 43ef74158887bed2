/*
 * Reacts to numeric connection status codes from a background service by restyling the
 * remote-control button, showing a toast and toggling the keep-screen-on window flag.
 * onStatusChanged chooses one of two button views based on attached, then for codes 0 to 4 updates
 * the bitmapLoaded and remoteEnabled flags along with the button's icon and label.
 */
package com.belvotro.OptoCharts;

import android.content.ServiceConnection;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import base.BaseActivity;
import chart.ChartModel;
import com.belvotro.OptoCharts.help.BackService;
import logging.AppLogger;

public class ChartActivity extends BaseActivity
        implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {

    /**
     * When false, each status change clears the keep-screen-on flag, so only the connected status
     * keeps the screen awake.
     */
    public boolean keepScreenOn = false;
    /**
     * Selects which button is styled: false restyles the background of submenuremote, true sets
     * the left icon and text of tv_submenuremote.
     */
    public boolean attached = false;
    /**
     * Set true only by status 4 and reset to false by codes 0 to 3.
     */
    public boolean bitmapLoaded = false;
    /**
     * False only after status 0; codes 1 to 4 all set it true.
     */
    public boolean remoteEnabled = false;

    // Updates the remote-control button to reflect the nearby connection state
    @Override
    public final void onStatusChanged(int status) {
        // findViewById returns null when the id is absent from the current layout, which is why
        // every branch below null-checks the button.
        Button remoteButton;
        if (!attached) {
            remoteButton = (Button) findViewById(R.id.submenuremote);
        } else {
            remoteButton = (Button) findViewById(R.id.tv_submenuremote);
        }
        // Runs before the switch, so a connected screen loses the flag on any later status; for
        // example, 4 then 2 lets the screen sleep again.
        if (!keepScreenOn) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Codes outside 0 to 4 match no case, so only the flag clearing above happens and the
        // button and fields stay unchanged.
        switch (status) {
            case 0: // remote disabled
                bitmapLoaded = false;
                remoteEnabled = false;
                if (!attached) {
                    if (remoteButton != null) {
                        remoteButton.setBackgroundResource(R.drawable.ic_remote_disabled);
                    }
                } else {
                    if (remoteButton != null) {
                        // Arguments are left, top, right and bottom drawables; 0 leaves that side
                        // without an icon.
                        remoteButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_remote_disabled, 0, 0, 0
                        );
                        remoteButton.setText(getString(R.string.mobile_remote_control));
                    }
                }
                break;
            case 1: // waiting for a connection
                // Codes 1, 2 and 3 share the disconnected icon and differ only in the toast and
                // the label suffix.
                ToastHelper.show(this, getString(R.string.waiting_connection));
                bitmapLoaded = false;
                remoteEnabled = true;
                if (!attached) {
                    if (remoteButton != null) {
                        remoteButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                    }
                } else {
                    if (remoteButton != null) {
                        remoteButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_remote_disconnected, 0, 0, 0
                        );
                        // Builds the label as the remote name, a colon, then the state, such as
                        // "Mobile remote: Waiting" if those are the string values.
                        remoteButton.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.waiting));
                    }
                }
                AppLogger.getInstance().log("NearbyConnections : Device ready");
                break;
            case 2: // searching
                ToastHelper.show(this, getString(R.string.searching_connection));
                bitmapLoaded = false;
                remoteEnabled = true;
                if (!attached) {
                    if (remoteButton != null) {
                        remoteButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                    }
                } else {
                    if (remoteButton != null) {
                        remoteButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_remote_disconnected, 0, 0, 0
                        );
                        remoteButton.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.searching));
                    }
                }
                break;
            case 3: // connecting
                ToastHelper.show(this, getString(R.string.connecting));
                bitmapLoaded = false;
                remoteEnabled = true;
                if (!attached) {
                    if (remoteButton != null) {
                        remoteButton.setBackgroundResource(R.drawable.ic_remote_disconnected);
                    }
                } else {
                    if (remoteButton != null) {
                        remoteButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_remote_disconnected, 0, 0, 0
                        );
                        remoteButton.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.connecting));
                    }
                }
                break;
            case 4: // connected
                // Only the connected case logs the connection and changes the icon to the
                // connected drawable.
                Toast.makeText(this, R.string.connected, Toast.LENGTH_SHORT).show();
                bitmapLoaded = true;
                remoteEnabled = true;
                AppLogger.getInstance().log("NearbyConnections : Device connected");
                if (!attached) {
                    if (remoteButton != null) {
                        remoteButton.setBackgroundResource(R.drawable.ic_remote_connected);
                    }
                } else {
                    if (remoteButton != null) {
                        remoteButton.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_remote_connected, 0, 0, 0
                        );
                        remoteButton.setText(getString(R.string.mobile_remote) + ": " + getString(R.string.connected));
                    }
                }
                // Added last, after the button update, and stays set until the next status call
                // clears it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }
}
