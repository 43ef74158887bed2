/*
 * Static lookup tables: five raw resource ids, and six distances in parallel with their metric and
 * imperial labels.
 */
package com.belvotro.optochartsplus.tools;

import com.belvotro.OptoCharts.R;

public class ChartConstants
{
    public static final int[] rawIds = {
            R.raw.count1,
            R.raw.count2,
            R.raw.count3,
            R.raw.count4,
            R.raw.count5
    };

    /**
     * Index i of distances matches index i of both label arrays, so all three must keep the same
     * length.
     */
    static final int[] distances = {300, 200, 100, 75, 50, 30};
    static final String[] labelsMeters = {"3m", "2m", "1m", "70cm", "50cm", "30cm"};
    static final String[] labelsFeet = {"10ft", "7ft", "3ft", "2ft", "1.5ft", "1ft"};
}
