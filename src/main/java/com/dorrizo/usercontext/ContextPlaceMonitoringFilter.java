package com.dorrizo.usercontext;

import com.dorrizo.usercontext.protocol.Place;

/**
 * Lets an application veto the monitoring of an organization place.
 */
public interface ContextPlaceMonitoringFilter {

    boolean shouldMonitor(Place place);
}
