/*
 * Maps the reason codes that WifiP2pManager reports to named constants that can be logged.
 */
package com.belvotro.optochartsplus.help;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * The reasons a WifiP2pManager action fails, named for the log.
 */
public enum P2pFailure {
    ERROR(WifiP2pManager.ERROR),
    P2P_UNSUPPORTED(WifiP2pManager.P2P_UNSUPPORTED),
    BUSY(WifiP2pManager.BUSY),
    NO_SERVICE_REQUESTS(WifiP2pManager.NO_SERVICE_REQUESTS);

    /**
     * The WifiP2pManager code this constant stands for.
     */
    private final int reason;

    P2pFailure(int reason) {
        this.reason = reason;
    }

    /** Returns null for a reason code that is not listed. */
    public static P2pFailure fromReason(int reason) {
        // Scans the four constants one by one and returns the first whose code matches.
        for (P2pFailure failure : values()) {
            if (failure.reason == reason) {
                return failure;
            }
        }
        return null;
    }
}
