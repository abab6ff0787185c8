package com.dorrizo.usercontext.internal.place.privateapi;

import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * Hears place events inside the SDK.
 */
public interface UserContextPlaceEventListener {

    void notifyPlaceEvent(PlaceEvent placeEvent);
}
