package com.qualcomm.denali.contextEngineService;

/**
 * Told by DenaliDBAdapter when a component has stamped new data.
 */
public interface DenaliDBNotifier
{
   void DatabaseChanged(String component);
}
