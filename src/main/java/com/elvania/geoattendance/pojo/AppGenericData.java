/*
 * Holds app-wide settings and user profile values as plain fields, each with a getter and setter,
 * extending CommonData. Nothing here computes or checks values: every setter assigns its argument
 * as given, so format and range rules belong to the code that fills or reads the object. Unset
 * strings stay null and numbers stay 0, except for the few fields given a starting value.
 */
package com.elvania.geoattendance.pojo;

public class AppGenericData extends CommonData {

	/**
	 * Starts as an empty string rather than null, so reading it before it is set gives an empty
	 * string.
	 */
	private String appRegKey 				= "";
	private int carrierId; //eg 2
	/**
	 * Stored as float, so fractional frequencies are kept; this class fixes no unit for it.
	 */
	private float locCaptureFreq; //will be changed at app level
	private float locPostingFreq; //will be changed at app level
	private String nwProviderPref; //N=Network, G=GPS, both means if multiple preference to be used, e.g NG indicated Network first, and else GPS
	private String postingProtocolPref; //J=JSON over TCP, S=SOAP/XML over TCP, H=JSON/SOAP over HTTP, empty (means automatically select)
	private float audPostingFreq; 
	private float locCaptureMinDist; //Distance - Meters
	private String enableAppAuditing; //If this attribute is ‘Y’ then add an entry in AuseLogs whenever a button is clicked
	private String dateTimeFormat; //e.g. dd-MMM-yyyy HH:mm ss
	private String organizationType; //'W'=warehouse 'F'=freight etc etc
	private String businessPhone; //Carrier company number that called in case of emergency
	private String alternateBusinessPhone; //Carrier company alternate number that called in case of emergency
		/**
		 * Kept as a string, so any time zone parsing happens in the code that reads it.
		 */
		private String timeZoneProp;
	/**
	 * String flag with no starting value, so it is null until set.
	 */
	private String debugMode;
	/**
	 * The tracking window is split into separate hour and minute ints; a window from 8:30 to 17:45
	 * is stored as startTrackHr 8, startTrackMin 30, endTrackHr 17 and endTrackMin 45.
	 */
	private int startTrackHr;
	private int endTrackHr;
	private int startTrackMin;
	private int endTrackMin;
	
	/**
	 * Set to null explicitly, the same value an unset String field would have anyway.
	 */
	private String subscrReporting = null;
	private String facilityName;
	
	/**
	 * Weekend tracking is held as one string flag per day.
	 */
	private String sundayTracking;
	private String saturdayTracking;
	
	private String userType;  //C=Client, A=Common, P=Admin
	private String appLoginId; 
	/**
	 * Stored exactly as passed to setAppPassword.
	 */
	private String appPassword;
	private int userId;
	/**
	 * Latitude and longitude are a double pair, both 0.0 until set, so an unset position reads as
	 * 0,0.
	 */
	private double busLat;
	private double busLng;
	/**
	 * Feature switches such as this one and the featureGeofence, featureLocTracking,
	 * featureEmergency and featureVisitReporting fields are strings, not booleans, and are null
	 * until set.
	 */
	private String featureAttendance; 
	private String attendanceType;
	private String attdnInTimeBy; //Y=YES, N=NO
	/**
	 * String with no starting value, like geofenceType and attnDataValidation below it.
	 */
	private String attendDeviceType;
	private String geofenceType;
	private String attnDataValidation;
	
	/**
	 * Starts as JAVA, so getImageUploadType returns a non-empty value before any setter runs.
	 */
	private String imageUploadType = "JAVA"; //JAVA, PHP, EXTERNAL
	/**
	 * Starts empty rather than null.
	 */
	private String fileProcessingUrl = "";
	
	private String featureGeofence;
	private String featureLocTracking;
	private String featureEmergency;
	private String featureVisitReporting;
	private int noOfLocPMinForRealTime; //it allow number of location post per minute
	/**
	 * Plain int whose unit this class does not fix; 0 until set.
	 */
	private int locationAccuracy;
	
	/**
	 * Int frequency, unlike the float location and audit frequencies above.
	 */
	private int emNotifFrequency;
	private String emergencyContact;
	private String linkedCarrierName;
	private int carrierPersonId;
	/**
	 * Starts empty, while linkedCarrierName and emergencyContact start null.
	 */
	private String carrierPhoneNo = "";
	
	private String serverUrl;
	/**
	 * Starts as N, while serverUrl above has no starting value.
	 */
	private String isHttps = "N";
	
	/**
	 * A code plus start and end times held as longs, 0 until set; the class does not compare start
	 * with end.
	 */
	private String actCode;
	private long actStartTime;
	private long actEndTime;
	
	public String getFileProcessingUrl() {
		return fileProcessingUrl;
	}

	/**
	 * Replaces the empty starting value; passing null makes the getter return null.
	 */
	public void setFileProcessingUrl(String fileProcessingUrl) {
		this.fileProcessingUrl = fileProcessingUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getIsHttps() {
		// Returns N until setIsHttps is called.
		return isHttps;
	}

	/**
	 * Overwrites the N default; any string is accepted.
	 */
	public void setIsHttps(String isHttps) {
		this.isHttps = isHttps;
	}

	public int getLocationAccuracy() {
		return locationAccuracy;
	}

	public void setLocationAccuracy(int locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public int getCarrierPersonId() {
		return carrierPersonId;
	}

	public void setCarrierPersonId(int carrierPersonId) {
		this.carrierPersonId = carrierPersonId;
	}

	public String getCarrierPhoneNo() {
		// Returns an empty string until a value is set.
		return carrierPhoneNo;
	}

	public void setCarrierPhoneNo(String carrierPhoneNo) {
		this.carrierPhoneNo = carrierPhoneNo;
	}

	public String getAttdnInTimeBy() {
		return attdnInTimeBy;
	}

	public void setAttdnInTimeBy(String attdnInTimeBy) {
		this.attdnInTimeBy = attdnInTimeBy;
	}

	public String getFeatureVisitReporting() {
		return featureVisitReporting;
	}

	public void setFeatureVisitReporting(String featureVisitReporting) {
		this.featureVisitReporting = featureVisitReporting;
	}

	public String getLinkedCarrierName() {
		return linkedCarrierName;
	}

	public void setLinkedCarrierName(String linkedCarrierName) {
		this.linkedCarrierName = linkedCarrierName;
	}

	public int getEmNotifFrequency() {
		return emNotifFrequency;
	}

	public void setEmNotifFrequency(int emNotifFrequency) {
		this.emNotifFrequency = emNotifFrequency;
	}

	public String getEmergencyContact() {
		return emergencyContact;
	}

	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}

	public String getSaturdayTracking() {
		return saturdayTracking;
	}

	public void setSaturdayTracking(String saturdayTracking) {
		this.saturdayTracking = saturdayTracking;
	}

	public String getSundayTracking() {
		return sundayTracking;
	}

	public void setSundayTracking(String sundayTracking) {
		this.sundayTracking = sundayTracking;
	}

	public String getAppRegKey() {
		// Returns an empty string until set, and null only if null is passed in.
		return appRegKey;
	}

	public void setAppRegKey(String appRegKey) {
		this.appRegKey = appRegKey;
	}

	public double getBusLat() {
		return busLat;
	}

	public void setBusLat(double busLat) {
		this.busLat = busLat;
	}

	public double getBusLng() {
		return busLng;
	}

	public void setBusLng(double busLng) {
		this.busLng = busLng;
	}

	

	public String getFeatureGeofence() {
		return featureGeofence;
	}

	public void setFeatureGeofence(String featureGeofence) {
		this.featureGeofence = featureGeofence;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getFeatureLocTracking() {
		return featureLocTracking;
	}

	public void setFeatureLocTracking(String featureLocTracking) {
		this.featureLocTracking = featureLocTracking;
	}

	public String getFeatureEmergency() {
		return featureEmergency;
	}

	public void setFeatureEmergency(String featureEmergency) {
		this.featureEmergency = featureEmergency;
	}

	public int getNoOfLocPMinForRealTime() {
		return noOfLocPMinForRealTime;
	}

	public void setNoOfLocPMinForRealTime(int noOfLocPMinForRealTime) {
		this.noOfLocPMinForRealTime = noOfLocPMinForRealTime;
	}

	

	public String getAlternateBusinessPhone() {
		return alternateBusinessPhone;
	}

	public void setAlternateBusinessPhone(String alternateBusinessPhone) {
		this.alternateBusinessPhone = alternateBusinessPhone;
	}

	public String getTimeZoneProp() {
		return timeZoneProp;
	}

	public void setTimeZoneProp(String timeZoneProp) {
		this.timeZoneProp = timeZoneProp;
	}

	

	public String getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(String debugMode) {
		this.debugMode = debugMode;
	}

	public String getActCode() {
		return actCode;
	}

	public void setActCode(String actCode) {
		this.actCode = actCode;
	}

	public long getActEndTime() {
		return actEndTime;
	}

	public void setActEndTime(long actEndTime) {
		this.actEndTime = actEndTime;
	}

	public long getActStartTime() {
		return actStartTime;
	}

	public void setActStartTime(long actStartTime) {
		this.actStartTime = actStartTime;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public int getCarrierId() {
		return carrierId;
	}

	public void setCarrierId(int carrierId) {
		this.carrierId = carrierId;
	}

	public float getLocCaptureFreq() {
		return locCaptureFreq;
	}

	public void setLocCaptureFreq(float locCaptureFreq) {
		this.locCaptureFreq = locCaptureFreq;
	}

	public float getLocPostingFreq() {
		return locPostingFreq;
	}

	public void setLocPostingFreq(float locPostingFreq) {
		this.locPostingFreq = locPostingFreq;
	}

	public String getNwProviderPref() {
		return nwProviderPref;
	}

	public void setNwProviderPref(String nwProviderPref) {
		this.nwProviderPref = nwProviderPref;
	}

	public String getPostingProtocolPref() {
		return postingProtocolPref;
	}

	public void setPostingProtocolPref(String postingProtocolPref) {
		this.postingProtocolPref = postingProtocolPref;
	}

	public float getAudPostingFreq() {
		return audPostingFreq;
	}

	public void setAudPostingFreq(float audPostingFreq) {
		this.audPostingFreq = audPostingFreq;
	}

	public float getLocCaptureMinDist() {
		return locCaptureMinDist;
	}

	public void setLocCaptureMinDist(float locCaptureMinDist) {
		this.locCaptureMinDist = locCaptureMinDist;
	}

	public String getEnableAppAuditing() {
		return enableAppAuditing;
	}

	public void setEnableAppAuditing(String enableAppAuditing) {
		this.enableAppAuditing = enableAppAuditing;
	}

	public String getOrganizationType() {
		return organizationType;
	}

	public void setOrganizationType(String organizationType) {
		this.organizationType = organizationType;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public int getStartTrackHr() {
		return startTrackHr;
	}

	/**
	 * Accepts any int; no hour range is checked here.
	 */
	public void setStartTrackHr(int startTrackHr) {
		this.startTrackHr = startTrackHr;
	}

	public int getEndTrackHr() {
		return endTrackHr;
	}

	public void setEndTrackHr(int endTrackHr) {
		this.endTrackHr = endTrackHr;
	}

	public int getStartTrackMin() {
		return startTrackMin;
	}

	/**
	 * Accepts any int; no minute range is checked here.
	 */
	public void setStartTrackMin(int startTrackMin) {
		this.startTrackMin = startTrackMin;
	}

	public int getEndTrackMin() {
		return endTrackMin;
	}

	public void setEndTrackMin(int endTrackMin) {
		this.endTrackMin = endTrackMin;
	}

	public String getSubscrReporting() {
		return subscrReporting;
	}

	public void setSubscrReporting(String subscrReporting) {
		this.subscrReporting = subscrReporting;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
	
	public String getAppLoginId() {
		return appLoginId;
	}

	public void setAppLoginId(String appLoginId) {
		this.appLoginId = appLoginId;
	}

	public String getAppPassword() {
		return appPassword;
	}

	public void setAppPassword(String appPassword) {
		this.appPassword = appPassword;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getFeatureAttendance() {
		return featureAttendance;
	}

	public void setFeatureAttendance(String featureAttendance) {
		this.featureAttendance = featureAttendance;
	}

	public String getAttendanceType() {
		return attendanceType;
	}

	public void setAttendanceType(String attendanceType) {
		this.attendanceType = attendanceType;
	}

	public String getImageUploadType() {
		return imageUploadType;
	}

	/**
	 * Accepts any string, not only the values listed at the field.
	 */
	public void setImageUploadType(String imageUploadType) {
		this.imageUploadType = imageUploadType;
	}

	public String getAttendDeviceType() {
		return attendDeviceType;
	}

	public void setAttendDeviceType(String attendDeviceType) {
		this.attendDeviceType = attendDeviceType;
	}

	public String getGeofenceType() {
		return geofenceType;
	}

	public void setGeofenceType(String geofenceType) {
		this.geofenceType = geofenceType;
	}

	public String getAttnDataValidation() {
		return attnDataValidation;
	}

	public void setAttnDataValidation(String attnDataValidation) {
		this.attnDataValidation = attnDataValidation;
	}

}
