/*
 * Wraps a GoogleApiClient for the Fitness history API with activity-read scope. connect builds and
 * connects the client, and the callbacks report the outcome to the ConnectionManager. fetchData
 * reads the client field, so connect must run first; it asks for step and calorie totals bucketed
 * by day and hands the caller one FitData per returned bucket. Date helpers give range bounds, and
 * getPlatformId keeps a per-install id in shared preferences.
 */
package com.dorvotra.connect.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorvotra.connect.android.model.FitData;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Connects to Google Fit and reads the steps and calories of each day in a range, one FitData a
 * day that holds data.
 */
public class FitManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "CONNECT:FITMANAGER";
    private static final String PLATFORM_ID = "platform_id";

    private Context ctx;
    private ConnectionManager connectionManager;
    private GoogleApiClient client;

    public interface ConnectionManager {
        void onConnectionSuccessful();
        void onConnectionFailed();
    }

    public interface FitDataCallback {
        void onData(List<FitData> data);
    }

    public FitManager(Context ctx, ConnectionManager connectionManager) {
        this.ctx = ctx;
        this.connectionManager = connectionManager;
    }

    /**
     * A new client is built on every call and replaces the field that fetchData reads.
     */
    public void connect() {
        client = new GoogleApiClient.Builder(ctx)
                .addApi(Fitness.HISTORY_API)
                .addScope(Fitness.SCOPE_ACTIVITY_READ)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; the outcome arrives later through onConnected or
        // onConnectionFailed.
        client.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        connectionManager.onConnectionSuccessful();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is only logged; the ConnectionManager is not told.
        Log.d(TAG, "Connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connectionManager.onConnectionFailed();
    }

    public void fetchData(Date start, Date end, final FitDataCallback cb) {
        // Both data types are aggregated into one-day buckets over the start and end instants in
        // milliseconds; a three-day range yields up to three buckets.
        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start.getTime(), end.getTime(), TimeUnit.MILLISECONDS)
                .build();
        Fitness.HistoryApi.readData(client, request).setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult result) {
                // Made inside the callback, so each result uses its own formatter, since
                // SimpleDateFormat isn't thread-safe; it formats in the default time zone.
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                List<FitData> days = new ArrayList<FitData>();
                for (Bucket bucket : result.getBuckets()) {
                    FitData day = new FitData();
                    // The day's label is the bucket's start time as yyyy-MM-dd; a bucket starting
                    // at local midnight is labelled with that day.
                    day.date = dayFormat.format(new Date(bucket.getStartTime(TimeUnit.MILLISECONDS)));
                    day.activity = new FitData.Activity();
                    for (DataPoint point : bucket.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA).getDataPoints()) {
                        // Every step point in the bucket is summed; for example, 1200 and 800 give
                        // 2000.
                        day.activity.steps += point.getValue(Field.FIELD_STEPS).asInt();
                    }
                    for (DataPoint point : bucket.getDataSet(DataType.AGGREGATE_CALORIES_EXPENDED).getDataPoints()) {
                        // Each calorie value is rounded on its own before adding, so 10.4 and 10.4
                        // give 10 + 10 = 20, not the 21 that rounding the 20.8 total would give.
                        day.activity.calories += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat());
                    }
                    days.add(day);
                }
                Log.d(TAG, days.size() + " days read");
                cb.onData(days);
            }
        });
    }

    public Date getFirstOfJanuary2015() {
        Calendar calendar = Calendar.getInstance();
        // set changes only the year, month and day, keeping the current time of day, which
        // getDayWithoutTime then clears.
        calendar.set(2015, Calendar.JANUARY, 1);
        return getDayWithoutTime(calendar.getTime());
    }

    public Date getNow() {
        return new Date();
    }

    /**
     * Truncates to midnight in the default time zone; 14:35:20.500 on a day becomes 00:00:00.000
     * of that same day.
     */
    public Date getDayWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The id this install goes by on the platform: made once and kept in the connect preferences.
     */
    public static String getPlatformId(Context ctx) {
        String platformId = SharedPrefHelper.getString(ctx, PLATFORM_ID);
        // When SharedPrefHelper gives null, a random UUID is made and saved, so later calls return
        // that same id.
        if (platformId == null) {
            platformId = UUID.randomUUID().toString();
            SharedPrefHelper.saveString(ctx, PLATFORM_ID, platformId);
        }
        return platformId;
    }
}
