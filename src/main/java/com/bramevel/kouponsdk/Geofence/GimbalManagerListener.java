package com.bramevel.kouponsdk.Geofence;

/**
 * What a class implements to hear GimbalManager's geofence events; it attaches itself with
 * GimbalManager.addListener.
 */
public interface GimbalManagerListener
{
	void onGeofenceEnter(KMGeofenceEvent event);

	void onGeofenceExit(KMGeofenceEvent event);
}
