package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives GCM intents and hands each to KMPushIntentService as a wakeful intent; the service
 * releases the wake lock with completeWakefulIntent when it is done.
 */
public class KMPushBroadcastReceiver extends WakefulBroadcastReceiver
{
	private final static String TAG = "KMPushBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "Received: " + intent.getAction());
		ComponentName comp = new ComponentName(context.getPackageName(), KMPushIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
