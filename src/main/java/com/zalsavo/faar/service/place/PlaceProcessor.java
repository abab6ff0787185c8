/*
 * Builds the list of places the geofence check watches, freshly on each call. Every private place
 * comes first, unfiltered, followed by those organization places that the filter set allows.
 */
package com.zalsavo.faar.service.place;

import com.dorrizo.usercontext.internal.place.PlaceMonitorFilterSet;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitored places: all private places, and the organization places the filters let through.
 */
public class PlaceProcessor {

    private final PrivatePlaceProcessor privatePlaceProcessor;
    private final ServerPlaceProcessor serverPlaceProcessor;
    private final PlaceMonitorFilterSet placeMonitorFilterSet;

    public PlaceProcessor(PrivatePlaceProcessor privatePlaceProcessor,
                          ServerPlaceProcessor serverPlaceProcessor,
                          PlaceMonitorFilterSet placeMonitorFilterSet) {
        this.privatePlaceProcessor = privatePlaceProcessor;
        this.serverPlaceProcessor = serverPlaceProcessor;
        this.placeMonitorFilterSet = placeMonitorFilterSet;
    }

    public final List<Place> getMonitoredPlaces() {
        // A new list is built on each call, so callers may change it without affecting either
        // source.
        List<Place> places = new ArrayList<Place>(this.privatePlaceProcessor.getAll());
        for (OrganizationPlace place : this.serverPlaceProcessor.getOrganizationPlaces()) {
            // The filter set applies only to organization places; private places are always
            // monitored.
            if (this.placeMonitorFilterSet.allowsPlace(place)) {
                places.add(place);
            }
        }
        return places;
    }
}
