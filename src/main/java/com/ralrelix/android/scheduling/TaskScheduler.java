package com.ralrelix.android.scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Runs jobs: each is scheduled at its nextRunTime() as an alarm whose dest is the job's name, run off
* the main thread when the alarm fires, and then scheduled again.
* */
public class TaskScheduler {
  private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);
  private final AlarmScheduler alarmScheduler;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  // AlarmScheduler holds its listeners weakly; these are the strong references.
  private final Map<String, AlarmScheduler.AlarmListener> listeners =
      new HashMap<String, AlarmScheduler.AlarmListener>();

  public TaskScheduler(AlarmScheduler alarmScheduler) {
    this.alarmScheduler = alarmScheduler;
  }

  public final synchronized void schedule(final Job job) {
    AlarmScheduler.AlarmListener listener = new AlarmScheduler.AlarmListener() {
      @Override public void onAlarm() {
        executor.execute(new Runnable() {
          @Override public void run() {
            LOG.debug("running " + job.getName());
            job.run();
            schedule(job);
          }
        });
      }
    };
    listeners.put(job.getName(), listener);
    alarmScheduler.schedule(job.nextRunTime(), job.getName(), listener, job.getName());
  }
}
