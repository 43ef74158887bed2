/*
 * A thin starter: the constructor calls BackService.startWifiDirect right away, and tearDown
 * releases nothing.
 */
package com.belvotro.optochartsplus.help;

/**
 * Starts Wi-Fi Direct for BackService once its permissions have been granted: the same start as
 * BackService.startWifiDirect, which registers the WifiDirectReceiver and, for a client, looks
 * for peers.
 */
public class WifiDirectHelper {

    public WifiDirectHelper(BackService service, boolean isHost) {
        // Mode 1 starts the service as host and mode 2 as client.
        service.startWifiDirect(isHost ? 1 : 2);
    }

    /**
     * Nothing of its own to release: BackService unregisters the receiver it started.
     */
    public void tearDown() {
    }
}
