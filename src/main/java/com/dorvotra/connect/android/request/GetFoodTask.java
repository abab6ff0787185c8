/*
 * Queries food data from GET /food in three forms: autocomplete entries, a search result set, or
 * one food item. Each method reads only the read token, builds a RestAdapter on base_url, and
 * sends the user's text under a different query key (auto, search or item). That key is all that
 * tells the three requests apart. Each success goes to its own Connect.FoodCallback method, and
 * every failure is logged with its message and URL, then reported through onError.
 */
package com.dorvotra.connect.android.request;

import android.content.Context;
import android.util.Log;

import com.dorvotra.connect.android.Connect;
import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.model.FoodAuto;
import com.dorvotra.connect.android.model.FoodItem;
import com.dorvotra.connect.android.model.FoodSearch;
import com.dorvotra.connect.android.model.SharedPrefHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets food information from the server
 */
public class GetFoodTask {

    private static final String TAG = "CONNECT:GETFOOD";

    /**
     * query is sent as the auto parameter. Retrofit URL-encodes query values, so text with spaces
     * or symbols is sent encoded.
     */
    public static void getFoodAuto(String query, Context ctx, final Connect.FoodCallback cb) {

        String readToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.base_url))
                .build();

        GetFoodApi api = restAdapter.create(GetFoodApi.class);
        // The response must be a JSON array; each element becomes one FoodAuto.
        api.getFoodAuto(readToken, query, new Callback<List<FoodAuto>>() {
            @Override
            public void success(List<FoodAuto> foods, Response response) {
                cb.onSuccessAuto(foods);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.getMessage() +":" + error.getUrl());
                cb.onError();
            }
        });

    }

    /**
     * Sends query as the search parameter and expects a single object that holds results, total
     * and exact.
     */
    public static void getFoodSearch(String query, Context ctx, final Connect.FoodCallback cb) {

        String readToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.base_url))
                .build();

        GetFoodApi api = restAdapter.create(GetFoodApi.class);
        api.getFoodSearch(readToken, query, new Callback<FoodSearch>() {
            @Override
            public void success(FoodSearch search, Response response) {
                // The FoodSearch is passed on as parsed; an empty results list still arrives here,
                // not at onError.
                cb.onSuccessSearch(search);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.getMessage() +":" + error.getUrl());
                cb.onError();
            }
        });

    }

    /**
     * Sends query as the item parameter and parses the response as one FoodItem, not a list.
     */
    public static void getFoodItem(String query, Context ctx, final Connect.FoodCallback cb) {

        String readToken = SharedPrefHelper.getString(ctx, SharedPrefHelper.READ_TOKEN);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ctx.getString(R.string.base_url))
                .build();

        GetFoodApi api = restAdapter.create(GetFoodApi.class);
        api.getFoodItem(readToken, query, new Callback<FoodItem>() {
            @Override
            public void success(FoodItem item, Response response) {
                // Missing nutrients or serving parts arrive as null fields on the item; nothing
                // here checks them.
                cb.onSuccessItem(item);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.getMessage() +":" + error.getUrl());
                cb.onError();
            }
        });

    }

    /**
     * All three share GET /food; if a response does not match the callback's type, Retrofit
     * reports a conversion failure, which reaches onError.
     */
    private interface GetFoodApi {
        @GET("/food")
        void getFoodAuto(
                @Query("token") String token,
                @Query("auto") String query,
                Callback<List<FoodAuto>> callback
        );

        @GET("/food")
        void getFoodSearch(
                @Query("token") String token,
                @Query("search") String query,
                Callback<FoodSearch> callback
        );

        @GET("/food")
        void getFoodItem(
                @Query("token") String token,
                @Query("item") String query,
                Callback<FoodItem> callback
        );
    }
}
