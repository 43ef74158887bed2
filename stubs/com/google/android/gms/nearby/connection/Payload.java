// Stand-in for Google Nearby Connections' Payload (see ConnectionsClient): a BYTES payload.
package com.google.android.gms.nearby.connection;

/**
 * No getId() or getType(), which the library's Payload has.
 */
public final class Payload {
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public byte[] asBytes() {
        return bytes;
    }
}
