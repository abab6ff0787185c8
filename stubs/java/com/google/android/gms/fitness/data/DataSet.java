/* Stand-in for Google Fit's data set (part of Google Play services; no registry serves this class). */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
