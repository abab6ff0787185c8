/*
 * Keeps the user's choice to enable place monitoring in the private "usercontext" preferences
 * file, so it outlives the process. A read gives false until true has been stored.
 */
package com.dorrizo.usercontext.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has enabled place monitoring, remembered across starts.
 */
public class GeofencePermissionProcessor {

    public static final int NOT_PERMITTED = 403;

    private static final String KEY_ENABLED = "geofence_enabled";

    private final SharedPreferences prefs;

    public GeofencePermissionProcessor(Context context) {
        this.prefs = context.getSharedPreferences("usercontext", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // commit writes synchronously, so the choice is on disk before setEnabled returns.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).commit();
    }
}
