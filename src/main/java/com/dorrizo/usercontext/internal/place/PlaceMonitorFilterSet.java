/*
 * Holds the caller-registered monitoring filters and decides whether a place may be monitored.
 * Only organization places are checked. Such a place is mapped once to the public Place type, then
 * offered to each filter in turn, and the first filter that declines makes the answer false. Any
 * other kind of place, or an empty set, yields true.
 */
package com.dorrizo.usercontext.internal.place;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.service.util.ItemSet;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.connector.mapper.OrganizationPlaceMapper;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceMonitorFilterSet extends ItemSet<ContextPlaceMonitoringFilter> {

    private static Logger log = LoggerFactory.getLogger(PlaceMonitorFilterSet.class);

    public PlaceMonitorFilterSet(OrganizationPlaceMapper mapper) {
// mapper has no reference here
    }

    public final void addFilter(ContextPlaceMonitoringFilter filter) {
        addItem(filter);
    }

    public final void removeFilter(ContextPlaceMonitoringFilter filter) {
        removeItem(filter);
    }

    /**
     * Example: with filter A accepting and filter B declining, A sees the mapped place, B returns
     * false, and allowsPlace returns false without consulting any later filters.
     */
    public final boolean allowsPlace(Place place) {
        if (place instanceof OrganizationPlace) {
            OrganizationPlace placeOrg = (OrganizationPlace) place;
            // Mapping waits until a first filter is reached, so an empty set never maps the place
            // at all.
            com.dorrizo.usercontext.protocol.Place placePublic = null;

            Iterator<ContextPlaceMonitoringFilter> it = iterator();
            while (it.hasNext()) {
                ContextPlaceMonitoringFilter filter = it.next();
                if (placePublic == null) {
// The first filter is going to have to perform mapping. Subsequent
// filters can reuse.
                    placePublic = OrganizationPlaceMapper.map(placeOrg);
                }

                try {
                    if (!filter.shouldMonitor(placePublic)) {
                        return false;
                    }
                }

                catch (Exception e) {
                    // A filter that throws is logged and skipped, counting neither for nor
                    // against. The loop moves on, so the place is still allowed if every other
                    // filter accepts it.
                    log.warn("Place monitoring filter failed", e);
                }
            }
        }

        return true;
    }
}
