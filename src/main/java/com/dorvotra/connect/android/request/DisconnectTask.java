/*
 * Disconnects the user in two stages. It first stops the fit uploads by starting FitService with
 * DISCONNECT_FLAG and clears the GOOGLE_FIT flag. It then sends GET /disconnect with the write
 * token and the user id. The local stop and the flag change happen before, and regardless of, the
 * network result, so a failed request still leaves uploads stopped. The caller learns the outcome
 * only through DisconnectCallback.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.logic.FitService;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class DisconnectTask {
    private static final String TAG = "CONNECT:DISCONNECTTASK";

    public interface DisconnectCallback {
        void onDisconnectSuccess();
        void onDisconnectFailed();
    }

    public static void disconnect(Context context, final DisconnectCallback cb) {

        //Stop periodic Fit updates
        Intent fitService = new Intent(context, FitService.class);
        // FitService reads this extra and cancels the alarm instead of arming it.
        fitService.putExtra(FitService.DISCONNECT_FLAG, true);
        context.startService(fitService);
        SharedPrefHelper.saveBoolean(context, SharedPrefHelper.GOOGLE_FIT, false);

        //Do a disconnect request
        String appToken = SharedPrefHelper.getString(context, SharedPrefHelper.WRITE_TOKEN);
        String guid = SharedPrefHelper.getString(context, SharedPrefHelper.GUID);

        // The request goes to base_url, not to the disconnect endpoint that DiscoverTask stores.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.base_url))
                .build();
        DisconnectApi disconnectApi = restAdapter.create(DisconnectApi.class);

        Log.d(TAG, "Disconnecting: " + guid);
        disconnectApi.disconnect(appToken, guid, new Callback<Response>() {
            @Override
            public void success(Response disconnectResult, Response response2) {
                cb.onDisconnectSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "disconnect failed: "+error.getMessage());
                cb.onDisconnectFailed();
            }
        });
    }

    private interface DisconnectApi {
        @GET("/disconnect")
        void disconnect(
                @Query("appId") String appId,
                @Query("guid") String guid,
                Callback<Response> callback
        );
    }
}
