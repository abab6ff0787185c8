package com.qualcomm.denali.contextEngineService;

import android.content.Context;

/**
 * A plugin of the context engine. The configuration creates it, then calls init(), setConfig()
 * and start() on the Denali thread, and calls process() again at the time it returns.
 */
public interface DenaliContextEnginePlugin
{
   void init(Context context, DenaliDBAdapter dbAdapter);

   void start();

   void stop();

   /**
    * Each entry is a {key, value} pair.
    */
   void setConfig(String[][] config);

   /**
    * Runs the work that is due and returns when process() is due next (unix time in ms).
    */
   long process();
}
