/*
 * Turns fixes from Android's LocationManager into updates of the shared LocationProcessor, and
 * passes each fix it accepts to the GeofenceProcessor. Fixes arrive three ways: requestUpdate asks
 * each enabled provider for a single callback, delivered on the main looper to onLocationChanged;
 * update polls the providers' last known fixes; handle serves a queued PendingRequest by passing
 * on the stored fix even when it is not new. When no provider is enabled or the permission is
 * refused, the controller set through setController, if there is one, hears onLocationUnavailable.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixes from Android's LocationManager, handed to the location and geofence processors.
 */
public class LocationSource implements LocationListener {

    private static final Logger log = LoggerFactory.getLogger(LocationSource.class);

    private final LocationManager locationManager;
    private final LocationProcessor locationProcessor;
    private final GeofenceProcessor geofenceProcessor;
    /**
     * May stay null, and unavailable() then tells no one.
     */
    private LocationController controller;

    public LocationSource(Context context, LocationProcessor locationProcessor,
                          GeofenceProcessor geofenceProcessor) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationProcessor = locationProcessor;
        this.geofenceProcessor = geofenceProcessor;
    }

    public final void setController(LocationController controller) {
        this.controller = controller;
    }

    /**
     * Asks each enabled provider for one fresh fix.
     */
    public final void requestUpdate() {
        try {
            List<String> providers = this.locationManager.getProviders(true);
            // An empty list means every provider is off, so no callback would ever come; the
            // controller is told at once instead.
            if (providers.isEmpty()) {
                this.unavailable();
                return;
            }
            for (String provider : providers) {
                // With two providers both may answer, and LocationProcessor.update drops the
                // second answer if it has no newer time and the same position.
                this.locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            log.warn("Location permission missing", e);
            this.unavailable();
        }
    }

    /**
     * A regular cycle: the newest fix the providers hold, if it is new.
     */
    public final void update() {
        Location fix = this.lastKnown();
        // A poll often returns the same last-known fix as the previous cycle; the processor
        // rejects it, so places are not checked again against an unchanged fix.
        if (fix != null && this.locationProcessor.update(fix)) {
            this.geofenceProcessor.onLocation(fix);
        }
    }

    public final void handle(PendingRequest request) {
        log.debug("Handling {} request", request.getMode());
        // The stored fix is preferred, and the providers are polled only when no fix has been seen
        // yet.
        Location fix = this.locationProcessor.getLastLocation();
        if (fix == null) {
            fix = this.lastKnown();
        }
        if (fix != null) {
            // The result of update is ignored, so the geofence check runs even for a fix already
            // seen. That is what lets changed places be checked against the current position.
            this.locationProcessor.update(fix);
            this.geofenceProcessor.onLocation(fix);
        }
    }

    private Location lastKnown() {
        Location best = null;
        try {
            List<String> providers = this.locationManager.getProviders(true);
            if (providers.isEmpty()) {
                this.unavailable();
                return null;
            }
            for (String provider : providers) {
                Location fix = this.locationManager.getLastKnownLocation(provider);
                // The newest fix by time wins, whatever its accuracy: with a GPS fix at time 1000
                // and a network fix at 2000, the network fix is chosen.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            log.warn("Location permission missing", e);
            // If the exception comes partway through the loop, best may already hold a fix from an
            // earlier provider, and that fix is still returned.
            this.unavailable();
        }
        return best;
    }

    private void unavailable() {
        if (this.controller != null) {
            this.controller.onLocationUnavailable();
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // This receives the answers to requestSingleUpdate and applies the same check for a new
        // fix as update().
        if (this.locationProcessor.update(location)) {
            this.geofenceProcessor.onLocation(location);
        }
    }

    /**
     * This and the two callbacks below do nothing; SensorRegistry hears providers being switched
     * on and off through its broadcast receiver.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
