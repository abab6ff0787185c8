package com.zalsavo.faar.service.location.sensors;

/**
 * Whether the device's location sensors can give fixes, and who hears when that changes.
 */
public interface SensorMonitor {

    boolean isAvailable();

    void addListener(Listener listener);

    interface Listener {
        void onSensorStateChanged();
    }
}
