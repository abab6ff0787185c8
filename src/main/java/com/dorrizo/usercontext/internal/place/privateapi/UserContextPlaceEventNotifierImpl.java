/*
 * Internal listener set that forwards place events to user-context place-event listeners, such as
 * PlaceEventNotifier, but only while the geofence processor permits location; each listener call
 * is isolated from failures in the others.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.util.ListenerSet;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContextPlaceEventNotifierImpl extends ListenerSet<UserContextPlaceEventListener> {

    private static final Logger log = LoggerFactory.getLogger(UserContextPlaceEventNotifierImpl.class);

    /**
     * There is no constructor injection; setGeofenceProcessor must be called before
     * notifyPlaceEvent, which dereferences this field on every call.
     */
    private GeofenceProcessor geofenceProcessor;

    public void notifyPlaceEvent(PlaceEvent placeEvent) {
        // Location permission is checked here, and listeners may add their own gate on top, as
        // PlaceEventNotifier does with its permission processor.
        if (this.geofenceProcessor.isLocationPermitted()) {
            for (UserContextPlaceEventListener listener : this) {
                try {
                    listener.notifyPlaceEvent(placeEvent);
                } catch (Exception e) {
                    // The failing listener is passed as a log argument, so the warning identifies
                    // which one failed; the loop then continues.
                    log.warn("Listener failed: {}", listener, e);
                }
            }
        }
    }

    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
        this.geofenceProcessor = geofenceProcessor;
    }

}
