/*
 * Runs a repeating upload of fitness data. An alarm broadcasts INTENT_ACTION to this receiver,
 * which builds and connects a FitManager. When the connection succeeds, it fetches data from the
 * stored last send date up to now and posts any non-empty result to the server.
 * restartPeriodicTask arms the inexact repeating alarm only if no matching PendingIntent exists,
 * and stopPeriodicTask cancels both the alarm and the PendingIntent. onReceive sets the ctx and
 * fitManager fields, and the connection callbacks read them later, so sendFitUpdate relies on
 * onReceive having run first.
 */
package com.dorvotra.connect.android.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.dorvotra.connect.android.model.FitData;
import com.dorvotra.connect.android.model.SharedPrefHelper;
import com.dorvotra.connect.android.request.SendDataTask;

import java.util.Date;
import java.util.List;

public class FitReceiver extends BroadcastReceiver implements FitManager.ConnectionManager {
    private static final String TAG = "CONNECT:FITRECEIVER";
    private static final String INTENT_ACTION = "com.dorvotra.connect.android.PERIODIC_FIT_UPDATE";

    private Context ctx;
    private FitManager fitManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the alarm's own action starts a connection; any other action is ignored.
        if (intent.getAction().equals(INTENT_ACTION)) {
            Log.d(TAG, "FitReceiver starting");
            ctx = context;
            // A fresh FitManager is built on every tick, with this receiver as its connection
            // listener.
            fitManager = new FitManager(context, this);
            fitManager.connect();
        }
    }

    private void sendFitUpdate() {

        Log.d(TAG, "Sending fit update..");
        // getLong returns 0 for a missing key, so before any send date is stored this is the
        // epoch.
        Date lastSendDate = SharedPrefHelper.getDate(ctx, SharedPrefHelper.GOOGLE_FIT_LASTDATESEND);
        fitManager.fetchData(fitManager.getDayWithoutTime(lastSendDate), fitManager.getNow(), new FitManager.FitDataCallback() {

            @Override
            public void onData(List<FitData> fitData) {
                // An empty result sends nothing. Only the first entry is logged, but the whole
                // list is posted.
                if (!fitData.isEmpty()) {
                    FitData data = fitData.get(0);
                    Log.d(TAG, "calories: " + data.activity.calories);
                    Log.d(TAG, "steps: " + data.activity.steps);

                    //Send to server
                    SendDataTask.postData(fitData, FitManager.getPlatformId(ctx), ctx);
                }
            }
        });
    }

    /**
     * FLAG_NO_CREATE returns null when no equal PendingIntent exists, and that null is the test
     * for whether the alarm is already armed. Request code 0, the target class and the action must
     * all match those used when arming. The ctx parameter shadows the field of the same name.
     */
    public void restartPeriodicTask(Context ctx) {
        Intent intent = new Intent(ctx, FitReceiver.class);
        // The lookup must carry INTENT_ACTION like the armed alarm, or filterEquals never matches.
        intent.setAction(INTENT_ACTION);
        boolean alarmUp = (PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (!alarmUp) {
            AlarmManager alarmMan = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            //For every 15 minutes
            int flags = 0;
            PendingIntent periodicIntent = PendingIntent.getBroadcast(ctx, 0, intent, flags);
            // The first broadcast fires at once, since the start time is the current elapsed time.
            // After that it fires about every fifteen minutes; the system may shift the exact
            // times, and the wakeup type wakes the device.
            alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, periodicIntent);
        }
    }

    public void stopPeriodicTask(Context ctx) {
        AlarmManager alarmMan = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int flags = 0;
        Intent intent = new Intent(ctx, FitReceiver.class);
        intent.setAction(INTENT_ACTION);
        // Builds a PendingIntent equal to the armed one (same request code, class and action), so
        // cancel reaches the existing alarm.
        PendingIntent periodicIntent = PendingIntent.getBroadcast(ctx, 0, intent, flags);
        alarmMan.cancel(periodicIntent);
        // Cancelled too, so that restartPeriodicTask no longer finds it and arms the alarm again.
        periodicIntent.cancel();
    }


    @Override
    public void onConnectionSuccessful() {
        Log.d(TAG, "google client connection successful");
        // Data is fetched only once the client reports a connection, never straight from
        // onReceive.
        sendFitUpdate();
    }

    @Override
    public void onConnectionFailed() {
        // A failure is only logged; the next alarm tick tries again with a new FitManager.
        Log.e(TAG, "google client connection failed");
    }
}
