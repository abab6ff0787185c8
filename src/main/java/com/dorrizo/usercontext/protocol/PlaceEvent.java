package com.dorrizo.usercontext.protocol;

/**
 * An entry into ("AT") or exit from ("LEFT") a place, at a time in epoch milliseconds.
 */
public class PlaceEvent {

    public static final String AT = "AT";
    public static final String LEFT = "LEFT";

    private final String eventType;
    private final Long placeId;
    private final String name;
    private final long time;

    public PlaceEvent(String eventType, Long placeId, String name, long time) {
        this.eventType = eventType;
        this.placeId = placeId;
        this.name = name;
        this.time = time;
    }

    public String getEventType() {
        return eventType;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
}
