/*
 * Holder for the metadata of a file sent to the server, as PersonService fills it for a selfie
 * before FileUploadService uploads it.
 */
package com.elvania.geoattendance.pojo;

/**
 * One captured file waiting for upload (table CAPTURE_FILE_INFO).
 */
public class FileUploadData extends CommonData {

	/**
	 * For a selfie the coordinates are the attendance's lat and lng as passed to
	 * markAttendanceWithSelfie.
	 */
	private double longitude;
	private double lattitude;
	/**
	 * Not set on the selfie path, so it stays 0 there.
	 */
	private float speed;
	private String fileName;
	/**
	 * PersonService sets "SELFIE" here for attendance selfies.
	 */
	private String purposeToken;
	/**
	 * For a selfie this holds the attendance type and objectId the point id, linking the file to
	 * that attendance.
	 */
	private String objectType;
	private int objectId;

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
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getPurposeToken() {
		return purposeToken;
	}
	public void setPurposeToken(String purposeToken) {
		this.purposeToken = purposeToken;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public int getObjectId() {
		return objectId;
	}
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
}
