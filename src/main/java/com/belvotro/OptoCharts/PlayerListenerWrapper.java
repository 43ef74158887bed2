/*
 * Returns one stored FileDataSource from every createDataSource call and never builds a new one.
 * All reads therefore share that single object and whatever open state it already has.
 */
package com.belvotro.OptoCharts;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

/**
 * Hands the player the data source that preparePlayer opened.
 */
public final class PlayerListenerWrapper implements DataSource.Factory {
    public final FileDataSource dataSource;

    public PlayerListenerWrapper(FileDataSource source) {
        dataSource = source;
    }

    @Override
    public DataSource createDataSource() {
        return dataSource;
    }
}
