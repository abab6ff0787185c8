package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.dorrizo.usercontext.protocol.Place;
import com.zalsavo.faar.protocol.PrivatePlace;

/**
 * Maps between the user's private places as stored and as applications see them.
 */
public class PrivatePlaceMapper {

    public Place map(PrivatePlace privatePlace) {
        return privatePlace.copyTo(new Place());
    }

    public PrivatePlace map(Place place) {
        return place.copyTo(new PrivatePlace());
    }
}
