package com.qualcomm.denali.contextEngineService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugins that the configuration file names, and their database. Created by the task on the
 * Denali thread; all its methods run there, and it calls each running plugin's process() there at
 * the time the plugin asks for.
 */
public class DenaliContextEngineConfiguration implements DenaliDBNotifier
{
   public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineConfiguration.class);

   /**
    * Asset with one plugin a line: its name, its class and key=value configuration pairs,
    * separated by white space; blank lines and lines starting with # are skipped.
    */
   public static final String CONFIGURATION_FILE = "denali/plugins.conf";

   private final DenaliContextEngineService service;

   private final Context context;

   private final DenaliDBAdapter dbAdapter;

   // configured plugin classes and configurations by name, in file order
   private final LinkedHashMap<String, String> pluginClasses = new LinkedHashMap<String, String>();
   private final HashMap<String, String[][]> pluginConfigs = new HashMap<String, String[][]>();

   // started plugins by name
   private final LinkedHashMap<String, DenaliContextEnginePlugin> running = new LinkedHashMap<String, DenaliContextEnginePlugin>();

   // Handler of the Denali thread. runOnDenaliThread() can't be used from here, because it waits
   // for readiness, which is marked only after the task's Start() returns.
   private final Handler handler = new Handler();

   private final Runnable processRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         ProcessPlugins();
      }
   };

   public DenaliContextEngineConfiguration(DenaliContextEngineService service, Context context)
   {
      this.service = service;
      this.context = context;
      dbAdapter = new DenaliDBAdapter(context, this);
   }

   /**
    * @return false when the configuration file can't be read or has a line without a class or a
    *         pair without "="
    */
   public boolean ReadConfigurationFile()
   {
      BufferedReader reader = null;
      try
      {
         reader = new BufferedReader(new InputStreamReader(context.getAssets().open(
               CONFIGURATION_FILE), "UTF-8"));
         String line;
         while ((line = reader.readLine()) != null)
         {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
               continue;
            String[] fields = line.split("\\s+");
            if (fields.length < 2)
            {
               LOG.error("No plugin class in configuration line: " + line);
               return false;
            }
            String[][] config = new String[fields.length - 2][];
            for (int i = 2; i < fields.length; i++)
            {
               config[i - 2] = fields[i].split("=", 2);
               if (config[i - 2].length != 2)
               {
                  LOG.error("No key=value pair in configuration line: " + line);
                  return false;
               }
            }
            pluginClasses.put(fields[0], fields[1]);
            pluginConfigs.put(fields[0], config);
         }
         LOG.debug("Read configuration of " + pluginClasses.keySet());
         return true;
      }
      catch (IOException ioe)
      {
         LOG.error("Can't read configuration file " + CONFIGURATION_FILE, ioe);
         return false;
      }
      finally
      {
         try
         {
            if (reader != null)
               reader.close();
         }
         catch (IOException ioe)
         {
            LOG.warn("Can't close configuration file.");
         }
      }
   }

   /**
    * Opens the database, starts every configured plugin and queues their first process().
    */
   public void StartPlugins()
   {
      dbAdapter.open();
      for (String name : pluginClasses.keySet())
         StartPlugin(name);
      handler.post(processRunnable);
   }

   private void StartPlugin(String name)
   {
      try
      {
         DenaliContextEnginePlugin plugin = (DenaliContextEnginePlugin) Class.forName(
               pluginClasses.get(name)).newInstance();
         service.registerPlugin(name, plugin);
         plugin.init(context, dbAdapter);
         plugin.setConfig(pluginConfigs.get(name));
         plugin.start();
         running.put(name, plugin);
         LOG.info("Started plugin " + name);
      }
      catch (Exception e)
      {
         LOG.error("Can't start plugin " + name, e);
         service.unregisterPlugin(name);
      }
   }

   /**
    * Lets each running plugin process, and queues the next call at the earliest time they return.
    */
   void ProcessPlugins()
   {
      handler.removeCallbacks(processRunnable);
      if (running.isEmpty())
         return;
      long nextMS = Long.MAX_VALUE;
      for (DenaliContextEnginePlugin plugin : running.values())
         nextMS = Math.min(nextMS, plugin.process());
      // a task runs once the time is past its next run time
      handler.postDelayed(processRunnable, Math.max(0, nextMS - System.currentTimeMillis()) + 1);
   }

   public void enablePlugins(List<String> plugins)
   {
      for (String name : plugins)
      {
         if (running.containsKey(name))
            LOG.warn("Plugin " + name + " is running already.");
         else if (!pluginClasses.containsKey(name))
            LOG.warn("Plugin " + name + " is not configured.");
         else
            StartPlugin(name);
      }
      ProcessPlugins();
   }

   public void disablePlugins(List<String> plugins)
   {
      for (String name : plugins)
      {
         DenaliContextEnginePlugin plugin = running.remove(name);
         if (plugin == null)
         {
            LOG.warn("Plugin " + name + " is not running.");
            continue;
         }
         plugin.stop();
         service.unregisterPlugin(name);
         LOG.info("Stopped plugin " + name);
      }
   }

   /**
    * Drops the whole database, the data of plugins that keep running included, and opens it
    * anew.
    */
   public void disablePluginsAndDropDatabase(List<String> plugins)
   {
      disablePlugins(plugins);
      dbAdapter.close();
      dbAdapter.drop();
      dbAdapter.open();
   }

   /**
    * Tells the clients by a broadcast within the application.
    */
   @Override
   public void DatabaseChanged(String component)
   {
      LOG.debug("DatabaseChanged(): " + component);
      Intent intent = new Intent(DenaliContextEngineServiceConstants.ActionDatabaseChanged);
      intent.putExtra(DenaliContextEngineServiceConstants.ExtraComponent, component);
      // the service is not exported, so its clients are in this application
      intent.setPackage(context.getPackageName());
      context.sendBroadcast(intent);
   }
}
