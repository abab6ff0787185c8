package com.zalsavo.faar.service.location.sensors;

/**
 * Woken when a location provider is turned on or off.
 */
public interface SensorListener {

    void wakeUp();
}
