package com.zalsavo.faar.service;

import com.ralrelix.android.scheduling.AlarmScheduler;
import com.zalsavo.faar.service.location.LocationMonitorControl;
import com.zalsavo.faar.service.location.LocationMode;

/**
 * The monitor's fail-safe wake-up: an alarm at the end of each cycle's wait that wakes the monitor
 * even when the device slept through the wait.
 */
public class LocationRequest implements AlarmScheduler.AlarmListener {

    private final AlarmScheduler alarmScheduler;
    private LocationMonitorControl listener;

    public LocationRequest(AlarmScheduler alarmScheduler) {
        this.alarmScheduler = alarmScheduler;
    }

    public final void setListener(LocationMonitorControl listener) {
        this.listener = listener;
    }

    public final void schedule(long interval, LocationMode mode) {
        this.alarmScheduler.schedule(System.currentTimeMillis() + interval, "faar.location." + mode,
                this, "location fail-safe wake-up");
    }

    @Override
    public final void onAlarm() {
        if (this.listener != null) {
            this.listener.wakeUp();
        }
    }
}
