package com.zalsavo.faar.service.location.privateapi;

/**
 * How much battery location monitoring may use; more battery buys shorter update intervals.
 */
public enum AllowableLocationBatteryConsumptionInternal {
    LOW,
    MEDIUM,
    HIGH
}
