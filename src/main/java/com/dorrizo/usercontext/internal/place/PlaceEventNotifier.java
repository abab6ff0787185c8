/*
 * Fans place events out to public place-event listeners, but only while the geofence permission
 * processor reports enabled. Each listener is registered together with a handler-based wrapper
 * through the base notifier. A listener that throws is logged, and delivery to the rest continues.
 */
package com.dorrizo.usercontext.internal.place;

import com.dorrizo.usercontext.PlaceEventListener;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventListener;
import com.dorrizo.usercontext.privateapi.util.Notifier;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceEventNotifier extends Notifier<PlaceEventListener>
        implements UserContextPlaceEventListener {
    
    private static Logger LOG = LoggerFactory.getLogger(PlaceEventNotifier.class);
    
    private GeofencePermissionProcessor permissionProcessor;
    
    public PlaceEventNotifier(GeofencePermissionProcessor permissionProcessor) {
        this.permissionProcessor = permissionProcessor;
    }
    
    @Override
    public synchronized void addListener(PlaceEventListener listener) {
        // wrap listener using the Handler class
        HandlerPlaceEventListener handlerPlaceEventListener = new HandlerPlaceEventListener(
                listener);
        
        // Both the original listener and its handler wrapper go to the base Notifier's
        // two-argument addListener; the method is synchronized, so concurrent registrations on
        // this notifier are serialized.
        addListener(listener, handlerPlaceEventListener);
    }
    
    @Override
    public void notifyPlaceEvent(PlaceEvent placeEvent) {
        // Events that arrive while permission is disabled are dropped here; nothing is queued for
        // later delivery.
        if (permissionProcessor.isEnabled()) {
            for (PlaceEventListener listener : getListeners()) {
                // Each listener call is isolated: an exception is logged at error level and the
                // loop continues with the next listener.
                try {
                    listener.placeEvent(placeEvent);
                } catch (Exception e) {
                    LOG.error("Listener failed", e);
                }
            }
        }
    }
}
