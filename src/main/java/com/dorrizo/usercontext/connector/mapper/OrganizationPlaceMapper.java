package com.dorrizo.usercontext.connector.mapper;

import com.dorrizo.usercontext.protocol.Place;
import com.zalsavo.faar.protocol.OrganizationPlace;

/**
 * Maps an organization place to the place applications see.
 */
public class OrganizationPlaceMapper {

    public static Place map(OrganizationPlace organizationPlace) {
        return organizationPlace.copyTo(new Place());
    }
}
