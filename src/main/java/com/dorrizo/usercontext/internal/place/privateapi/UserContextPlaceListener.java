package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.protocol.PrivatePlace;

/**
 * Hears private place changes and deletions inside the SDK.
 */
public interface UserContextPlaceListener {

    void notifyPlaceChanged(PrivatePlace privatePlace);

    void notifyPlaceDeleted(Long placeId);
}
