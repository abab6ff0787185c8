/*
 * Turns one interval into the three delays ThrottledTask needs: the base, the step per multiplier
 * unit, and the retry cap.
 */
package com.ralrelix.android.tasks;

import com.ralrelix.android.scheduling.PreferenceStore;
import com.ralrelix.android.scheduling.TaskScheduler;

/**
 * A throttled task with an explicit interval.
 */
public abstract class IntervalTask extends ThrottledTask {
  private long interval;

  public IntervalTask(PreferenceStore prefs, TaskScheduler scheduler) {
    // With no name, PersistentTask.getName falls back to the class's simple name.
    this(prefs, scheduler, null, 90000000L);
  }

  public IntervalTask(PreferenceStore prefs, TaskScheduler scheduler, String name, long interval) {
    super(prefs, scheduler, name);
    this.interval = interval;
  }

  @Override
  protected final long baseInterval() {
    return interval;
  }

  @Override
  protected final long stepInterval() {
    // With the default 90,000,000 the step is 7,500,000.
    return interval / 12;
  }

  @Override protected final long retryInterval() {
    // With the default interval this is at most 3,600,000, even when failures make backoffDelay
    // larger.
    return Math.min(backoffDelay(), interval / 25);
  }
}
