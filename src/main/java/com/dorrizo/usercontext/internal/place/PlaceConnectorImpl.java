/*
 * Exposes place operations by delegating to the processor layer in two ways. Operations that
 * report through a callback (latest place events, private place create, update, delete and list,
 * organization places, private points of interest) first pass authenticate, then build a fresh
 * request from the request factory with the processors it needs and let that request answer the
 * callback. Monitoring switches, battery mode and monitor filters act at once, without
 * authentication, on the interval policy, geofence processor and filter set captured at
 * construction. The constructor also subscribes the given place and place-event listeners to the
 * factory's notifiers.
 */
package com.dorrizo.usercontext.internal.place;

import com.zalsavo.faar.service.ProcessorFactory;
import com.zalsavo.faar.service.location.policy.IntervalPolicy;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.internal.place.privateapi.InternalPlaceConnector;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventListener;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceListener;
import com.dorrizo.usercontext.privateapi.InternalContextConnector;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceConnectorImpl extends InternalContextConnector implements InternalPlaceConnector {

    private static final Logger log = LoggerFactory.getLogger(PlaceConnectorImpl.class);

    /**
     * Interval policy from the factory; this class uses it only to set the battery consumption
     * mode.
     */
    private IntervalPolicy batteryConsumption;
    /**
     * Captured once; its runnable flag backs the monitoring start, stop and query methods, and its
     * background flag backs the background variants. The request-building methods fetch the
     * geofence processor from the factory again instead of using this field.
     */
    private GeofenceProcessor geofenceProcessor;
    
    /**
     * Filter set obtained from the factory, so filters added here land in the set the factory
     * hands out rather than in a private copy.
     */
    private PlaceMonitorFilterSet placeMonitorFilters;

    public PlaceConnectorImpl(ProcessorFactory processorFactory,
                              RequestFactory requestFactory,
                              UserContextPlaceListener placeNotifier,
                              UserContextPlaceEventListener placeEventNotifier) {
        super(processorFactory, requestFactory);
        this.batteryConsumption = processorFactory.getIntervalPolicy();
        this.geofenceProcessor = processorFactory.getGeofenceProcessor();
        this.placeMonitorFilters = processorFactory.getPlaceMonitorFilterSet();

        // require place change and place event notifications
        getProcessorFactory().getPlaceNotifier().addListener(placeNotifier);
        // The place listener is registered first, then the place-event listener; this class never
        // removes either.
        getProcessorFactory().getPlaceEventNotifier().addListener(placeEventNotifier);
    }

    @Override
    public void requestLatestPlaceEvents(Callback<List<PlaceEvent>> callback) {
        log.info("Call getLatestPlaceEvent");

        // The latest-events request is handed six processors: place event, location, place,
        // organization place, private place and geofence. That is more than any other request
        // here. If authenticate returns false, nothing is built or executed.
        if (authenticate(callback)) {
            getRequestFactory().getLatestPlaceEventRequest(
                    getProcessorFactory().getPlaceEventProcessor(),
                    getProcessorFactory().getLocationProcessor(),
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getOrganizationPlaceProcessor(),
                    getProcessorFactory().getPrivatePlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .execute(callback);
        }
    }

    @Override
    public void createPlace(Place place, Callback<Place> callback) {
        // Create, update, delete and list of private places all build the same private-place
        // request from the place, private-place and geofence processors. They differ only in the
        // operation invoked on it, and each call builds a new request object.
        if (authenticate(callback)) {
            getRequestFactory().getPrivatePlaceRequest(
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getPrivatePlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .create(place, callback);
        }
    }

    @Override
    public void updatePlace(Place place, Callback<Place> callback) {
        if (authenticate(callback)) {
            getRequestFactory().getPrivatePlaceRequest(
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getPrivatePlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .update(place, callback);
        }
    }

    @Override
    public void deletePlace(Long placeId, Callback<Void> callback) {
        // The place is identified only by its id here, and the outcome is reported through a Void
        // callback.
        if (authenticate(callback)) {
            getRequestFactory().getPrivatePlaceRequest(
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getPrivatePlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .delete(placeId, callback);
        }
    }

    @Override
    public void allPlaces(Callback<List<Place>> callback) {
        if (authenticate(callback)) {
            getRequestFactory().getPrivatePlaceRequest(
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getPrivatePlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .getAll(callback);
        }
    }

    @Override
    public void allOrganizationPlaces(Callback<List<Place>> callback) {
        if (authenticate(callback)) {
            // Organization places use a separate request type paired with the organization-place
            // processor instead of the private-place one, and only getAll is offered.
            getRequestFactory().getOrganizationPlaceRequest(
                    getProcessorFactory().getPlaceProcessor(),
                    getProcessorFactory().getOrganizationPlaceProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .getAll(callback);
        }
    }

    @Override
    public void allPrivatePointsOfInterest(Callback<List<PrivatePointOfInterest>> callback) {
        if (authenticate(callback)) {
            // Points of interest need only their own processor plus the geofence processor, not
            // the general place processor.
            getRequestFactory().getPrivatePointOfInterestRequest(
                    getProcessorFactory().getPointOfInterestProcessor(),
                    getProcessorFactory().getGeofenceProcessor())
                    .getAll(callback);
        }
    }

    @Override
    public void setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal mode) {
        // Takes effect immediately on the interval policy; neither this method nor the monitoring
        // switches below require authentication.
        batteryConsumption.setAllowableBatteryConsumption(mode);
    }

    @Override
    public boolean isMonitoringPlaces() {
        // Monitoring state is the geofence processor's runnable flag. The result therefore
        // reflects changes made through start and stop here, or by any other holder of the same
        // processor.
        return geofenceProcessor.isRunnable();
    }

    @Override
    public void startMonitoringPlaces() {
        geofenceProcessor.setRunnable(true);
    }

    @Override
    public void stopMonitoringPlaces() {
        geofenceProcessor.setRunnable(false);
    }
    
    @Override
    public boolean isMonitoringPlacesInBackground() {
        // Background monitoring is a separate flag from runnable. Setting one here never changes
        // the other.
        return geofenceProcessor.isBackgroundEnabled();
    }
    
    @Override
    public void monitorPlacesInBackground() {
        geofenceProcessor.setBackgroundEnabled(true);
    }
    
    @Override
    public void dontMonitorPlacesInBackground() {
        geofenceProcessor.setBackgroundEnabled(false);
    }

    @Override
    public void addPlaceMonitorFilter(ContextPlaceMonitoringFilter filter) {
        // In this set's allowsPlace, only organization places are checked against filters; any
        // other kind of place is allowed regardless of the filters added.
        placeMonitorFilters.addFilter(filter);
    }
    
    @Override
    public void removePlaceMonitorFilter(ContextPlaceMonitoringFilter filter) {
        placeMonitorFilters.removeFilter(filter);
    }
}
