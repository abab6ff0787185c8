/*
 * Sample plugin driving two periodic tasks, a data logger and a compute task. init records the
 * plugin version, fills default settings and creates both tasks, so it must run before start,
 * stop, setConfig or process. start copies each task's interval, run-time and retry settings from
 * the config and starts it. setConfig overwrites settings and restarts the tasks when either is
 * running, and process combines both tasks' results.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExamplePluginImpl implements DenaliContextEnginePlugin
{
   public static final Logger LOG = LoggerFactory.getLogger(ExamplePluginImpl.class);

   /**
    * Class.toString gives "class " plus the fully qualified name; this string is the key used in
    * DataLoggerInfoTable.
    */
   private final String componentName;

   /**
    * Defaults are stored as Integers while setConfig stores Strings; getAsInteger in start
    * converts either form.
    */
   private final ContentValues config = new ContentValues();

   private DataLoggerTask dataLoggerTask;

   private ComputeTask computeTask;

   private DenaliDBAdapter dbAdapter;

   public ExamplePluginImpl()
   {
      componentName = this.getClass().toString();
   }

   @Override
   public void init(Context context, DenaliDBAdapter dbAdapter)
   {
      LOG.debug("init()");

      // Default configuration parameters ...
      config.put("computeIntervalMS", 1000 * 60 * 60 * 24);
      config.put("computeRunTime", 0);
      config.put("computeRetryIntervalMS", 1000 * 60 * 2);

      config.put("dataLoggerIntervalMS", 1000 * 60 * 30);
      config.put("dataLoggerRunTime", 0);
      // Key spelled exactly as start reads it; setConfig must use this spelling to change the
      // retry delay.
      config.put("dataLoggereRetryIntervalMS", 1000 * 60 * 2);

      this.dbAdapter = dbAdapter;
      // Calling init again with the same version leaves the stored row unchanged.
      this.dbAdapter.recordComponentVersion(componentName, "1.0.0a1");

      dataLoggerTask = new DataLoggerTask();
      computeTask = new ComputeTask();
   }

   @Override
   public void start()
   {
      LOG.debug("start()");

      dataLoggerTask._taskRunIntervalMS = config.getAsInteger("dataLoggerIntervalMS");
      dataLoggerTask._taskRunTimeParam = config.getAsInteger("dataLoggerRunTime");
      dataLoggerTask._taskRetryDelayMS = config.getAsInteger("dataLoggereRetryIntervalMS");
      dataLoggerTask.Start();

      computeTask._taskRunIntervalMS = config.getAsInteger("computeIntervalMS");
      computeTask._taskRunTimeParam = config.getAsInteger("computeRunTime");
      computeTask._taskRetryDelayMS = config.getAsInteger("computeRetryIntervalMS");
      computeTask.Start();
   }

   @Override
   public void stop()
   {
      LOG.debug("stop()");
      dataLoggerTask.Stop();
      computeTask.Stop();
   }

   @Override
   public void setConfig(String[][] parms)
   {
      LOG.debug("setConfig()");

      // Each inner array needs at least two entries: key first, value second, both trimmed.
      for (int p = 0; p < parms.length; p++)
      {
         config.put(parms[p][0].trim(), parms[p][1].trim());
      }

      // Check if we have to restart
      if (dataLoggerTask.isRunning() || computeTask.isRunning())
      {
         LOG.debug("Restarting plugin ...");

         // start() reads the new configuration into the tasks
         stop();
         start();
      }
   }

   @Override
   public long process()
   {
      // Example: 5,000 from one task and 60,000 from the other returns 5,000.
      return Math.min(dataLoggerTask.ProcessTask(), computeTask.ProcessTask());
   }

}
