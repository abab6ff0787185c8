package com.bramevel.kouponsdk.Geofence;

import com.bramevel.kouponsdk.KMRequest;
import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * One geofence event as GimbalManager hands it to its listeners: the place event, the request that
 * reports it to the Koupon backend, and the dwell time (0 for an entry).
 */
public class KMGeofenceEvent
{
	private PlaceEvent placeEvent;
	private KMRequest request;
	private long dwellTime;

	public KMGeofenceEvent(PlaceEvent placeEvent, KMRequest request, long dwellTime)
	{
		this.placeEvent = placeEvent;
		this.request = request;
		this.dwellTime = dwellTime;
	}

	public PlaceEvent getPlaceEvent()
	{
		return placeEvent;
	}

	public long getDwellTime()
	{
		return dwellTime;
	}
}
