package com.ralrelix.android.tasks;

import com.ralrelix.android.battery.BatteryMonitor;
import com.ralrelix.android.scheduling.PreferenceStore;
import com.ralrelix.android.scheduling.TaskScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Performs work only when on power.
* */
public abstract class ChargingTask extends IntervalTask {
  private final static Logger LOG = LoggerFactory.getLogger(ChargingTask.class);
  private BatteryMonitor batteryMonitor;

  /**
   * The byte argument is ignored.
   */
  public ChargingTask(PreferenceStore prefs, TaskScheduler scheduler,
      BatteryMonitor batteryMonitor, byte unused) {
    this(prefs, scheduler, batteryMonitor);
  }

  private ChargingTask(PreferenceStore prefs, TaskScheduler scheduler,
      BatteryMonitor batteryMonitor) {
    // 90000000 ms is 25 hours.
    super(prefs, scheduler, null, 90000000L);
    this.batteryMonitor = batteryMonitor;
  }

  @Override
  public final long nextRunTime() {
    long nextRun;

    // When unplugged, the next run is half of Long.MAX_VALUE, so adding it to a time in millis does
    // not overflow.
    if (batteryMonitor.isPluggedIn()) {
      LOG.trace("Plugged in");
      nextRun = super.nextRunTime();
    } else {
      LOG.trace("NOT plugged in");
      // effectively never
      nextRun = 4611686018427387903L;
    }

    return nextRun;
  }
}
