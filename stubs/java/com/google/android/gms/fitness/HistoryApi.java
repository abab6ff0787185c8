/*
 * Stand-in for Google Fit's history store (part of Google Play services, a host program on a phone; no
 * registry serves it). It holds the data points that the device (tests, the device stand-in) inserts,
 * and answers an aggregate read with one bucket per period that holds points, summing them per type.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
    private static final List<DataPoint> points = new ArrayList<DataPoint>();

    /** The device side: a step count or calories spent at a time. */
    public static synchronized void insert(DataType dataType, long timeMillis, float value) {
        points.add(new DataPoint(dataType, timeMillis, value));
    }

    public static synchronized void clear() {
        points.clear();
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long size = request.getBucketDuration(TimeUnit.MILLISECONDS);
        Map<Long, Bucket> buckets = new TreeMap<Long, Bucket>();
        synchronized (HistoryApi.class) {
            for (DataPoint point : points) {
                long time = point.getTimestamp(TimeUnit.MILLISECONDS);
                DataType output = request.getAggregates().get(point.getDataType());
                if (output == null || time < start || time >= end) {
                    continue;
                }
                long bucketStart = start + (time - start) / size * size;
                if (!buckets.containsKey(bucketStart)) {
                    buckets.put(bucketStart, new Bucket(bucketStart));
                }
                List<DataPoint> sums = buckets.get(bucketStart).getDataSet(output).getDataPoints();
                float sum = point.getValue(null).asFloat();
                if (!sums.isEmpty()) {
                    sum += sums.remove(0).getValue(null).asFloat();
                }
                sums.add(new DataPoint(output, bucketStart, sum));
            }
        }
        return new PendingResult<DataReadResult>(new DataReadResult(new ArrayList<Bucket>(buckets.values())));
    }
}
