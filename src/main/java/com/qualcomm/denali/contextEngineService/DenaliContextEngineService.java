/*
 * Runs the context engine on its own thread named "Denali", either as a foreground Android service
 * or embedded in another component through startWithoutService. startLooper starts a thread whose
 * run() prepares a Looper and Handler and queues a startup message. Handling that message creates
 * and starts the task, then calls markReady. The public plugin calls block in waitUntilReady until
 * that flag is set, then post Runnables to the Handler, so task work happens on the Denali thread
 * in the order it was posted. A separate name-to-plugin map serves registerPlugin,
 * unregisterPlugin and getPlugin.
 */
package com.qualcomm.denali.contextEngineService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenaliContextEngineService extends Service implements Runnable
{

   public static final Logger LOG = LoggerFactory
         .getLogger(DenaliContextEngineService.class);
   /**
    * Created on the Denali thread when the startup message is handled; null before that, which is
    * why onDestroy and onLowMemory check it.
    */
   DenaliContextEngineTask task;

   // hash map for plugins
   private final HashMap<String, DenaliContextEnginePlugin> plugins = new HashMap<String, DenaliContextEnginePlugin>();

   /**
    * Either the service itself (onCreate) or the caller's application context
    * (startWithoutService); task.Start compares it with the service to decide whether to schedule
    * the heartbeat alarm.
    */
   Context context;

   /**
    * Putting a second plugin under an existing name replaces the first one.
    */
   public void registerPlugin(String name, DenaliContextEnginePlugin plugin)
   {
      plugins.put(name, plugin);
   }

   public void unregisterPlugin(String name)
   {
      plugins.remove(name);
   }

   /**
    * Returns null when nothing is registered under the name.
    */
   public DenaliContextEnginePlugin getPlugin(String name)
   {
      return plugins.get(name);
   }

   @Override
   public void onCreate()
   {
      // Because context is the service here, the task later schedules the heartbeat alarm.
      context = this;

      LOG.info("Service Denali starting.");
      // A notification with a non-zero id makes the service foreground; new Android wants a channel.
      Notification.Builder notification = new Notification.Builder(this)
            .setSmallIcon(android.R.drawable.stat_notify_sync);
      if (android.os.Build.VERSION.SDK_INT >= 26)
      {
         ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
               .createNotificationChannel(new NotificationChannel("denali", "Context engine",
                     NotificationManager.IMPORTANCE_MIN));
         notification.setChannelId("denali");
      }
      startForeground(1, notification.build());
      LOG.debug("Started as foreground service.");
      // Returns before the task exists; the task is built asynchronously when the Denali thread
      // handles the startup message.
      startLooper();
   }

   /**
    * Starts the engine inside another component instead of as a framework-started service; the
    * application context differs from this object, so no heartbeat alarm is scheduled, and the
    * returned binder is the same one onBind gives.
    */
   public LocalBinder startWithoutService(Context ctx)
   {
      context = ctx.getApplicationContext();
      LOG.debug("Started embedded.");
      startLooper();
      return binder;
   }

   @Override
   public void onDestroy()
   {
      LOG.debug("onDestroy() called");
      // Quitting the looper first stops any queued Runnables from running while the task is being
      // stopped.
      stopLooper();
      if (task != null)
      {
         task.Stop();
         // stopForeground(false) drops foreground state but leaves the notification posted; this
         // runs only when a task was created.
         stopForeground(false);
      }
      super.onDestroy();
   }

   @Override
   public void onLowMemory()
   {
      LOG.warn("onLowMemory() called");
      // notify the task
      if (task != null)
         task.OnLowMemory();
      super.onLowMemory();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      LOG.debug("Received start id " + startId + ": " + intent);

      /*
       * If we get killed, after returning from here, restart.
       */
      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      LOG.debug("onBind() called");
      return binder;
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      LOG.debug("onUnbind() called");
      // Returning false means onRebind is not called for later binds.
      return false;
   }

   /**
    * Gives clients in the same process direct access to this service instance.
    */
   public class LocalBinder extends Binder
   {
      public DenaliContextEngineService getService()
      {
         LOG.debug("LocalBinder.getService called.");
         return DenaliContextEngineService.this;
      }
   }

   private final LocalBinder binder = new LocalBinder();

   private Looper looper;

   private Handler handler;

   /**
    * Only starts a thread when no looper is recorded; looper itself is assigned later, inside
    * run() on the new thread.
    */
   public synchronized void startLooper()
   {
      if (looper == null)
      {
         Thread denaliThread = new Thread(this, "Denali");
         denaliThread.start();
      }
   }

   /**
    * Quitting makes Looper.loop return, so run() ends and the Denali thread finishes.
    */
   public synchronized void stopLooper()
   {
      if (looper != null)
      {
         looper.quit();
         handler = null;
      }
   }

   private static final int MESSAGE_STARTUP = 1;
   private static final int MESSAGE_RUNNABLE = 2;

   @Override
   public void run()
   {
      // prepare attaches a Looper to this thread; the no-argument Handler below binds to that
      // Looper.
      Looper.prepare();
      looper = Looper.myLooper();
      handler = new Handler()
      {
         @Override
         public final void handleMessage(Message message)
         {
            switch (message.what)
            {
            case MESSAGE_STARTUP:
               LOG.debug("Handler received MESSAGE_STARTUP.  Starting up.");
               // The task is created and started on the Denali thread, and only then does
               // markReady release callers blocked in waitUntilReady.
               task = new DenaliContextEngineTask();
               task.Start(DenaliContextEngineService.this, context);
               LOG.debug("Started DenaliContextEngineTask.");
               markReady();
               break;
            // obj holds the Runnable that runOnDenaliThread attached.
            case MESSAGE_RUNNABLE:
               ((Runnable) message.obj).run();
               break;
            default:
               super.handleMessage(message);
            }
         }
      };
      // Queued before Looper.loop starts, so it is the first message handled once the loop runs.
      handler.sendEmptyMessage(MESSAGE_STARTUP);
      LOG.debug("Sent MESSAGE_STARTUP message.");
      Looper.loop();
   }

   /**
    * Guarded by this object's monitor; set once by markReady and never cleared.
    */
   private boolean ready;

   /**
    * The while loop covers spurious wakeups; if interrupted, it restores the interrupt flag and
    * returns without waiting further.
    */
   private synchronized void waitUntilReady()
   {
      try
      {
         while (!ready)
            wait();
      }
      catch (InterruptedException ie)
      {
         Thread.currentThread().interrupt();
      }
   }

   final synchronized void markReady()
   {
      ready = true;
      // notifyAll wakes every caller waiting in waitUntilReady, not just one.
      notifyAll();
   }

   /**
    * The same list object is read later on the Denali thread, after this call has already
    * returned.
    */
   public void enablePlugins(final List<String> plugins)
   {
      waitUntilReady();
      runOnDenaliThread(new Runnable()
      {
         @Override
         public final void run()
         {
            task.enablePlugins(plugins);
         }
      });
   }

   public void disablePlugins(final List<String> plugins)
   {
      waitUntilReady();
      runOnDenaliThread(new Runnable()
      {
         @Override
         public final void run()
         {
            task.disablePlugins(plugins);
         }
      });
   }

   public void disablePluginsAndDropDatabase(final List<String> plugins)
   {
      waitUntilReady();
      runOnDenaliThread(new Runnable()
      {
         @Override
         public final void run()
         {
            task.disablePluginsAndDropDatabase(plugins);
         }
      });
   }

   public Context getContext()
   {
      return context;
   }

   /**
    * Returns as soon as the message is queued. Calling this on the Denali thread before markReady
    * would block that thread forever, because markReady runs there.
    */
   public void runOnDenaliThread(Runnable runnable)
   {
      waitUntilReady();
      Message msg = handler.obtainMessage(MESSAGE_RUNNABLE);
      msg.obj = runnable;
      handler.sendMessage(msg);
   }
}
