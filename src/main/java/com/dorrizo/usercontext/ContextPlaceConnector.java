/*
 * Keeps its own references to the two notifiers it passes to PlaceConnectorImpl, so listeners
 * added here reach the same notifiers the base class was built with.
 */
package com.dorrizo.usercontext;

import com.dorrizo.usercontext.internal.place.PlaceConnectorImpl;
import com.dorrizo.usercontext.internal.place.PlaceEventNotifier;
import com.dorrizo.usercontext.internal.place.PlaceNotifier;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.zalsavo.faar.service.ProcessorFactory;

/**
 * The application's place connector: the place requests and monitoring calls of
 * PlaceConnectorImpl, plus the listeners that hear place events and private place changes.
 */
public class ContextPlaceConnector extends PlaceConnectorImpl {

    private final PlaceNotifier placeNotifier;
    private final PlaceEventNotifier placeEventNotifier;

    public ContextPlaceConnector(ProcessorFactory processorFactory,
                                 RequestFactory requestFactory,
                                 PlaceNotifier placeNotifier,
                                 PlaceEventNotifier placeEventNotifier) {
        super(processorFactory, requestFactory, placeNotifier, placeEventNotifier);
        this.placeNotifier = placeNotifier;
        this.placeEventNotifier = placeEventNotifier;
    }

    /**
     * Event listeners go only to the event notifier, which was given the permission processor when
     * it was built.
     */
    public void addPlaceEventListener(PlaceEventListener listener) {
        placeEventNotifier.addListener(listener);
    }

    /**
     * Place listeners go to the place notifier, a separate object from the event notifier, so each
     * listener hears only its own kind of change.
     */
    public void addPlaceListener(PlaceListener listener) {
        placeNotifier.addListener(listener);
    }
}
