/*
 * Sends the authorize request that links this user and platform to the server, with any supplied
 * fit data attached. connect reads the read token and user id from SharedPrefHelper, and the
 * platform and mobile URL from string resources. It then builds a Retrofit RestAdapter and POSTs
 * to /authorize asynchronously. The caller learns the result only through ConnectCallback.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.FitData;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public class ConnectTask {
    private static final String TAG = "CONNECT:CONNECTTASK";

    public interface ConnectCallback {
        void onConnectSuccess();
        void onConnectFailure();
    }

    public static void connect(List<FitData> uploadData, String platformId, Context ctx, final ConnectCallback cb) {
        // A null list is replaced by an empty one, so the request body is an empty list rather
        // than null.
        if (uploadData == null) {
            uploadData = new ArrayList<FitData>();
        }

        String authToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);
        String guid = SharedPrefHelper.getString(ctx, SharedPrefHelper.GUID);
        String platform = ctx.getString(R.string.platform);

        // A new adapter is built on each call. It uses mobile_url, while the other request tasks
        // use base_url.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.mobile_url))
                .build();
        ConnectApi connectApi = restAdapter.create(ConnectApi.class);

        // This Retrofit callback form returns at once; on Android, success or failure is delivered
        // later on the main thread.
        connectApi.establishConnection(uploadData, authToken, guid, platform, platformId, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                cb.onConnectSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure covers network errors, non-success HTTP responses and conversion errors;
                // only the message is logged before the caller is told.
                Log.e(TAG, "Connect failed: "+error.getMessage());
                cb.onConnectFailure();
            }
        });
    }

    /**
     * The token, guid, platform and platformId travel as query parameters, and the list is sent as
     * the request body.
     */
    private interface ConnectApi {
        @POST("/authorize")
        void establishConnection(
                @Body List<FitData> uploadData,
                @Query("token") String authToken,
                @Query("guid") String guid,
                @Query("platform") String platform,
                @Query("platformId") String platformId,
                Callback<Response> cb
        );
    }
}
