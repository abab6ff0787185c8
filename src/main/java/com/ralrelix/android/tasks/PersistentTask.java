/*
 * Keeps a task's last run, failure count and run-now flag in PreferenceStore under keys prefixed
 * with the task name. Each value is loaded on first use and cached in a boxed field, where null
 * means not yet read. nextRunTime picks the earliest of "now" when run-now is set, the failure
 * backoff after the last run, or the subclass's computeNextRun. execute stamps the run and clears
 * the flag before doWork. onSuccess and onError reset or raise the failure count and notify the
 * observer.
 */
package com.ralrelix.android.tasks;

import com.ralrelix.android.scheduling.Job;
import com.ralrelix.android.scheduling.PreferenceStore;
import com.ralrelix.android.scheduling.TaskScheduler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PersistentTask extends Job {
  private static final Logger LOG = LoggerFactory.getLogger(PersistentTask.class);

  private PreferenceStore prefs;
  private String name;
  private TaskScheduler scheduler;
  private Long lastRun;
  private Boolean runNow;
  private Integer failures;
  private TaskObserver observer;

  public PersistentTask(PreferenceStore prefs, TaskScheduler scheduler, String name) {
    this.prefs = prefs;
    this.scheduler = scheduler;
    this.name = name;
  }

  protected final TaskObserver getObserver() {
    return observer;
  }

  public final void setObserver(TaskObserver observer) {
    this.observer = observer;
  }

  @Override public final String getName() {
    return name != null ? name : getClass().getSimpleName();
  }

  private String key(String key) {
    // Two tasks with the same name share stored state.
    return getName() + "_" + key;
  }

  public final synchronized void incrementFailures() {
    setFailures(getFailures() + 1);
    // Unlike onSuccess and onError, this notifies without checking for a null observer.
    observer.onStateChanged();
  }

  public final long getLastRun() {
    if (lastRun == null) {
      lastRun = prefs.getLong(key("LAST_RUN"), 0);
    }
    return lastRun;
  }

  protected final void setLastRun(long lastRun) {
    this.lastRun = lastRun;
    prefs.putLong(key("LAST_RUN"), lastRun);
  }

  private int getFailures() {
    if (failures == null) {
      failures = prefs.getInt(key("FAILURES"));
    }
    return failures;
  }

  private void setFailures(int failures) {
    this.failures = failures;
    prefs.putInt(key("FAILURES"), failures);
  }

  public long nextRunTime() {
    if (runNow == null) {
      runNow = prefs.getBoolean(key("RUN_NOW"));
    }
    return runNow ? System.currentTimeMillis()
        : Math.min(getLastRun() + backoffDelay(), computeNextRun());
  }

  @Override public final void execute() throws Exception {
    // Recorded before doWork, so a run that throws still counts as having run.
    setLastRun(System.currentTimeMillis());
    runNow = false;
    prefs.resetBoolean(key("RUN_NOW"));
    doWork();
  }

  public abstract void doWork() throws Exception;

  protected abstract long computeNextRun();

  /*
  * Returns the backoff delay in milliseconds, growing with the number of failures.
  * */
  protected final long backoffDelay() {
    int failures = getFailures();
    // effectively never
    if (failures == 0) return 4611686018427387903L;

    // one minute times 3 to the power of the failure count, capped at 8
    long delay = TimeUnit.MINUTES.toMillis(1);
    for (int i = 0; i < Math.min(8, failures); i++) {
      // One failure gives 180,000 ms, two give 540,000, and eight or more stay at 393,660,000.
      delay = delay * 3;
    }

    return delay;
  }

  protected abstract long retryInterval();

  protected final long currentTime() {
    return System.currentTimeMillis();
  }

  @Override protected final void onSuccess() {
    LOG.debug(getName() + " finished");
    setFailures(0);
    if (observer != null) {
      observer.onStateChanged();
    }
  }

  @Override protected final void onError(Throwable t) {
    LOG.debug(getName() + " failed ", t);
    setFailures(getFailures() + 1);
    if (observer != null) {
      observer.onStateChanged();
    }
  }
}
