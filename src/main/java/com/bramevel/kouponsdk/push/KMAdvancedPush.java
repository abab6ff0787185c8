/*
 * Registers the device for push messages through Google Cloud Messaging, reports the registration
 * id to the backend as a pushreg app event, and caches the id in shared preferences together with
 * the app's versionCode. setupAdvancedPush checks Play Services, reads the cached id, and
 * registers in the background only when no valid id is found; sendRegId reports an id obtained
 * elsewhere. The id is stored only after the backend accepts it. The singleton also holds the
 * activity class that notifications open, which KMPushIntentService reads.
 */
package com.bramevel.kouponsdk.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class KMAdvancedPush
{
	private final static String TAG = "KMAdvancedPush";
	
	/**
	 * Preference keys for the cached id and for the versionCode it was saved under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    public static KMAdvancedPush instance = null;

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	Koupon kouponSDK;
	String regid;

	// This is the activity that you want to launch with intent extras
	// This is set by calling
	// KMAdvancedPush.getInstance().setupAdvancedPush(YourActivity.class)
	private Class mLaunchActivityClass;

	/**
	 * kouponSDK is created only if Koupon.context is already set when the singleton is first
	 * built; otherwise it stays null for the life of the instance, so Koupon.context must be set
	 * before the first getInstance call.
	 */
	protected KMAdvancedPush()
	{
		if(Koupon.context!=null)
		{
			kouponSDK = new Koupon(Koupon.context);
		}
	}

	/** Singleton */
	public static KMAdvancedPush getInstance()
	{
		if (instance == null)
		{
			instance = new KMAdvancedPush();
		}
		return instance;
	}

	/** Setup Advanced push On device */
	@SuppressLint("NewApi")
	public void setupAdvancedPush(Class launchClass)
	{
		// Stored even when Play Services are missing, so notifications can still open this class.
		mLaunchActivityClass = launchClass;

		if (checkPlayServices())
		{
			gcm = GoogleCloudMessaging.getInstance(Koupon.context);        
			regid = getRegistrationId(Koupon.context);        
			// An empty id means none was cached, or the app version changed after it was stored.
			if (regid.isEmpty())
			{
				registerInBackground();
			}
		}
		else
		{
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
    
    
	@SuppressLint("NewApi")
	public void sendRegId(String gcmRegistrationId) throws IOException
	{
		// Replaces the in-memory id at once, before the backend has accepted it.
		regid = gcmRegistrationId;
		
		new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {   
                final JSONObject consumerData = new JSONObject();
    			try
    			{
    				consumerData.put("device_id", gcmRegistrationId);
    				consumerData.put("platform", "and");
    			}
    			catch (JSONException e)
    			{
    				e.printStackTrace();
    			}

                KMRequest km = kouponSDK.reportAppEvent("pushreg", consumerData);
            
            	km.sendRequestAsync(new KMRequest.AsyncTaskListener() 
            	{
            		@Override
            		public void onSuccess(JSONObject result) 
            		{
            			Log.i("in onSuccess",result.toString());
            			// The id is saved only after a successful report, so a failed report
            			// leaves the cache empty and the next setupAdvancedPush registers again.
            			storeRegistrationId(Koupon.context, gcmRegistrationId);
            		}

            		@Override
            		public void onFailure(JSONObject result)
            		{
            			Log.i(TAG, result.toString());
            			
            		}
            	});
                       
                // The request is asynchronous, so this message is logged before the backend has
                // answered.
                return "Device registered, registration ID=" + regid;
            }
 
            @Override
            protected void onPostExecute(String msg)
            {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
	}
	@SuppressLint("NewApi")
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        else {
        	Log.i(TAG, "Found Registration: "+registrationId);
        	
            // Integer.MIN_VALUE as the default makes an id saved without a version count as stale.
            // Example: an id saved under versionCode 3 while the app now runs 4 returns an empty
            // string, and the caller registers again.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(Koupon.context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                return "";
            }
        }
        return registrationId;
    }
	private void registerInBackground()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                try
                {
                    // Created here as well when it was not set earlier.
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(Koupon.context);
                    }

                    // register blocks on the network, which is why it runs in doInBackground. An
                    // IOException skips the backend report, and only the error message is logged.
                    regid = gcm.register(Koupon.GCM_SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                      
                    final JSONObject consumerData = new JSONObject();
        			try
        			{
        				consumerData.put("device_id", regid);
        				consumerData.put("platform", "and");
        			}
        			catch (JSONException e)
        			{
        				e.printStackTrace();
        			}
                    KMRequest km = kouponSDK.reportAppEvent("pushreg", consumerData);
                    
                	km.sendRequestAsync(new KMRequest.AsyncTaskListener() 
                	{
                		@Override
                		public void onSuccess(JSONObject result) 
                		{
                			Log.i(TAG, result.toString());
                			// Saves the id that was actually sent, read back from the request
                			// body.
                			storeRegistrationId(Koupon.context, consumerData.optString("device_id"));
                		}
                		
                		@Override
                		public void onFailure(JSONObject result)
                		{
                			Log.i(TAG, result.toString());
                		}
                	});
                } 
                catch (IOException ex)
                {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
 
            @Override
            protected void onPostExecute(String msg) 
            {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }
	private SharedPreferences getGCMPreferences(Context context)
	{
		// The preferences file is named after the app package and opened in private mode.
		return Koupon.context.getSharedPreferences( Koupon.context.getPackageName(), Context.MODE_PRIVATE);
	}
    private boolean checkPlayServices()
    {
        // Any result other than SUCCESS returns false. User-recoverable errors also show a toast,
        // while other errors are only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Koupon.context);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Toast.makeText(Koupon.context, "Google Play Services is not installed.  Some functionality may not work correctly.", Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    private static int getAppVersion(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Turned into an unchecked exception, so callers need no checked handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The id and the current versionCode are saved together so getRegistrationId can detect an
        // app upgrade. commit writes synchronously.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

	public Class getLaunchActivityClass()
	{
		return mLaunchActivityClass;
	}

}
