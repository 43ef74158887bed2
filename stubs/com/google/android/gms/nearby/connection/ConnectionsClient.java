// Stand-in for Google Nearby Connections' ConnectionsClient: advertising and discovery start, no endpoint is ever
// found, so requests, accepts and sends fail with STATUS_ENDPOINT_UNKNOWN.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConnectionsClient {
    /**
     * The library's ConnectionsClient is an interface and keeps this code in
     * ConnectionsStatusCodes.
     */
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    /**
     * The callback is kept nowhere, so onConnectionInitiated is never called.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        return Tasks.forResult(null);
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        return unknownEndpoint();
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        return unknownEndpoint();
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        return unknownEndpoint();
    }

    public void stopAdvertising() {
    }

    public void stopDiscovery() {
    }

    public void stopAllEndpoints() {
    }

    private static Task<Void> unknownEndpoint() {
        return Tasks.forException(new ApiException(new Status(STATUS_ENDPOINT_UNKNOWN)));
    }
}
