/*
 * Starts and controls the engine's configuration: Start builds a DenaliContextEngineConfiguration
 * under this object's monitor. It starts plugins only if the configuration file was read, then
 * wakes waiting threads. The plugin enable/disable methods block in waitForConfiguration until the
 * configuration exists, then delegate to it. A repeating alarm acts as a heartbeat and is
 * scheduled only when the engine runs as the service; Stop and OnLowMemory only log.
 */
package com.qualcomm.denali.contextEngineService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenaliContextEngineTask
{
   public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineTask.class);

   private Context context;

   /**
    * Assigned under this monitor in Start and stays null until then; waitForConfiguration waits on
    * it.
    */
   private DenaliContextEngineConfiguration configuration;

   public void Start(DenaliContextEngineService service, Context context)
   {
      LOG.debug("Start() called.");
      this.context = context;

   	LOG.info("Starting without AllJoyn daemon ...");
        
   	if (DeviceReady())
   	{
   	   synchronized (this)
		   {
			   // Assigned even when reading the file fails, so waiters are still released and
			   // later calls reach a configuration whose plugins were not started.
			   configuration = new DenaliContextEngineConfiguration(service, context);
			   if(configuration.ReadConfigurationFile())
			   {
		         configuration.StartPlugins();
	            LOG.debug("Started without Alljoyn");
			   }
			   // Wakes threads in waitForConfiguration whether or not the file was read.
			   notifyAll();
		   }
   	   // Only the service keeps itself running; an embedding component keeps the engine.
   	   if (context == service)
   	      StartHeartbeat();
   	}
   }

   public void Stop()
   {
	   LOG.debug("Stop() called." + new Date().toString());
   }

   public void OnLowMemory()
   {
	   LOG.warn("OnLowMemory() called." + new Date().toString());
   }

   /**
    * Returns true unconditionally, so Start always builds the configuration.
    */
   public boolean DeviceReady()
   {
	   LOG.debug("DeviceReady() called.");
   	return true;
   }

   /**
    * Relies on context set by Start. RTC_WAKEUP measures the trigger in wall-clock time and wakes
    * the device to deliver the broadcast to AlarmReceiver.
    */
   public void StartHeartbeat()
   {
	   LOG.info("StartHeartbeat() called.");
	   
	   // update context engine heartbeat every 15 minutes
	   Intent i = new Intent(context, AlarmReceiver.class);
	   PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	   AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	   // The first alarm fires after 15 minutes and then repeats
	   // about every 15 minutes; inexact lets the system batch it. The same PendingIntent (request
	   // code 0) replaces any earlier alarm instead of adding another.
	   am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
   }

   /**
    * In the service these run on the Denali thread after Start has returned, so configuration is
    * already set and the wait returns at once.
    */
   public void enablePlugins(List<String> plugins)
   {
      waitForConfiguration();
      configuration.enablePlugins(plugins);
   }

   public void disablePlugins(List<String> plugins)
   {
      waitForConfiguration();
      configuration.disablePlugins(plugins);
   }

   public void disablePluginsAndDropDatabase(List<String> plugins)
   {
      waitForConfiguration();
      configuration.disablePluginsAndDropDatabase(plugins);
   }

   /**
    * Loops to cover spurious wakeups; on interruption it restores the flag and returns, leaving
    * configuration possibly still null.
    */
   private void waitForConfiguration()
   {
      try
      {
         synchronized (this)
         {
            while (configuration == null)
               wait();
         }
      }
      catch (InterruptedException ie)
      {
         Thread.currentThread().interrupt();
      }
   }
}
