package com.bramevel.kouponsdk.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's position for a request: the last fix of an enabled provider, GPS first, then
 * network. Without such a fix (or without the location permission) canGetLocation is false and
 * the position reads 0 / 0.
 */
public class GPSLocationHelper {
    private static final String TAG = "GPSLocationHelper";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Location location = null;

    public GPSLocationHelper(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            } catch (SecurityException e) {
                Log.i(TAG, "No location permission for " + provider);
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
