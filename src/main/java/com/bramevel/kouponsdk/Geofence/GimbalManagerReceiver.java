/*
 * Starts the geofence service whenever any broadcast reaches this receiver, so that its onCreate
 * begins monitoring places.
 */
package com.bramevel.kouponsdk.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GimbalManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start the Gimbal service
		Intent i = new Intent(context, GimbalManager.class);
		context.startService(i);
	}
}
