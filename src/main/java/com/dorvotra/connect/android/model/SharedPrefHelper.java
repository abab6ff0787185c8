/*
 * Static helpers that read and write typed values in one SharedPreferences file named "connect",
 * always through the application context. Every write uses commit(), which writes to disk before
 * returning. Dates are stored as epoch milliseconds through the long helpers. The key constants
 * name what the other classes store: the tokens, the endpoints, the user id, the fit flag and the
 * last send date.
 */
package com.dorvotra.connect.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public class SharedPrefHelper {

    private static final String CONNECT_STORE = "connect";
    private static final String TAG = "CONNECT:SHAREDPREF";

    //SharedPreferences Keys
    public static final String READ_TOKEN = "read_token";
    public static final String WRITE_TOKEN = "write_token";
    public static final String CONNECT_ENDPOINT = "connect_endpoint";
    public static final String DISCONNECT_ENDPOINT = "disconnect_endpoint";
    public static final String APP_NAME = "app_name";
    public static final String NONE = "none";
    public static final String GUID = "user_id";
    public static final String GOOGLE_FIT = "google_fit";
    public static final String GOOGLE_FIT_LASTDATESEND = "google_fit_lastdatesend";

    public static String getString(Context ctx, String key) {
        // MODE_MULTI_PROCESS asks the platform to reload the file if another process changed it; a
        // missing key returns null.
        return ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS)
                    .getString(key, null);
    }

    public static void saveString(Context ctx, String key, String val) {
        SharedPreferences sharedPrefs = ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        sharedPrefs.edit()
                .putString( key, val )
                    .commit();
    }

    public static boolean getBoolean(Context ctx, String key) {
        SharedPreferences sharedPrefs = ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS);
        // A missing key is logged and then read as false, so the caller cannot tell "absent" from
        // "false".
        if(!sharedPrefs.contains(key)) Log.d(TAG, key + " not found");
        return sharedPrefs.getBoolean(key, false);
    }

    public static void saveBoolean(Context ctx, String key, boolean val) {
        SharedPreferences sharedPrefs = ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS);
        sharedPrefs.edit()
                .putBoolean(key, val)
                .commit();
    }

    public static long getLong(Context ctx, String key) {
        SharedPreferences sharedPrefs = ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS);
        // A missing key is logged and then read as 0.
        if(!sharedPrefs.contains(key)) Log.d(TAG, key + " not found");
        return sharedPrefs.getLong(key, 0);
    }

    public static void saveLong(Context ctx, String key, long val) {
        SharedPreferences sharedPrefs = ctx.getApplicationContext()
                .getSharedPreferences(CONNECT_STORE, Context.MODE_MULTI_PROCESS);
        sharedPrefs.edit()
                .putLong(key, val)
                .commit();
    }

    /**
     * For example, a stored 86400000 gives a Date one day after the epoch, and a missing key gives
     * the epoch itself.
     */
    public static Date getDate(Context ctx, String key) {
        long timeToDate = getLong(ctx, key);
        return new Date(timeToDate);
    }

    public static void saveDate(Context ctx, String key, Date val) {
        // A null val throws a NullPointerException at getTime().
        saveLong(ctx,key,val.getTime());
    }
}
