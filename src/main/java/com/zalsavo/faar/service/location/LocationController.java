package com.zalsavo.faar.service.location;

/**
 * Told when fixes can't be had and when airplane mode changes.
 */
public interface LocationController {

    void onLocationUnavailable();

    void onAirplaneModeChanged();
}
