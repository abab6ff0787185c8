/*
 * Starts or stops the repeating fit upload alarm on each start command. An intent with
 * DISCONNECT_FLAG set to true stops it; any other intent, or a null one, arms it through
 * FitReceiver's helpers. START_STICKY is returned on both paths.
 */
package com.dorvotra.connect.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FitService extends Service {
    private static final String TAG = "CONNECT:FITSERVICE";
    public static final String DISCONNECT_FLAG = "DISCONNECT_FLAG";

    /**
     * Used only for its alarm helpers, which take this service as their Context; it is never
     * registered as a receiver here.
     */
    private FitReceiver fitReceiver = new FitReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start FitService");

        if(intent != null) {
            boolean disconnect = intent.getBooleanExtra(DISCONNECT_FLAG, false);
            if(disconnect) {
                Log.d(TAG, "Stopping periodic update");
                fitReceiver.stopPeriodicTask(this);
                return START_STICKY;
            }
        }

        Log.d(TAG, "Starting periodic update");
        fitReceiver.restartPeriodicTask(this);

        return START_STICKY;
    }
}
