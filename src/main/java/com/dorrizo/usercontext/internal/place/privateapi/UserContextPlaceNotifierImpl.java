/*
 * Internal listener set that relays private-place changes and deletions to user-context place
 * listeners, such as PlaceNotifier. Each call is isolated, so one failure is logged and the
 * remaining listeners still run.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.util.ListenerSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContextPlaceNotifierImpl extends ListenerSet<UserContextPlaceListener> {

    private static final Logger log = LoggerFactory.getLogger(UserContextPlaceNotifierImpl.class);

    /**
     * Unlike the place-event set, this makes no location-permission check; any gating is left to
     * the listeners, as PlaceNotifier's permission check shows.
     */
    public void notifyPlaceChanged(PrivatePlace privatePlace) {
        for (UserContextPlaceListener listener : this) {
            try {
                listener.notifyPlaceChanged(privatePlace);
            } catch (Exception e) {
                log.warn("Listener failed", e);
            }
        }
    }

    /**
     * The id is forwarded untouched to every listener, iterating over this ListenerSet itself.
     */
    public void notifyPlaceDeleted(Long placeId) {
        for (UserContextPlaceListener listener : this) {
            try {
                listener.notifyPlaceDeleted(placeId);
            } catch (Exception e) {
                log.warn("Listener failed", e);
            }
        }
    }

}
