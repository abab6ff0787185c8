package com.bramevel.kouponsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * One id for this device: made on the first sync and kept in preferences, so every later start
 * (and every consumer identity) carries the same one.
 */
public class OpenUDID_manager {
    private static final String TAG = "OpenUDID";
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID = null;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, stored).commit();
            Log.i(TAG, "Generated OpenUDID " + stored);
        }
        openUDID = stored;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
