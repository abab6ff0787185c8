package com.zalsavo.faar.protocol;

/**
 * A monitored place: an id, a name and a circle (centre and radius in metres).
 */
public class Place {

    private Long id;
    private String name;
    private double latitude;
    private double longitude;
    private double radius;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /**
     * Copies the id, name and circle into the given place, and returns it.
     */
    public final <P extends Place> P copyTo(P place) {
        place.setId(this.id);
        place.setName(this.name);
        place.setLatitude(this.latitude);
        place.setLongitude(this.longitude);
        place.setRadius(this.radius);
        return place;
    }
}
