/*
 * Holds one store's eleven fields as strings, each starting as "", so a field that was never set
 * reads as empty text rather than null. The getters cover name, position, distance, address, city,
 * phone and postal code. clientKey and country have setters but no getters.
 */
package stores;

/**
 * One store as the locator answers it in a poi element. Every field is text as read from the XML,
 * and starts empty.
 */
public class storeModel {
    private String name = "";
    /**
     * Kept as text as read, for example "41.6"; a caller must parse it to use it as a number.
     */
    private String lat = "";
    private String lon = "";
    private String clientKey = "";
    /**
     * The number and its unit are held apart, and storeAdapter joins them with a space, so "1.2"
     * and "mi" read "1.2 mi".
     */
    private String distance = "";
    private String distanceUnit = "";
    private String address1 = "";
    private String city = "";
    private String country = "";
    private String phone = "";
    private String postalCode = "";

    /**
     * Every setter stores its argument as given, so passing null replaces the empty default.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getName() {
        return name;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
