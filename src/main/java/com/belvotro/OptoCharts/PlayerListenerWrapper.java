package com.belvotro.OptoCharts;

/**
 * Only holds the data source passed in by preparePlayer. It declares no methods of its own.
 */
public final class PlayerListenerWrapper implements e5.c_2.a_2 {
    public final e5.f_2 dataSource;

    public PlayerListenerWrapper(e5.f_2 source) {
        dataSource = source;
    }
}
