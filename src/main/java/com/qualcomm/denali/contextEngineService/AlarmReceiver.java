package com.qualcomm.denali.contextEngineService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the engine's heartbeat alarm and starts the service, so that the engine keeps running.
 */
public class AlarmReceiver extends BroadcastReceiver
{
   public static final Logger LOG = LoggerFactory.getLogger(AlarmReceiver.class);

   @Override
   public void onReceive(Context context, Intent intent)
   {
      LOG.debug("Heartbeat received.");
      context.startService(new Intent(context, DenaliContextEngineService.class));
   }
}
