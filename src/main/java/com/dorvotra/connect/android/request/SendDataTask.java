/*
 * Uploads a list of FitData records as the POST body to the server at the mobile_url resource,
 * with the platform name from resources and the caller's platformId as query parameters. The call
 * is asynchronous and reports nothing back to the caller. Only a successful response records the
 * current time as the last-sent date in shared preferences.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.FitData;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public class SendDataTask {
    private final static String TAG = "CONNECT:SENDDATATASK";

    private interface SendDataApi {
        @POST("/activity")
        void postData(@Body List<FitData> data,
                      @Query("platform") String platform,
                      @Query("platformId") String platformId,
                      Callback<Response> callback);
    }

    public static void postData(List<FitData> data, String platformId, final Context ctx) {
        String platform = ctx.getString(R.string.platform);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ctx.getString(R.string.mobile_url)).build();
        SendDataApi api = restAdapter.create(SendDataApi.class);

        api.postData(data, platform, platformId, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d(TAG, "Post data success");
                // The date is saved only on success, so after a failed post the stored last-sent
                // date keeps its earlier value.
                SharedPrefHelper.saveDate(ctx, SharedPrefHelper.GOOGLE_FIT_LASTDATESEND, new Date());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Post data failed: " + error.getMessage());
            }
        });
    }
}
