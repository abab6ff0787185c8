/*
 * Switches location monitoring on and off by starting and stopping the LocationMonitor thread
 * together with the SensorRegistry. enableMonitoring records the enabled flag and starts both only
 * while airplane mode is off, and onAirplaneModeChanged repeats that check. That path only ever
 * starts them; disableMonitoring clears the flag and stops both, while stopMonitoring and
 * onLocationUnavailable stop only the monitor thread.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;
import android.provider.Settings;

import com.zalsavo.faar.service.location.sensors.SensorRegistry;
import com.dorrizo.usercontext.internal.ContextListener;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService implements LocationController {
    private static final Logger log = LoggerFactory.getLogger(LocationService.class);

    private final Context context;
    private final LocationMonitor locationMonitor;
    private final SensorRegistry sensorRegistry;
    private boolean enabled = false;
    private final ArrayList<ContextListener> listeners;

    public LocationService(Context context, LocationMonitor locationMonitor, SensorRegistry sensorRegistry)
    {
        this.context = context;
        this.locationMonitor = locationMonitor;
        this.sensorRegistry = sensorRegistry;
        this.listeners = new ArrayList<ContextListener>();
    }

    public final void enableMonitoring() {
        log.debug("Location Monitoring Enabled");
        this.enabled = true;
        this.updateMonitoringState();
    }

    private void updateMonitoringState() {
        // Reads the system airplane-mode setting; a missing value defaults to 0, which counts as
        // airplane mode off.
        if (this.enabled && (Settings.System.getInt(this.context.getContentResolver(),
                "airplane_mode_on", 0) == 0)) {
            // The monitor's start() does nothing while it is already running, so repeated checks
            // do not start a second worker.
            this.locationMonitor.start();
            this.sensorRegistry.start();
        }
    }

    public final void disableMonitoring() {
        log.debug("Location Monitoring Disabled");
        this.enabled = false;
        this.locationMonitor.stop();
        this.sensorRegistry.stop();
    }

    public final void stopMonitoring() {
        this.locationMonitor.stopMonitoring();
    }

    @Override
    public final void onLocationUnavailable() {
        // Leaves the enabled flag and sensors as they are, so a later airplane-mode change
        // restarts the monitor if it is still enabled.
        this.locationMonitor.stop();
    }

    @Override
    public final void onAirplaneModeChanged() {
        this.updateMonitoringState();
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void clearListeners() {
        synchronized(this.listeners){
            for(ContextListener listener : this.listeners){
            }
        }
    }
}
