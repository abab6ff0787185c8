/* Stand-in for Google Fit's time bucket of an aggregate read (part of Google Play services). */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Bucket {
    private final long startMillis;
    private final Map<DataType, DataSet> dataSets = new LinkedHashMap<DataType, DataSet>();

    public Bucket(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public DataSet getDataSet(DataType dataType) {
        if (!dataSets.containsKey(dataType)) {
            dataSets.put(dataType, new DataSet());
        }
        return dataSets.get(dataType);
    }
}
