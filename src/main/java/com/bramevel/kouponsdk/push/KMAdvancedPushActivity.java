package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Opened from the notification of a push that carries an "sl" link: tells the app with
 * ACTION_ADVANCED_PUSH_OPENED and the push's extras, opens the link and closes.
 */
public class KMAdvancedPushActivity extends Activity
{
	private final static String TAG = "KMAdvancedPushActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			Intent opened = new Intent(KMPushIntentService.ACTION_ADVANCED_PUSH_OPENED);
			opened.setPackage(getPackageName());
			opened.putExtras(extras);
			sendBroadcast(opened);

			String link = extras.getString("sl");
			if (link != null)
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
				catch (ActivityNotFoundException e)
				{
					Log.e(TAG, "Nothing opens " + link);
				}
			}
		}
		finish();
	}
}
