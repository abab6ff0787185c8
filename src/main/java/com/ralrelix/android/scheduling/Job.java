package com.ralrelix.android.scheduling;

/**
 * A unit of work that TaskScheduler runs at nextRunTime(): execute, then onSuccess, or onError
 * when execute throws.
 */
public abstract class Job {

  public abstract String getName();

  public abstract long nextRunTime();

  public abstract void execute() throws Exception;

  protected abstract void onSuccess();

  protected abstract void onError(Throwable t);

  public final void run() {
    try {
      execute();
    } catch (Throwable t) {
      onError(t);
      return;
    }
    onSuccess();
  }
}
