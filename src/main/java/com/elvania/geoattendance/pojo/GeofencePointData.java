/*
 * Plain bean for one geofence point: its coordinates, name and radius, the carrier and point ids,
 * the entry and exit notification flags, a registration flag, and the last transition state and
 * time. Getters and setters store and return values unchanged with no validation, and it adds
 * these fields to whatever it inherits from CommonData.
 */
package com.elvania.geoattendance.pojo;

public class GeofencePointData extends CommonData {

    /**
     * Coordinates are doubles that default to 0.0, so an unset point reads as 0,0 rather than
     * failing.
     */
    private double lattitude;
    private double longitude;
    private int carrierId;
    private int pointId;
    private String geofenceName;
    /**
     * The radius is held as text, so callers must parse it before using it as a distance, and
     * nothing checks that it is numeric.
     */
    private String geofenceRadius;
    /**
     * The three flag strings start as "N"; any other value comes only from callers through the
     * setters.
     */
    private String notificationIn="N";
    private String notificationOut="N";
    /**
     * Defaults to 0 until set; the class gives the number no meaning of its own.
     */
    private int transitionState;
    private String isRegistered="N";
    private long transitionTime;
    /**
     * Starts as an empty string, so getComment returns non-null unless a caller sets null.
     */
    private String comment="";


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(long transitionTime) {
        this.transitionTime = transitionTime;
    }

    public String getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(String isRegistered) {
        this.isRegistered = isRegistered;
    }

    public int getTransitionState() {
        return transitionState;
    }

    public void setTransitionState(int transitionState) {
        this.transitionState = transitionState;
    }

    public double getLattitude() {
        return lattitude;
    }

    public void setLattitude(double lattitude) {
        this.lattitude = lattitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getPointId() {
        return pointId;
    }

    public void setPointId(int pointId) {
        this.pointId = pointId;
    }

    public String getGeofenceName() {
        return geofenceName;
    }

    public void setGeofenceName(String geofenceName) {
        this.geofenceName = geofenceName;
    }

    public String getGeofenceRadius() {
        return geofenceRadius;
    }

    public void setGeofenceRadius(String geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
    }

    public String getNotificationIn() {
        return notificationIn;
    }

    public void setNotificationIn(String notificationIn) {
        this.notificationIn = notificationIn;
    }

    public String getNotificationOut() {
        return notificationOut;
    }

    public void setNotificationOut(String notificationOut) {
        this.notificationOut = notificationOut;
    }

}
