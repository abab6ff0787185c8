/* Stand-in for Google Fit's read request: aggregate types, day buckets, a time range (part of Google Play services). */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final Map<DataType, DataType> aggregates = new LinkedHashMap<DataType, DataType>();
    private long startMillis;
    private long endMillis;
    private long bucketMillis;

    /** The aggregate output type of each aggregated input type. */
    public Map<DataType, DataType> getAggregates() {
        return aggregates;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataType input, DataType output) {
            request.aggregates.put(input, output);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * build() here checks nothing and returns the builder's own request, while Google Fit's
         * build() throws when no time range is set or its end is not after its start.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
