package com.dorrizo.usercontext.protocol;

/**
 * A point the SDK's server found to matter to the user (such as home or work), with its position.
 */
public class PrivatePointOfInterest {

    private Long id;
    private String name;
    private double latitude;
    private double longitude;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
