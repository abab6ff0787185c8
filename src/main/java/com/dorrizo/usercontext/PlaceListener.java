package com.dorrizo.usercontext;

import com.dorrizo.usercontext.protocol.Place;

/**
 * Hears changes to and deletions of the user's private places.
 */
public interface PlaceListener {

    void placeChanged(Place place);

    void placeDeleted(Long placeId);
}
