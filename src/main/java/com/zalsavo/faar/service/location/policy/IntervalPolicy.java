package com.zalsavo.faar.service.location.policy;

import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;

/**
 * The monitor's update intervals, chosen by the allowable battery consumption (MEDIUM at first).
 */
public class IntervalPolicy {

    private volatile AllowableLocationBatteryConsumptionInternal mode =
            AllowableLocationBatteryConsumptionInternal.MEDIUM;

    public final void setAllowableBatteryConsumption(
            AllowableLocationBatteryConsumptionInternal mode) {
        this.mode = mode;
    }

    /** The regular wait between two updates, in milliseconds. */
    public final long baseInterval() {
        switch (this.mode) {
            case HIGH:
                return 30000L;
            case LOW:
                return 300000L;
            default:
                return 60000L;
        }
    }

    /** The longest wait that capping or scaling may reach, in milliseconds. */
    public final long maxInterval() {
        switch (this.mode) {
            case HIGH:
                return 300000L;
            case LOW:
                return 1800000L;
            default:
                return 600000L;
        }
    }
}
