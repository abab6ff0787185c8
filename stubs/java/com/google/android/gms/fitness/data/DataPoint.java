/* Stand-in for Google Fit's data point, one value of one type at one time (part of Google Play services). */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final long timeMillis;
    private final Value value;

    public DataPoint(DataType dataType, long timeMillis, float value) {
        this.dataType = dataType;
        this.timeMillis = timeMillis;
        this.value = new Value(value);
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(timeMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        return value;
    }
}
