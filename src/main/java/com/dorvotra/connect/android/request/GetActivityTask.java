/*
 * Reads back uploaded activity reports as a list of Report, either for one day or for a
 * start-to-end range. Both methods read the read token and user id from SharedPrefHelper and build
 * a RestAdapter on base_url. Both call GET /activity/{guid} with the user id in the path and
 * differ only in their query parameters. Results go to Connect.ActivityCallback: onSuccess with
 * the list, or onError with no detail.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.Report;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Gets information uploaded from phone after connect
 */
public class GetActivityTask {

    private static final String TAG = "CONNECT:GETACTIVITY";

    /**
     * date is sent exactly as given; no format is checked here.
     */
    public static void getActivityForDay(String date, Context ctx, final Connect.ActivityCallback cb) {

        String readToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);
        String guid = SharedPrefHelper.getString(ctx, SharedPrefHelper.GUID);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.base_url))
                .build();

        GetActivityApi api = restAdapter.create(GetActivityApi.class);
        // The list is passed on unchanged; an empty list still counts as success.
        api.getActivityForDay(readToken, guid, date, new Callback<List<Report>>() {
            @Override
            public void success(List<Report> reports, Response response) {
                cb.onSuccess(reports);
            }

            @Override
            public void failure(RetrofitError error) {
                // The error's message and request URL are logged before onError; the range variant
                // below logs nothing on failure.
                Log.e(TAG, error.getMessage() +":" + error.getUrl());
                cb.onError();
            }
        });

    }

    /**
     * start and end go out as separate query parameters; this code checks neither their order nor
     * their format.
     */
    public static void getActivityForRange(String start, String end, Context ctx, final Connect.ActivityCallback cb) {

        String readToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);
        String guid = SharedPrefHelper.getString(ctx, SharedPrefHelper.GUID);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.base_url))
                .build();

        GetActivityApi api = restAdapter.create(GetActivityApi.class);
        api.getActivityForRange(readToken, guid, start, end, new Callback<List<Report>>() {
            @Override
            public void success(List<Report> reports, Response response) {
                cb.onSuccess(reports);
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the single-day variant, failures here leave no log line, so the cause is
                // visible only to the callback's caller, and there without detail.
                cb.onError();
            }
        });

    }

    /**
     * Both methods use the same path; their requests differ only in carrying date, or start and
     * end.
     */
    private interface GetActivityApi {
        @GET("/activity/{guid}")
        void getActivityForDay(
                @Query("token") String token,
                @Path("guid") String guid,
                @Query("date") String date,
                Callback<List<Report>> callback
        );

        @GET("/activity/{guid}")
        void getActivityForRange(
                @Query("token") String token,
                @Path("guid") String guid,
                @Query("start") String start,
                @Query("end") String end,
                Callback<List<Report>> callback
        );
    }
}
