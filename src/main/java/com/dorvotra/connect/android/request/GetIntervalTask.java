/*
 * Fetches a usage report for the current day, week or month from the server at the base_url
 * resource and hands it to a Connect.ReportCallback. The three public entry points each pass a
 * fixed interval key to getInterval. getInterval reads the read token and GUID saved in shared
 * preferences, builds a Retrofit client and calls the matching endpoint. The result arrives
 * asynchronously: a report goes to onSuccess and a failure goes to onError.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.Report;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetIntervalTask {
    private final static String TAG = "CONNECT:GETDAILYTASK";

    /**
     * Each endpoint sends the token and guid as query parameters, for example
     * /week?token=T&guid=G, and delivers the parsed Report asynchronously through the callback.
     */
    private interface GetIntervalApi {
        @GET("/today")
        void getDay(@Query("token") String token,
                    @Query("guid") String guid,
                    Callback<Report> callback);

        @GET("/week")
        void getWeek(@Query("token") String token,
                    @Query("guid") String guid,
                    Callback<Report> callback);

        @GET("/month")
        void getMonth(@Query("token") String token,
                    @Query("guid") String guid,
                    Callback<Report> callback);
    }

    private static void getInterval(final String interval, final Context ctx, final Connect.ReportCallback cb) {
        String token = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);
        String guid = SharedPrefHelper.getString(ctx, SharedPrefHelper.GUID);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ctx.getString(R.string.base_url)).build();
        final GetIntervalApi api = restAdapter.create(GetIntervalApi.class);

        // One callback serves all three endpoints, so the caller gets the same success and error
        // path whichever interval it asked for.
        Callback<Report> apiCallback = new Callback<Report>() {
            @Override
            public void success(Report report, Response response) {
                cb.onSuccess(report);
            }

            @Override
            public void failure(RetrofitError error) {
                // The request URL carries the read token, so it is not logged
                Log.e(TAG, "Request failed: " + error.getMessage());
                cb.onError();
            }
        };

        // Only the keys "day", "week" and "month" send a request; any other key returns without
        // ever calling cb.
        switch (interval) {
            case "day":
                api.getDay(token,guid, apiCallback);
                break;
            case "week":
                api.getWeek(token,guid, apiCallback);
                break;
            case "month":
                api.getMonth(token,guid, apiCallback);
                break;
        }
    }

    public static void getDaily(final Context ctx, final Connect.ReportCallback cb) {
        getInterval("day", ctx, cb);
    }

    public static void getWeekly(final Context ctx, final Connect.ReportCallback cb) {
        getInterval("week", ctx, cb);
    }

    public static void getMonthly(final Context ctx, final Connect.ReportCallback cb) {
        getInterval("month", ctx, cb);
    }
}
