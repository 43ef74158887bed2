// Stand-in for Google Nearby Connections' DiscoveredEndpointInfo (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

/**
 * No getters, unlike the library's getEndpointName() and getServiceId().
 */
public final class DiscoveredEndpointInfo {
    private DiscoveredEndpointInfo() {
    }
}
