// Stand-in for Google Nearby Connections' Strategy (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

/**
 * Only P2P_STAR; the library also has P2P_CLUSTER and P2P_POINT_TO_POINT.
 */
public final class Strategy {
    public static final Strategy P2P_STAR = new Strategy();

    private Strategy() {
    }
}
