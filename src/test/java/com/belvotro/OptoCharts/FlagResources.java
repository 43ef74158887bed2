/*
 * Test resources built on a base's assets, metrics and configuration. getBoolean answers true for
 * any id in flags and defers to the base otherwise, so a flag can be forced on but never off.
 */
package com.belvotro.OptoCharts;

import android.content.res.Resources;

import java.util.Set;

/** Resources of another build of the app: the boolean build flags in flags answer true. */
public class FlagResources extends Resources {
    private final Set<Integer> flags;

    public FlagResources(Resources base, Set<Integer> flags) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.flags = flags;
    }

    @Override
    public boolean getBoolean(int id) {
        return flags.contains(id) || super.getBoolean(id);
    }
}
