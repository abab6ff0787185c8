package com.qualcomm.denali.contextEngineService;

/**
 * The example plugin's data logging task.
 */
public class DataLoggerTask extends DenaliContextEngineRecurringTask {

	@Override
	public boolean Run() {
		LOG.debug("DataLoggerTask.Run()");
		return true;
	}
}
