/*
 * Processes push intents on a worker thread. Each intent with extras is rebroadcast inside the app
 * as ACTION_PUSH_RECEIVED, and regular messages that carry a text extra also post a status-bar
 * notification. The notification opens KMAdvancedPushActivity when the push has an sl extra;
 * otherwise it opens the class registered through KMAdvancedPush, and it falls back to the app's
 * launch activity. Every intent ends with KMPushBroadcastReceiver.completeWakefulIntent.
 */
package com.bramevel.kouponsdk.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bramevel.kouponsdk.Koupon;

public class KMPushIntentService extends IntentService
{
	private final static String TAG = "KMPushIntentService";
    public static final int NOTIFICATION_ID = 1;
    
    public static final String ACTION_PUSH_RECEIVED = "com.bramevel.kouponsdk.intent.action.PUSH_RECEIVED";
    public static final String ACTION_PUSH_REGISTERED = "com.bramevel.kouponsdk.intent.action.PUSH_REGISTERED";
    public static final String ACTION_ADVANCED_PUSH_OPENED = "com.bramevel.kouponsdk.intent.action.ADVANCED_PUSH_OPENED";
    
    public KMPushIntentService()
    {
        super("KMPushIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        
        // Intents with no extras, and message types other than the three checked here, are not
        // rebroadcast but are still completed.
        if (extras != null && !extras.isEmpty())
        {
        	if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
        	{                
        	    sendBroadcast(ACTION_PUSH_RECEIVED, extras);
        	    
        	} 
        	else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        	{
        		sendBroadcast(ACTION_PUSH_RECEIVED, extras);
        	}
        	else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        	{
                // A notification is shown only when a text extra exists; the broadcast goes out
                // either way.
                if (extras.getString("text") != null)
                    generateNotification(Koupon.context, extras);
        		sendBroadcast(ACTION_PUSH_RECEIVED, extras);
        		Log.i(TAG, "Received: " + extras.toString());
        	}
        }
        // Runs for every intent, including ignored ones, so the wake lock held for this intent is
        // always released.
        KMPushBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private void sendBroadcast(String action, Bundle extras)
    {
		Intent intent = new Intent();
		intent.setAction(action);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtras(extras);
		sendBroadcast(intent);
    }
        
    private void generateNotification(Context context, Bundle extras)
    {
        
        Log.i(TAG, "context: "+context);
        
        if (context == null)
        {
            context = getApplicationContext();
        }
        
    	// Resources are looked up by name at runtime, and getIdentifier returns 0 when the name is
    	// not found.
    	int icon = context.getResources().getIdentifier("ic_launcher" , "drawable" , context.getPackageName());
        long when = System.currentTimeMillis();
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String appname = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        
        Intent notificationIntent;
        PendingIntent contentIntent;
        
        Class launchActivity = null;
        
        // Advanced push intent
        if (extras.getString("sl") != null)
        {
            launchActivity = KMAdvancedPushActivity.class;
        }
        else
        {
            launchActivity = KMAdvancedPush.getInstance().getLaunchActivityClass();
            if (launchActivity == null)
            {
                Log.e(TAG, "Launcher class is null!!");
            }
        }
        
        // Falls back to the package's launch intent when no target class is known.
        if (launchActivity != null)
        {
            notificationIntent = new Intent(getApplicationContext(), launchActivity);
        }
        else
        {
            // Launch the default activity
            PackageManager pm = getPackageManager();
            notificationIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        }
        
        notificationIntent.putExtras(extras);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // SINGLE_TOP and REORDER_TO_FRONT bring an already running target activity forward instead
        // of starting another copy where the system allows it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Places the target's declared parent activities beneath it, so Back moves up through
        // them.
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new push replaces the extras of the
        // same pending intent.
        contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        
       // Below Honeycomb no notification is posted.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Notification notification = new Notification.Builder(getApplicationContext())
            .setContentTitle(appname)
            .setContentText(extras.getString("text"))
            .setSmallIcon(icon)
            .setWhen(when)
            .setContentIntent(contentIntent)
            .build();
            
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Notification id 0 is reused, so a new push replaces the one already shown.
            notificationManager.notify(0, notification);
        }
    }
    
    
}
