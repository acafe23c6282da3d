/*
 * Plain bean for one location fix: coordinates, altitude, speed, accuracy, provider, satellite
 * count and a passive flag. Each fix is tied to a carrier and a trip and carries both a local and
 * a server id. Getters and setters store and return values unchanged, with no validation or range
 * checks.
 */
package com.elvania.geoattendance.pojo;

public class LocationData extends CommonData {

    /**
     * locationId and serverLocationId are set independently and nothing here keeps them in step;
     * both default to 0 until assigned.
     */
    private long locationId;
    private long serverLocationId;
    private int carrierId;
    /**
     * speed and accuracy are floats while the coordinates and altitude are doubles; units are
     * whatever the caller supplies.
     */
    private float speed;
    private double longitude;
    private double lattitude;
    private double altitude;
    private float accuracy;
    /**
     * provider has no default and is null until set, unlike passiveLoc, which starts as "N".
     */
    private String provider;
    private String passiveLoc="N";
    /**
     * Satellite count and trip id both read 0 when never set.
     */
    private int noOfSatUsed;
    private int tripId;

    public long getServerLocationId() {
        return serverLocationId;
    }

    public void setServerLocationId(long serverLocationId) {
        this.serverLocationId = serverLocationId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getNoOfSatUsed() {
        return noOfSatUsed;
    }

    public void setNoOfSatUsed(int noOfSatUsed) {
        this.noOfSatUsed = noOfSatUsed;
    }

    public String getPassiveLoc() {
        return passiveLoc;
    }

    public void setPassiveLoc(String passiveLoc) {
        this.passiveLoc = passiveLoc;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public double getLattitude() {
        return lattitude;
    }
    public void setLattitude(double lattitude) {
        this.lattitude = lattitude;
    }
    public double getAltitude() {
        return altitude;
    }
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
