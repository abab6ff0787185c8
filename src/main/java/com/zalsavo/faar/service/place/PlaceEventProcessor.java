/*
 * Keeps only the most recently recorded event for each place id, and lists those events with the
 * last one recorded first.
 */
package com.zalsavo.faar.service.place;

import com.dorrizo.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest place event of each place, newest first.
 */
public class PlaceEventProcessor {

    private final Map<Long, PlaceEvent> latest = new LinkedHashMap<Long, PlaceEvent>();

    public final synchronized void record(PlaceEvent event) {
        // LinkedHashMap keeps a key's old position when it is put again, so removing it first
        // moves the place to the end. Example: recording A, B, then A again gives the order B, A,
        // and getLatest returns A, B.
        this.latest.remove(event.getPlaceId());
        this.latest.put(event.getPlaceId(), event);
    }

    public final synchronized List<PlaceEvent> getLatest() {
        // The copy is the caller's own list, reversed so the newest event comes first.
        List<PlaceEvent> events = new ArrayList<PlaceEvent>(this.latest.values());
        Collections.reverse(events);
        return events;
    }
}
