/*
 * A started service that subscribes to GPS and network location updates while it lives and appends
 * each fix as {lat, lon, time} to the stored history text. The preferences and editor are public
 * statics set in onCreate, so they stay null until the service has been created. onStartCommand
 * asks to be restarted after being killed, and onDestroy drops the subscription.
 */
package com.bramevel.kouponsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's location history for the next consumer identity. Each fix is added under
 * KM_LOCATIONS to a JSON array text that is kept without its closing bracket, so a fix is one
 * append; Koupon.createConsumerIdentity closes it, sends it and clears it.
 */
public class KMLocationService extends Service implements LocationListener {
    private static final String TAG = "KMLocationService";
    public static final String KM_LOCATIONS = "KM_LOCATIONS";
    /**
     * Updates are asked for at most every 5 × 60 × 1000 = 300000 ms (five minutes) and after 100 m
     * of movement.
     */
    private static final long MIN_TIME = 5 * 60 * 1000;
    private static final float MIN_DISTANCE = 100;

    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor editor = null;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The "[" seed is written only when the key is absent, so an existing history is kept and
        // fixes accumulate across service restarts.
        if (!prefs.contains(KM_LOCATIONS)) {
            editor.putString(KM_LOCATIONS, "[");
            editor.commit();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Providers are checked once, here; the empty provider callbacks below neither add nor
        // drop a subscription later.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                }
            } catch (SecurityException e) {
                Log.i(TAG, "No location permission for " + provider);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        JSONObject fix = new JSONObject();
        try {
            fix.put("lat", location.getLatitude());
            fix.put("lon", location.getLongitude());
            fix.put("time", location.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "[" default keeps the append correct even if the key was removed after onCreate.
        String history = prefs.getString(KM_LOCATIONS, "[");
        // The comma is added only when the text is the bare "[": "[" plus fix A gives "[A", then
        // adding B gives "[A,B". The text never ends with "]", so a reader must append it before
        // parsing.
        editor.putString(KM_LOCATIONS, history + (history.equals("[") ? "" : ",") + fix.toString());
        editor.commit();
        Log.i(TAG, "Recorded " + fix);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
