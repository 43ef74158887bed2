// Stand-in for Google Nearby Connections' DiscoveryOptions (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    private DiscoveryOptions() {
    }

    public static final class Builder {
        /**
         * The strategy is ignored.
         */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions();
        }
    }
}
