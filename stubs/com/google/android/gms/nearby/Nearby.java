// Stand-in for Google Nearby Connections (com.google.android.gms:play-services-nearby, not served): a radio
// between devices, so the client starts advertising and discovery but never finds an endpoint.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
