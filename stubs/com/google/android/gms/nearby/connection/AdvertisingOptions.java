// Stand-in for Google Nearby Connections' AdvertisingOptions (see ConnectionsClient).
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    private AdvertisingOptions() {
    }

    public static final class Builder {
        /**
         * The strategy is ignored.
         */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions();
        }
    }
}
