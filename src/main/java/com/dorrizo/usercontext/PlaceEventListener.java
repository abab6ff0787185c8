package com.dorrizo.usercontext;

import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * Hears the entries ("AT") into and exits ("LEFT") from monitored places.
 */
public interface PlaceEventListener {

    void placeEvent(PlaceEvent event);
}
