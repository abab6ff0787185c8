package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.dorrizo.usercontext.protocol.Place;
import com.zalsavo.faar.protocol.PrivatePlace;

/**
 * Maps between the user's private places as stored and as applications see them.
 */
public class PrivatePlaceMapper {

    public Place map(PrivatePlace privatePlace) {
        Place place = new Place();
        place.setId(privatePlace.getId());
        place.setName(privatePlace.getName());
        place.setLatitude(privatePlace.getLatitude());
        place.setLongitude(privatePlace.getLongitude());
        place.setRadius(privatePlace.getRadius());
        return place;
    }

    public PrivatePlace map(Place place) {
        PrivatePlace privatePlace = new PrivatePlace();
        privatePlace.setId(place.getId());
        privatePlace.setName(place.getName());
        privatePlace.setLatitude(place.getLatitude());
        privatePlace.setLongitude(place.getLongitude());
        privatePlace.setRadius(place.getRadius());
        return privatePlace;
    }
}
