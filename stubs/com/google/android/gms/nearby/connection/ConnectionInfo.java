// Stand-in for Google Nearby Connections' ConnectionInfo (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

/**
 * Only the endpoint name, without the library's authentication token or incoming-connection flag.
 */
public final class ConnectionInfo {
    private final String endpointName;

    public ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
