package com.qualcomm.denali.contextEngineService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is designed to handle recurring tasks for Denali Context Engine
 * plugins.  The class provides the logic to run a recurring task at a specific
 * time of day, every day.  There is the option to quickly start and stop
 * recurring tasks as needed.
 */
public class DenaliContextEngineRecurringTask {
	// Logger
	public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineRecurringTask.class);
	
	// Time-Based Member vars
	/**
	 * Time of day to run task (milliseconds since midnight)
	 * If this value is set to -1, this task will be run immediately when started.
	 */
	public long _taskRunTimeParam = 0;
	public long _taskRunIntervalMS = 24*60*60*1000;	// 24 hours
	// the task retry delay (applied if Run() returns false)
	public long _taskRetryDelayMS = 2*60*60*1000;	// 2 hours
	
	// when the next repetition of this task is scheduled (unix time in MS)
	private long nextRunTimeMS = -1;
		
	// Public methods
	/**
	 * Starts the scheduler for this task.
	 */
	public void Start() {
		if (isRunning()) {
			LOG.warn("Start() called on already running task.");
			return;
		}
		
		LOG.debug("Start()");

		// set the time to run task
		if (-1 == _taskRunTimeParam) {
			// run immediately
			nextRunTimeMS = 0;
			LOG.debug("First scheduled run: immediately");
		}
		else {
			// run at a specified daily time
			long nowMS = System.currentTimeMillis();
			// get the current date, set to midnight
			Date runDate = new Date(nowMS);
			// The setters use the local time zone and leave the milliseconds as they are.
			runDate.setHours(0);
			runDate.setMinutes(0);
			runDate.setSeconds(0);
			// get the unix time of the next run date with added milliseconds
			nextRunTimeMS = runDate.getTime();
			// A param of 10,800,000 schedules 03:00 local time.
			nextRunTimeMS += _taskRunTimeParam;
			// if the time has past, add the task run interval (usually 1 day)
			// this does not take into account daylight savings time problems
			while (nextRunTimeMS < nowMS) {
				nextRunTimeMS += _taskRunIntervalMS;
			}
			
			// log the first scheduled run
			Date scheduledRunDate = new Date(nextRunTimeMS);
			LOG.debug("First scheduled run: " + scheduledRunDate.toGMTString() + " (" + nextRunTimeMS + "ms unix time)");
		}

	}
	
	/**
	 * Allows the scheduler to process (giving it a chance to run the task if needed).
	 * You should call this method periodically.
	 * @return the time the next scheduled task will execute (unix time in MS), -1 if stopped
	 */
	public long ProcessTask() {
		// check if we are running and passed the run time
		if (isRunning() && System.currentTimeMillis() > nextRunTimeMS) {
			// run the task, check for success
			if (Run()) {
				LOG.debug("Run successful.");
				// schedule the next regular run
				nextRunTimeMS = System.currentTimeMillis() + _taskRunIntervalMS;
			}
			else {
				LOG.warn("Run did not complete.  Retry!");
				// schedule the next run from the retry delay
				nextRunTimeMS = System.currentTimeMillis() + _taskRetryDelayMS;
			}
		}
		
		// log the next scheduled run, 
		Date scheduledRunDate = new Date(nextRunTimeMS);
		LOG.debug("Next scheduled run: " + scheduledRunDate.toGMTString() + " (" + nextRunTimeMS + "MS unix time)");
		
		return nextRunTimeMS;
	}
	
	/**
	 * Stop the scheduler for this task.
	 */
	public void Stop() {
		if (!isRunning()) {
			LOG.warn("Stop() called on already stopped task.");
			return;
		}

		LOG.debug("Stop()");
		// -1 is the stopped marker tested by isRunning.
		nextRunTimeMS = -1;
	}
		
	/**
	 * @return true if the scheduler is running.  false if it has been stopped.
	 */
	public boolean isRunning() {
		return (nextRunTimeMS >= 0);
	}
	
	/**
	 * This is the method that gets called when the scheduler wants the task to run.  Override this
	 * method to do the task's work.
	 * 
	 * @return true if the run was successful.  false if it wasn't (and should be tried again later)
	 */
	public boolean Run() {
		LOG.error("Generic Run() called.  Did you forget to override Run() in your implementation?");
		// Returning true reschedules at the full interval instead of the retry delay.
		return true;
	}
	
}
