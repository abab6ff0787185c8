/*
 * Answers from the active network that ConnectivityManager reports at call time; nothing is
 * cached, so each call reflects the current state.
 */
package com.bramevel.kumandgo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, or is making one.
 */
public class InternetConnectionDetector {

    private Context _context;

    public InternetConnectionDetector(Context context) {
        this._context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // No connectivity service, or no active network, reads as false.
            return info != null && info.isConnectedOrConnecting();
        }
        return false;
    }
}
