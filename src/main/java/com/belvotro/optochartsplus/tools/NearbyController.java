/*
 * Lists Bluetooth, Wi-Fi and coarse-location permission names and keeps one connection field.
 * releaseNearby returns at once when that field is null, and otherwise calls three methods on it
 * in a fixed order.
 */
package com.belvotro.optochartsplus.tools;

import android.Manifest;

import com.google.android.gms.nearby.a.n;

public class NearbyController {
    private static final String[] requiredPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final n connectionStrategy = n.b;
    private com.google.android.gms.nearby.a.f_2 connection;

    public void releaseNearby() {
        if (connection == null) {
            return;
        }
        connection.c();
        connection.a();
        connection.b();
    }
}
