/*
 * Drives the location providers as sensors for the monitor. start registers a receiver for
 * provider changes, which passes each broadcast first to the SensorMonitor listeners and then to
 * the SensorListeners. stop unregisters it and releases the sensors at once. enable has every
 * enabled provider send continuous updates to the LocationSource and cancels any pending release;
 * schedule posts that release on a main-thread handler for a wall-clock time. The started and
 * listening flags are guarded by the instance lock, which the release runnable takes as well.
 */
package com.zalsavo.faar.service.location.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.zalsavo.faar.service.location.LocationSource;
import com.zalsavo.faar.service.util.ListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The location providers as sensors: while started it watches providers being turned on and off;
 * enable() has the enabled providers deliver fixes to the location source until the time that
 * schedule() sets for their release.
 */
public class SensorRegistry implements SensorMonitor {

    private static final Logger log = LoggerFactory.getLogger(SensorRegistry.class);

    private final Context context;
    private final LocationManager locationManager;
    private final LocationSource locationSource;
    /**
     * The release always runs on the main thread, whichever thread called schedule.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ListenerList<SensorListener> sensorListeners = new ListenerList<SensorListener>();
    private final ListenerList<SensorMonitor.Listener> monitorListeners =
            new ListenerList<SensorMonitor.Listener>();
    private boolean started = false;
    /**
     * True once at least one provider has been registered, and false again after release.
     */
    private boolean listening = false;

    /**
     * A single shared runnable lets removeCallbacks cancel exactly this posting. It takes the
     * instance lock because the handler runs it outside the synchronized methods.
     */
    private final Runnable release = new Runnable() {
        @Override
        public void run() {
            synchronized (SensorRegistry.this) {
                if (SensorRegistry.this.listening) {
                    log.debug("Releasing location sensors");
                    // removeUpdates for this listener ends its registration with every provider at
                    // once.
                    SensorRegistry.this.locationManager.removeUpdates(SensorRegistry.this.locationSource);
                    SensorRegistry.this.listening = false;
                }
            }
        }
    };

    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (SensorMonitor.Listener listener : monitorListeners) {
                listener.onSensorStateChanged();
            }
            for (SensorListener listener : sensorListeners) {
                listener.wakeUp();
            }
        }
    };

    public SensorRegistry(Context context, LocationSource locationSource) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationSource = locationSource;
    }

    public final void register(SensorListener listener) {
        this.sensorListeners.add(listener);
    }

    @Override
    public final void addListener(SensorMonitor.Listener listener) {
        this.monitorListeners.add(listener);
    }

    @Override
    public final boolean isAvailable() {
        return !this.locationManager.getProviders(true).isEmpty();
    }

    public final synchronized void start() {
        // The started flag keeps the receiver registered at most once and unregisters it only if
        // it is registered; unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        if (!this.started) {
            this.context.registerReceiver(this.providerReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            this.started = true;
        }
    }

    public final synchronized void stop() {
        if (this.started) {
            this.context.unregisterReceiver(this.providerReceiver);
            this.started = false;
        }
        // Any pending release is cancelled and then run at once on the calling thread. The
        // intrinsic lock is reentrant, so the runnable's synchronized block does not block here.
        this.handler.removeCallbacks(this.release);
        this.release.run();
    }

    public final synchronized void enable() {
        // A pending release is cancelled first, so sensors that are already on stay on until the
        // next schedule.
        this.handler.removeCallbacks(this.release);
        // While already listening, a provider switched on since then is not added until a release
        // and a new enable.
        if (!this.listening) {
            try {
                for (String provider : this.locationManager.getProviders(true)) {
                    this.locationManager.requestLocationUpdates(provider, 0L, 0f,
                            this.locationSource, Looper.getMainLooper());
                    // This is set inside the loop, so with no enabled provider listening stays
                    // false. A SecurityException after the first provider leaves listening true
                    // with only some providers registered.
                    this.listening = true;
                }
            } catch (SecurityException e) {
                log.warn("Location permission missing", e);
            }
        }
    }

    /**
     * Releases the sensors at the given wall-clock time, unless enable() comes first.
     */
    public final synchronized void schedule(long time) {
        this.handler.removeCallbacks(this.release);
        // The delay is the target minus the current time, floored at zero. A target 45000 ms ahead
        // gives a 45 s delay, and a past target runs on the handler's next turn. Because the
        // target is wall-clock time and the handler waits by uptime, a clock change does not move
        // a release that is already posted.
        this.handler.postDelayed(this.release, Math.max(0L, time - System.currentTimeMillis()));
    }
}
