package com.qualcomm.denali.contextEngineService;

/**
 * The example plugin's compute task.
 */
public class ComputeTask extends DenaliContextEngineRecurringTask {

	@Override
	public boolean Run() {
		LOG.debug("ComputeTask.Run()");
		return true;
	}
}
