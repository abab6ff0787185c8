/*
 * Watches place enter and exit events from the usercontext connectors and turns each one into a
 * backend app event and a callback to registered listeners. Setup runs either through
 * activateGimbal with a host activity or through onCreate when the system starts the service. Both
 * paths fetch the connectors, start background monitoring, then enable permission if needed before
 * attaching placeEventListener. Each event is tagged fencein or fenceout, a consumer identity is
 * created first when Koupon.consumerId is empty, and sendGeofenceEvent then reports the event and
 * notifies listeners. The last enter time is shared state, used to compute dwell time on exit.
 */
package com.bramevel.kouponsdk.Geofence;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.ContextCoreConnector;
import com.dorrizo.usercontext.ContextCoreConnectorFactory;
import com.dorrizo.usercontext.ContextPlaceConnector;
import com.dorrizo.usercontext.ContextPlaceConnectorFactory;
import com.dorrizo.usercontext.PlaceEventListener;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to manage Gimbal geofencing using the Qualcomm Gimbal framework
 */
public class GimbalManager extends Service implements KMRequest.AsyncTaskListener
{
    private static final String TAG = "KouponGimbalManager";

    /**
     * Host activity used when permission must be enabled; set by activateGimbal or setActivity,
     * and stays null when only onCreate has run.
     */
    private Activity  mActivity = null;
	private Koupon    mKouponSDK = null;
    /**
     * Time of the most recent enter event of any place; one value is shared by all places, so an
     * exit's dwell time is measured from whichever enter came last. It starts at 0, so an exit
     * with no earlier enter reports its own timestamp as dwell time.
     */
    private long      mGeoEnterTime = 0;

	final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh-mm-ss");
	final String format = dateFormat.format(new Date());
	
	private ContextPlaceConnector contextPlaceConnector;
	private ContextCoreConnector  contextCoreConnector;

	// Singleton
	private static GimbalManager instance = null;
	// This is a list of objects who want to receive geofence events
	private ArrayList<GimbalManagerListener> listeners = new ArrayList<GimbalManagerListener>();
	
	// Any class can attach or detach itself to this object to get geofence events
	
	public void addListener(GimbalManagerListener listener)
	{
		// Null is ignored; the same listener may be added more than once and is then called once
		// per entry.
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes only the first matching entry and returns false for null or an unregistered
	 * listener. Listeners must not add or remove themselves inside a callback, because
	 * sendGeofenceEvent walks this list with a for-each loop and would throw
	 * ConcurrentModificationException.
	 */
	public boolean removeListener(GimbalManagerListener listener)
	{
		if (listener != null) {
			return listeners.remove(listener);
		}
		return false;
	}
		
    /**
     * Attaches the place listener at once when permission is already granted; otherwise asks the
     * core connector to enable it through mActivity and attaches only on success. On failure the
     * error is logged and no place events arrive until this runs again.
     */
    private void checkContextConnectorStatus()
    {
        if (contextCoreConnector.isPermissionEnabled()) {
            startListeningForGeofences();
        }
        else {
            contextCoreConnector.enable(mActivity, new Callback<Void>() {
                @Override
                public void success(Void result) {
                    startListeningForGeofences();
                }

                @Override
                public void failure(int errorCode, String message) {
                    Log.e("failed to enable", message);
                }
            }
            );
        }
    }
    
    private void startListeningForGeofences()
    {
        contextPlaceConnector.addPlaceEventListener(placeEventListener);
    }

	/**
	 * Handles every place event: type AT is treated as an enter, and any other type as an exit.
	 */
	private PlaceEventListener placeEventListener = new PlaceEventListener() 
	{
		@Override
        public void placeEvent(PlaceEvent event) {
			Log.i("GimbalManager", "Received Place Event");
        	if("AT".equals(event.getEventType()))
            {
                // Set before sending, so the enter event's own elapsed time in sendGeofenceEvent
                // comes out as 0 and the next exit can measure dwell time from it.
                mGeoEnterTime = event.getTime();
                final JSONObject eventData = new JSONObject();
                try
				{
                    eventData.put("fenceId", event.getPlaceId());
                    eventData.put("fenceName", event.getName());
                } catch (Exception e) {}

        		event.getPlaceId().toString();
        		event.getName().toString();
       		
        		// Created lazily when neither activateGimbal nor setKouponSDK supplied an
        		// instance, as when the system started the service.
        		if (mKouponSDK == null)
        		{
            		mKouponSDK = new Koupon(getApplicationContext());
        		}
        		
        		// With no cached consumer identity the report waits: an identity is requested
        		// first, and the fence event is sent only if the response holds consumer_identity.
        		// A failed request, or a response without that key, drops this event.
        		if (Koupon.consumerId == null)
        		{
                    JSONObject consumerData = new JSONObject();
                    final KMRequest request = mKouponSDK.createConsumerIdentity(consumerData, null);
    		       	request.sendRequestAsync(new KMRequest.AsyncTaskListener() 
        			{
    		            @Override
    		            public void onSuccess(JSONObject obj) 
    		            {
    		            	Log.i(TAG, "consumerId Success"+obj.toString());
    		            	if (obj.has("consumer_identity")) 
    		            	{
    		            		try
								{
									Koupon.consumerId = (String) obj.get("consumer_identity");
									Log.i(TAG, "consumerId"+Koupon.consumerId);
									sendGeofenceEvent("fencein", event, eventData);
								}
    		            		catch (JSONException e)
								{
									e.printStackTrace();
								}
    		            	}
    		            }
    		            @Override
    		            public void onFailure(JSONObject obj) 
    		            {
                            Log.i(TAG, "consumerId Failure" + obj.toString());
    		            }
        			});
        		}
        		else
        		{
        			sendGeofenceEvent("fencein", event, eventData);
        		}
            }
            else
            {
                JSONObject eventData = new JSONObject();
                try
				{
                    eventData.put("fenceId", event.getPlaceId());
                    eventData.put("fenceName", event.getName());
                    // Example: an enter at 1000 followed by an exit at 61000 gives a dwellTime of
                    // 60000, in the units of PlaceEvent.getTime.
                    eventData.put("dwellTime", event.getTime()-mGeoEnterTime);
                } catch (Exception e) {}
                if (mKouponSDK == null)
        		{
            		mKouponSDK = new Koupon(getApplicationContext());
        		}
        		
        		if (Koupon.consumerId == null)
        		{
                    JSONObject consumerData = new JSONObject();
                    final KMRequest request = mKouponSDK.createConsumerIdentity(consumerData, null);
    		       	request.sendRequestAsync(new KMRequest.AsyncTaskListener() 
        			{
    		            @Override
    		            public void onSuccess(JSONObject obj) 
    		            {
    		            	Log.i("consumerId Success",obj.toString());
    		            	if (obj.has("consumer_identity")) 
    		            	{
    		            		try
								{
									Koupon.consumerId = (String) obj.get("consumer_identity");
									Log.i(TAG, "consumerId"+Koupon.consumerId);
									sendGeofenceEvent("fenceout", event, eventData);
								}
    		            		catch (JSONException e)
								{
									e.printStackTrace();
								}
    		            	}
    		            }
    		            @Override
    		            public void onFailure(JSONObject obj) 
    		            {
		            		Log.i("consumerId Failure",obj.toString());
    		            }
        			});
        		}
        		else
        		{
        			sendGeofenceEvent("fenceout", event, eventData);
        		}
            }
        }
        
    };

	/**
	 * Send a generic fence event to the Koupon backend while also sending a KMGeofenceEvent to listeners 
	 */
    private void sendGeofenceEvent(String fenceEvent, PlaceEvent event, JSONObject eventData)
    {
        // The backend request starts asynchronously and listeners are notified right away, without
        // waiting for its result. The same request object is handed to them inside
        // KMGeofenceEvent.
        KMRequest request = mKouponSDK.reportAppEvent(fenceEvent, eventData);
	    request.sendRequestAsync(new KMRequest.AsyncTaskListener() 
	    {
	        @Override
	        public void onSuccess(JSONObject obj) 
	        {
	    		Log.i(TAG, "succes" + obj.toString());
	        }
	        @Override
	        public void onFailure(JSONObject obj) 
	        {
	    		Log.i(TAG, "failed" + obj.toString());
	        }
		});

        // Elapsed time is 0 for enter events, because mGeoEnterTime was just set to this event's
        // time. For exits it equals the dwellTime sent to the backend.
        KMGeofenceEvent geoEvent = new KMGeofenceEvent(event, request, event.getTime()-mGeoEnterTime);
        for (GimbalManagerListener listener : listeners) 
        {
        	if (listener != null)
        	{
        		if (event.getEventType().equalsIgnoreCase("AT"))
                {
        			listener.onGeofenceEnter(geoEvent);
                }
        		else
        		{
        			listener.onGeofenceExit(geoEvent);
                }
        	}
		}
    }
	
	/**
	 * The main method to start geofencing with Gimbal. It monitors places in the background
	 * and starts the event listener.
	 */
	public void activateGimbal(Activity activity, Koupon kouponSDK)
	{
    	// Call this before setActivity, because it creates the contextCoreConnector that
    	// setActivity uses.
    	mActivity = activity;
    	mKouponSDK = kouponSDK;
		//Turn on Gimbal contextCoreConnector
		contextCoreConnector = ContextCoreConnectorFactory.get(mActivity);
		contextPlaceConnector = ContextPlaceConnectorFactory.get(mActivity);
		// Monitoring starts before permission is checked, but events reach this class only after
		// checkContextConnectorStatus attaches the listener.
		contextPlaceConnector.monitorPlacesInBackground();
		checkContextConnectorStatus();
	}
	
	/**
	 * Lazily creates one shared instance on first call. This is a different object from the
	 * service instance the system creates when GimbalManagerReceiver starts the service.
	 */
	public static GimbalManager getInstance()
	{
		if (instance == null)
		{
			instance = new GimbalManager();
		}
		return instance;
	}
	
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Requires contextCoreConnector to have been set by activateGimbal or onCreate; otherwise this
     * throws NullPointerException.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        contextCoreConnector.setCurrentActivity(mActivity);
	}
    
    public Koupon getKouponSDK() {
        return mKouponSDK;
    }

    public void setKouponSDK(Koupon kouponSDK) {
        this.mKouponSDK = kouponSDK;
    }

	/**
	 * Both callbacks of the implemented listener interface only log the response.
	 */
	@Override
	public void onSuccess(JSONObject obj)
	{
		Log.i(TAG, "succes"+obj.toString());
	}

	@Override
	public void onFailure(JSONObject obj)
	{
		Log.i(TAG, "failed"+obj.toString());
	}


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("GIMBAL SERVICE", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts monitoring.
        return START_STICKY;
    }
    @Override
    public void onCreate()
    {
		// Uses the service itself as context, so this path needs no activity; mActivity stays null
		// here.
		contextCoreConnector = ContextCoreConnectorFactory.get(this);
		contextPlaceConnector = ContextPlaceConnectorFactory.get(this);
		contextPlaceConnector.monitorPlacesInBackground();
		checkContextConnectorStatus();
        super.onCreate();
    }

	
}
