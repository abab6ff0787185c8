/*
 * Fetches the connect and disconnect endpoint URIs from GET /discover, authenticated by the stored
 * write token in an X-Auth-Token header. On success, both URIs are committed to SharedPrefHelper
 * before the callback receives them. The response is parsed into the private DiscoverModel,
 * Connect and Disconnect classes, whose field names must match the JSON keys.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import java.io.Serializable;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

public class DiscoverTask {
    private static final String TAG = "CONNECT:DISCOVERTASK";

    public interface DiscoverCallback {
        public void onDiscoverSuccess(String connectEndpoint, String disconnectEndpoint);
        public void onDiscoverFailed();
    }

    public static void discover(final Context context, final DiscoverCallback discoverCallback) {
        String appToken = SharedPrefHelper.getString(context, SharedPrefHelper.WRITE_TOKEN);
        //Discover pre-connect endpoint
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.base_url))
                .build();
        DiscoverApi discoverApi = restAdapter.create(DiscoverApi.class);

        discoverApi.getDiscoverEndpoint(appToken, new Callback<DiscoverModel>() {
            @Override
            public void success(DiscoverModel discoverModel, Response response) {
                Log.d(TAG, "Discover success");
                // If the body lacks connect or disconnect, these dereferences throw, and neither
                // callback method is called.
                String connectUrl = discoverModel.connect.uri;
                String disconnectUrl = discoverModel.disconnect.uri;

                //Save discover endpoints
                SharedPrefHelper.saveString(
                        context.getApplicationContext(),
                        SharedPrefHelper.CONNECT_ENDPOINT,
                        connectUrl);

                SharedPrefHelper.saveString(
                        context.getApplicationContext(),
                        SharedPrefHelper.DISCONNECT_ENDPOINT,
                        disconnectUrl);

                discoverCallback.onDiscoverSuccess(connectUrl, disconnectUrl);
            }

            @Override
            public void failure(RetrofitError error) {
                // Network, HTTP status and parse errors all end here with only a log line, and no
                // detail reaches the caller.
                Log.e(TAG, "getDiscoveryEndpoint failed: "+error.getMessage());
                discoverCallback.onDiscoverFailed();
            }
        });
    }

    /**
     * The token goes in a request header here; the other tasks send their token as a query
     * parameter.
     */
    private interface DiscoverApi {
        @GET("/discover")
        void getDiscoverEndpoint(@Header("X-Auth-Token") String authToken, Callback<DiscoverModel> callback);
    }


    private class DiscoverModel implements Serializable {
        public Connect connect;
        public Disconnect disconnect;
    }

    private class Connect implements Serializable {
        public String uri;
    }

    private class Disconnect implements Serializable {
        public String uri;
    }
}
