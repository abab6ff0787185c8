/*
 * Declares the place connector's calls. The asynchronous ones answer through a Callback: latest
 * place events, creating, updating, deleting and listing the user's private places, and listing
 * organization places and private points of interest. The synchronous ones set battery use, switch
 * monitoring on and off in the foreground and in the background, and add or remove filters.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;

import java.util.List;

/**
 * The place connector's requests and monitoring controls.
 */
public interface InternalPlaceConnector {

    void requestLatestPlaceEvents(Callback<List<PlaceEvent>> callback);

    void createPlace(Place place, Callback<Place> callback);

    void updatePlace(Place place, Callback<Place> callback);

    void deletePlace(Long placeId, Callback<Void> callback);

    void allPlaces(Callback<List<Place>> callback);

    void allOrganizationPlaces(Callback<List<Place>> callback);

    void allPrivatePointsOfInterest(Callback<List<PrivatePointOfInterest>> callback);

    void setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal mode);

    boolean isMonitoringPlaces();

    void startMonitoringPlaces();

    void stopMonitoringPlaces();

    boolean isMonitoringPlacesInBackground();

    void monitorPlacesInBackground();

    void dontMonitorPlacesInBackground();

    /**
     * Each added filter's shouldMonitor can veto monitoring of an organization place;
     * removePlaceMonitorFilter takes a filter back out.
     */
    void addPlaceMonitorFilter(ContextPlaceMonitoringFilter filter);

    void removePlaceMonitorFilter(ContextPlaceMonitoringFilter filter);
}
