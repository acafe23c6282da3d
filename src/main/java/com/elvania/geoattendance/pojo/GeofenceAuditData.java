/*
 * Holder for one geofence attendance record, which PersonService fills and hands to
 * GeofenceAuditService.putAttendanceFields to build a request.
 */
package com.elvania.geoattendance.pojo;

/**
 * One geofence attendance record (table GEOFENCE_AUDIT). geofenceDesc holds the sub-action,
 * "s1108" for IN and "s1107" for OUT; the status holds the END_POINT column.
 */
public class GeofenceAuditData extends CommonData {

	/**
	 * PersonService uses the same point id as the objectId of the selfie upload, so record and
	 * file refer to one point.
	 */
	private int pointId;
	private double lattitude;
	private double longitude;
	private int routeId;
	/**
	 * duration, routeId, sentStatus and geofenceName are not set on PersonService's direct
	 * posting, so they keep their defaults there (0 or null).
	 */
	private int duration;
	private String sentStatus;
	private String comment;
	/**
	 * Set from the caller's text for plain marking and fixed to "MG" for marking with a selfie.
	 */
	private String source;
	private String geofenceDesc;
	/**
	 * Not set by PersonService, which puts the selfie name straight into the request map after the
	 * shared fields instead.
	 */
	private String selfieFileName;
	private String geofenceName;

	public int getPointId() {
		return pointId;
	}
	public void setPointId(int pointId) {
		this.pointId = pointId;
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
	public int getRouteId() {
		return routeId;
	}
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getSentStatus() {
		return sentStatus;
	}
	public void setSentStatus(String sentStatus) {
		this.sentStatus = sentStatus;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getGeofenceDesc() {
		return geofenceDesc;
	}
	public void setGeofenceDesc(String geofenceDesc) {
		this.geofenceDesc = geofenceDesc;
	}
	public String getSelfieFileName() {
		return selfieFileName;
	}
	public void setSelfieFileName(String selfieFileName) {
		this.selfieFileName = selfieFileName;
	}
	public String getGeofenceName() {
		return geofenceName;
	}
	public void setGeofenceName(String geofenceName) {
		this.geofenceName = geofenceName;
	}
}
