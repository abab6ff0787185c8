/*
 * Keeps a weak reference to the currently shown Android Activity and tells each registered
 * ActivityListener about it, along with whether the sensor monitor is available. The constructor
 * subscribes the tracker to the SensorMonitor, so sensor events arrive through
 * onSensorStateChanged. That path and setActivity both end in notifyListeners, passing the current
 * activity (possibly null) and the monitor's availability.
 */
package com.zalsavo.faar.service.activity;

import android.app.Activity;

import com.zalsavo.faar.service.location.sensors.SensorMonitor;
import com.zalsavo.faar.service.util.ListenerList;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the current activity by wrapping sensor monitor and storing a weak reference to the activity
 */
public class ActivityTracker extends ListenerList<ActivityListener> implements SensorMonitor.Listener {
    private final SensorMonitor sensorMonitor;
    private static final Logger log = LoggerFactory.getLogger(ActivityTracker.class);
    /**
     * Weak, so the tracker does not keep an activity alive by itself; get() returns null once the
     * activity is collected, which every method here treats as no activity.
     */
    private WeakReference<Activity> activityRef;

    public ActivityTracker(final SensorMonitor sensors) {
        this.sensorMonitor = sensors;

        // Forward sensor change events...
        this.sensorMonitor.addListener(this);
    }

    @Override
    public final void onSensorStateChanged() {
        Activity act = null;
        if (this.activityRef != null) {
            act = this.activityRef.get();
        }

        // act is null both when no activity was set and when the referenced one has been
        // collected.
        this.notifyListeners(act, this.sensorMonitor.isAvailable());
    }

    public final boolean isActivityVisible() {
        // True only when an activity is set, still reachable, and sensors are available.
        return this.activityRef != null
                && this.activityRef.get() != null && this.sensorMonitor.isAvailable();
    }

    public final synchronized void setActivity(final Activity activity) {
        if (activity == null) {
            log.debug("Activity changed to null");
            this.activityRef = null;
        }
        else {
            log.debug("Activity changed to {}", activity.getClass().getName());
            this.activityRef = new WeakReference<Activity>(activity);
        }
        // Listeners receive the argument itself, so a null activity is reported as null.
        this.notifyListeners(activity, this.sensorMonitor.isAvailable());
    }

    private void notifyListeners(final Activity act, final boolean sensorsOn) {
        for (ActivityListener listener : this) {
            // Each listener is called inside its own try, so one that throws is logged and the
            // remaining listeners are still notified.
            try {
                listener.activityChange(act, sensorsOn);
            } catch (Exception ex) {
                log.error("Activity listener failed", ex);
            }
        }
    }

}
