// Stand-in for Google Nearby Connections' PayloadTransferUpdate (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

/**
 * Lacks the library's payload id, byte counts and other status values.
 */
public final class PayloadTransferUpdate {
    private final int status;

    public PayloadTransferUpdate(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public static final class Status {
        public static final int SUCCESS = 1;

        private Status() {
        }
    }
}
