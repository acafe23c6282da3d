/*
 * Holds the app's runtime state: the last known location fix plus a set of Y/N string flags, a
 * version code and a registration key, each with a getter and setter, implementing IAppStates.
 * Fields carry starting values, so a freshly built object already reads as a defined state before
 * any setter runs.
 */
package com.elvania.geoattendance.pojo;

/**
 * This class stores the state of the application.
 */
public class AppState implements IAppStates {

	/**
	 * Time of the last location restart, a long that is 0 until set.
	 */
	private long lastLocRestartTime;
	/**
	 * The last fix is spread over latitude, longitude, provider, accuracy, time and satellite
	 * count, and each setter changes only one of them.
	 */
	private double lastLocLat;
	private double lastLocLng;
	/**
	 * Starts as G, while the numeric location fields start at 0.
	 */
	private String lastLocProvider = "G";
	private float lastLocAccuracy;
	private long lastLocTime;
	private int lastLocNoOfSat;
	private String providerDisableStatus ="N"; //Y=Yes, N=No
	private String appVersionChanged = "N"; //Y=Yes, N=No
	private String networkProviderDisableStatus ="N"; //Y=Yes, N=No
	/**
	 * Y/N flag like the ones above, starting as N.
	 */
	private String emergencyInProgress = "N";
	private String notificationSound = "Y";
	/**
	 * Starts as Y, like notificationSound, while the other four flags start as N.
	 */
	private String pwdEncrypted = "Y";
	/**
	 * 0 until setCurrentAppVersionCode is called.
	 */
	private int currentAppVersionCode = 0;
	/**
	 * Starts empty rather than null.
	 */
	private String appRegKey 				= "";
	
	
	public String getPwdEncrypted() {
		return pwdEncrypted;
	}

	public void setPwdEncrypted(String pwdEncrypted) {
		// Accepts any string; the Y/N convention is not enforced.
		this.pwdEncrypted = pwdEncrypted;
	}

	public String getAppRegKey() {
		return appRegKey;
	}

	public void setAppRegKey(String appRegKey) {
		this.appRegKey = appRegKey;
	}

	public String getNotificationSound() {
		return notificationSound;
	}

	public void setNotificationSound(String notificationSound) {
		this.notificationSound = notificationSound;
	}

	public String getEmergencyInProgress() {
		return emergencyInProgress;
	}

	public void setEmergencyInProgress(String emergencyInProgress) {
		this.emergencyInProgress = emergencyInProgress;
	}

	public String getNetworkProviderDisableStatus() {
		return networkProviderDisableStatus;
	}

	public void setNetworkProviderDisableStatus(String networkProviderDisableStatus) {
		this.networkProviderDisableStatus = networkProviderDisableStatus;
	}

	public String getProviderDisableStatus() {
		return providerDisableStatus;
	}

	public void setProviderDisableStatus(String providerDisableStatus) {
		this.providerDisableStatus = providerDisableStatus;
	}

	public String getAppVersionChanged() {
		return appVersionChanged;
	}

	public void setAppVersionChanged(String appVersionChanged) {
		this.appVersionChanged = appVersionChanged;
	}

	public long getLastLocRestartTime() {
		return lastLocRestartTime;
	}

	public void setLastLocRestartTime(long lastLocRestartTime) {
		this.lastLocRestartTime = lastLocRestartTime;
	}

	public long getLastLocTime() {
		return lastLocTime;
	}

	public void setLastLocTime(long lastLocTime) {
		this.lastLocTime = lastLocTime;
	}

	public double getLastLocLat() {
		return lastLocLat;
	}

	public void setLastLocLat(double lastLocLat) {
		this.lastLocLat = lastLocLat;
	}

	public double getLastLocLng() {
		return lastLocLng;
	}

	public void setLastLocLng(double lastLocLng) {
		this.lastLocLng = lastLocLng;
	}

	public String getLastLocProvider() {
		return lastLocProvider;
	}

	public void setLastLocProvider(String lastLocProvider) {
		this.lastLocProvider = lastLocProvider;
	}

	public float getLastLocAccuracy() {
		return lastLocAccuracy;
	}

	public void setLastLocAccuracy(float lastLocAccuracy) {
		this.lastLocAccuracy = lastLocAccuracy;
	}

	public int getLastLocNoOfSat() {
		return lastLocNoOfSat;
	}

	public void setLastLocNoOfSat(int lastLocNoOfSat) {
		this.lastLocNoOfSat = lastLocNoOfSat;
	}

	public int getCurrentAppVersionCode() {
		return currentAppVersionCode;
	}

	public void setCurrentAppVersionCode(int currentAppVersionCode) {
		this.currentAppVersionCode = currentAppVersionCode;
	}
	
	
}
