package com.zalsavo.faar.service.location;

import android.location.Location;

/**
 * The last location fix.
 */
public class LocationProcessor {

    private Location lastLocation;

    public final synchronized Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * Returns false for the last fix seen again (no newer time, same position).
     */
    public final synchronized boolean update(Location location) {
        if (this.lastLocation != null && location.getTime() <= this.lastLocation.getTime()
                && location.distanceTo(this.lastLocation) == 0) {
            return false;
        }
        this.lastLocation = location;
        return true;
    }
}
