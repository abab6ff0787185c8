package com.ralrelix.android.tasks;

import com.ralrelix.android.scheduling.PreferenceStore;
import com.ralrelix.android.scheduling.TaskScheduler;

/**
 * A task whose delay grows with the observer's multiplier, capped by the backoff delay.
 */
public abstract class ThrottledTask extends PersistentTask {

  public ThrottledTask(PreferenceStore prefs, TaskScheduler scheduler, String name) {
    super(prefs, scheduler, name);
  }

  @Override protected final long computeNextRun() {
    long lastRun = getLastRun();
    // With no stored run, lastRun is backdated so the first run lands defaultDelay from now. For
    // example, now=1000, default=100 and bounded=300 give lastRun=800 and a next run at 1100.
    if (lastRun == 0) {
      lastRun = currentTime() + defaultDelay() - boundedDelay();
      setLastRun(lastRun);
    }
    return lastRun + boundedDelay();
  }

  protected abstract long baseInterval();

  protected abstract long stepInterval();

  protected long defaultDelay() {
    // delay before the first run; defaults to the bounded delay
    return boundedDelay();
  }

  private long boundedDelay() {
    // Computed as base + step × multiplier, capped by backoffDelay. An observer must be set before
    // this is called.
    return Math.min((long) (baseInterval() + (stepInterval() * getObserver().getMultiplier())),
        backoffDelay());
  }
}
