/*
 * Delivers private-place changes and deletions to public place listeners, gated on the geofence
 * permission processor being enabled. A changed place is converted once, before the listener loop,
 * from the internal private place to the public Place, so every listener receives the same mapped
 * object; deletions pass only the id. Listeners are registered with a handler wrapper, and one
 * that throws is logged without stopping the others.
 */
package com.dorrizo.usercontext.internal.place;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.dorrizo.usercontext.PlaceListener;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceListener;
import com.dorrizo.usercontext.privateapi.util.Notifier;
import com.dorrizo.usercontext.protocol.Place;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceNotifier extends Notifier<PlaceListener> implements UserContextPlaceListener {
    
    private static Logger LOG = LoggerFactory.getLogger(PlaceNotifier.class);
    
    private PrivatePlaceMapper privatePlaceMapper;
    private GeofencePermissionProcessor permissionProcessor;
    
    public PlaceNotifier(PrivatePlaceMapper privatePlaceMapper,
            GeofencePermissionProcessor permissionProcessor) {
        this.privatePlaceMapper = privatePlaceMapper;
        this.permissionProcessor = permissionProcessor;
    }
    
    @Override
    public synchronized void addListener(PlaceListener listener) {
        // wrap listener using the Handler class
        HandlerPlaceListener handlerPlaceListener = new HandlerPlaceListener(listener);
        
        // Same registration pattern as for place events: the original and its wrapper both go to
        // the base Notifier, under this object's lock.
        addListener(listener, handlerPlaceListener);
    }
    
    @Override
    public void notifyPlaceChanged(PrivatePlace privatePlace) {
        if (permissionProcessor.isEnabled()) {
            // Mapping runs only when permission is enabled, so a disabled notifier never calls the
            // mapper. Because it sits outside the per-listener try, an exception from the mapper
            // reaches the caller instead of being logged.
            Place place = privatePlaceMapper.map(privatePlace);
            for (PlaceListener listener : getListeners()) {
                try {
                    listener.placeChanged(place);
                } catch (Exception e) {
                    LOG.error("Listener failed", e);
                }
            }
        }
    }
    
    @Override
    public void notifyPlaceDeleted(Long placeId) {
        // Deletions need no mapping; the id goes unchanged to each listener under the same
        // permission gate.
        if (permissionProcessor.isEnabled()) {
            for (PlaceListener listener : getListeners()) {
                try {
                    listener.placeDeleted(placeId);
                } catch (Exception e) {
                    LOG.error("Listener failed", e);
                }
            }
        }
    }
}
