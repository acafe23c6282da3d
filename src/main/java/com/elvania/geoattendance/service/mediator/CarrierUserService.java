/*
 * Carrier-side service layer between UI code, the local carrier database and the web server. It
 * builds string maps of request properties, sends them through the inherited sync or async server
 * request methods, and reads the first row of the returned table. Server results such as a login
 * row or a location accuracy are written to the carrier config table through
 * CarrierConfigDBHandler, and only after that write is PMLAppCache.resetCarrierProperties called.
 * Login looks up the user type before full authentication; logout posts pending locations,
 * deactivates the device and then stops services; clearCarrierDatabase wipes local tables and
 * preferences.
 */
package com.elvania.geoattendance.service.mediator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.CarrierAppQueueDBHandler;
import com.elvania.geoattendance.db.handler.CarrierConfigDBHandler;
import com.elvania.geoattendance.db.handler.CodeValueMasterDBHandler;
import com.elvania.geoattendance.db.handler.ContactDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.exception.ValidationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.ContactData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.service.app.ServiceAlarmReceiver;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.ui.UserActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppFeatureUtil;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every handler and helper service created here is built from the inherited context, so all of
 * them work against the same app context.
 */
public class CarrierUserService extends CommonService{

	public CarrierUserService(Context _context) {
		super(_context);
	}
	
	/**
	 * Passes the caller's database handle straight to CarrierConfigDBHandler rather than using one
	 * of its own.
	 */
	public AppGenericData getCarrierConfig(SQLiteDatabase _db) {
		return new CarrierConfigDBHandler(context).getCarrierProperties(_db);
	}
	
	public void deleteCarrierConfig() {
		new CarrierConfigDBHandler(context).deleteAppProperties();	
	}
	

	/**
	 * The activation request has activationStatus Y and sends the Settings.Secure ANDROID_ID as
	 * carrierUID. It also carries the version name and code from indexes 0 and 1 of
	 * AndroidAppUtil.getAppVersionInfo and the registration key held in the cached app state. The
	 * response is returned unchanged.
	 */
	public ResponseVO authenticateUser4Activation(String loginId, String password, String userType, String xmppLogin) throws ApplicationException{
		
		String appRegistrationKey = PMLAppCache.getAppState(context).getAppRegKey();
		
		String phoneNumberId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String[] appVersionInfo = AndroidAppUtil.getAppVersionInfo(context);
		
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("loginId", loginId);
		requestProperties.put("password", password);
		requestProperties.put("userType", userType);
		requestProperties.put("activationStatus", "Y");
		requestProperties.put("carrierUID", phoneNumberId);
		requestProperties.put("versionName", appVersionInfo[0]);
		requestProperties.put("versionCode", appVersionInfo[1]);
		requestProperties.put("appRegKey", appRegistrationKey);
		requestProperties.put("xmppLogin", xmppLogin);
		requestProperties.put("newCaApp", "Y");
		
		ResponseVO webServiceResponse;

		// The service and API names are passed as given to processServerRequestInSyncMode, which
		// picks the endpoint from them.
		String webServiceName = "a1002";
		String apiNam = "s1001";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		return webServiceResponse;
	}
	
	/**
	 * Sends only login id, password and user type, with no device or version data, and leaves
	 * checking the response to the caller.
	 */
	public ResponseVO simpleAuthentication(String loginId, String password, String userType) throws ApplicationException{
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("loginId", loginId);
		requestProperties.put("password", password);
		requestProperties.put("userType", userType);
		
		ResponseVO webServiceResponse;

		String webServiceName = "a1002";
		String apiNam = "s1076";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		return webServiceResponse;
	}
	
	/**
	 * Returns a three-element array of userType, caLgnId and caPwd from the first response row, or
	 * null when the table is absent or empty. An ApplicationException from the server call is
	 * rethrown as a ValidationException with the same message, so callers handle one exception
	 * type.
	 */
	public String[] getUserTypeInfo(String loginId, String password) throws ValidationException{
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("loginId", loginId);
		requestProperties.put("password", password);
		
		ResponseVO webServiceResponse;
		RowVO row = null;

		try {
			String webServiceName = "a1002";
			String apiNam = "s1147";
			webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
			
			if(webServiceResponse.getTable()!=null && webServiceResponse.getTable().size() > 0){
				row = webServiceResponse.getTable().get(0);
			}
			if(row != null){
				return new String[]{row.get("userType"), row.get("caLgnId"), row.get("caPwd")};
			}
		} catch (ApplicationException e) {
			throw new ValidationException(e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * Deactivation names the device by the cached carrierId and sends activationStatus N with an
	 * empty carrierUID, mirroring the activation request.
	 */
	public ResponseVO processDeviceDeActivationWithWebServer() throws ApplicationException{
		int carrierId = PMLAppCache.getCarrierConfig(context).getCarrierId();
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("activationStatus", "N");
		requestProperties.put("carrierUID", "");	
		requestProperties.put("carrierId", String.valueOf(carrierId));
		
		ResponseVO webServiceResponse;

		String webServiceName = "a1002";
		String apiNam = "s1038";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		return webServiceResponse;
	}

	/**
	 * Copies every server field from the login row into a new AppGenericData, replaces the single
	 * carrier config record and then resets the cache. Numeric fields go through AppUtil.parseInt,
	 * parseFloat or parseDouble, while actStartTime and actEndTime use Long.parseLong directly.
	 * Returns true for a positive insert id; a negative id raises a ValidationException built from
	 * the errorCreatingTechProp string.
	 */
	public boolean saveCarrConfigs(RowVO row, String userId, String password) throws ValidationException{
		AppGenericData carrierVO = new AppGenericData();

		carrierVO.setAppLoginId(userId);
		carrierVO.setAppPassword(password);

		carrierVO.setUserType(row.get("objectType"));
		
		carrierVO.setOrganizationId(AppUtil.parseInt(row.get("organizationId")));
		carrierVO.setOrganizationType(row.get("organizationType"));

		carrierVO.setFacilityId(AppUtil.parseInt(row.get("facilityId")));
		carrierVO.setFacilityName(row.get("facilityName"));
		carrierVO.setBusinessPhone(row.get("businessPhone"));
		carrierVO.setAlternateBusinessPhone(row.get("alternateBusinessPhone"));
		carrierVO.setEmergencyContact(row.get("emergencyContact"));
		carrierVO.setDebugMode(row.get("debugMode"));
		carrierVO.setFeatureEmergency(row.get("featureEmergency"));
		carrierVO.setFeatureVisitReporting(row.get("featureVisitReporting"));
		
		carrierVO.setUserId(AppUtil.parseInt(row.get("userId")));
		// A missing actCode is stored as an empty string, not null.
		carrierVO.setActCode((row.get("actCode") == null) ? "" : row.get("actCode"));
    	carrierVO.setActStartTime(Long.parseLong(row.get("actStartTime")));
    	carrierVO.setActEndTime(Long.parseLong(row.get("actEndTime")));
    	carrierVO.setCarrierId(AppUtil.parseInt(row.get("carrierId")));
    	carrierVO.setLocCaptureFreq(AppUtil.parseFloat(row.get("locCaptureFreq")));
    	carrierVO.setLocPostingFreq(AppUtil.parseFloat(row.get("locPostingFreq")));
    	carrierVO.setNwProviderPref(row.get("nwProviderPref"));
		carrierVO.setPostingProtocolPref(row.get("postingProtocolPref"));
    	carrierVO.setAudPostingFreq(AppUtil.parseFloat(row.get("audPostingFreq")));
		carrierVO.setSubscrReporting(row.get("subscrReporting"));
		carrierVO.setStartTrackHr(AppUtil.parseInt(row.get("startTrackHr")));
		carrierVO.setStartTrackMin(AppUtil.parseInt(row.get("startTrackMin")));
		carrierVO.setEndTrackHr(AppUtil.parseInt(row.get("endTrackHr")));
		carrierVO.setEndTrackMin(AppUtil.parseInt(row.get("endTrackMin")));
		carrierVO.setEnableAppAuditing(row.get("enableAppAuditing"));		
		carrierVO.setLocCaptureMinDist(AppUtil.parseFloat(row.get("locCaptureMinDist")));		
		carrierVO.setTimeZoneProp(row.get("timeZoneProp"));
		carrierVO.setNoOfLocPMinForRealTime(AppUtil.parseInt(row.get("noOfLocPMinForRealTime")));
		carrierVO.setFeatureLocTracking(row.get("featureLocTracking"));
		carrierVO.setFeatureGeofence(row.get("featureGeofence"));
		carrierVO.setDateTimeFormat(row.get("dateTimeFormat"));
		carrierVO.setBusLat(AppUtil.parseDouble(row.get("busLat")));
		carrierVO.setBusLng(AppUtil.parseDouble(row.get("busLng")));
		carrierVO.setAppRegKey(row.get("appRegKey"));
		carrierVO.setSaturdayTracking(row.get("saturdayTracking"));
		carrierVO.setSundayTracking(row.get("sundayTracking"));
		carrierVO.setEmNotifFrequency(AppUtil.parseInt(row.get("emNotifFrequency")));
		String tempLinkedCarrierName = row.get("linkedCarrierName");
		// The literal text null is treated like a missing value, so either case stores an empty
		// linked carrier name.
		carrierVO.setLinkedCarrierName((tempLinkedCarrierName == null || "null".equals(tempLinkedCarrierName)) ? "" : tempLinkedCarrierName);
		carrierVO.setFeatureAttendance(row.get("featureAttendance"));
		carrierVO.setAttendanceType(row.get("attendanceType"));
		carrierVO.setAttdnInTimeBy(row.get("attdnInTimeBy"));
		carrierVO.setCarrierPhoneNo(row.get("carrierPhoneNo"));
		carrierVO.setCarrierPersonId(AppUtil.parseInt(row.get("carrierPersonId")));
		carrierVO.setLocationAccuracy(AppUtil.parseInt(row.get("locationAccuracy")));
		carrierVO.setImageUploadType(row.get("imageUploadType"));
		carrierVO.setFileProcessingUrl(row.get("fileProcessingUrl"));
		carrierVO.setGeofenceType(row.get("geofenceType"));
		
		// When a carrier is already logged in, the key already in the cached config replaces the
		// one from the row, so a re-save keeps the existing registration key.
		if(PMLAppCache.isCarrierLoggedIn(context)){
			carrierVO.setAppRegKey(PMLAppCache.getCarrierConfig(context).getAppRegKey());
		}
		
		carrierVO.setIsHttps(row.get("isHttps"));
		carrierVO.setServerUrl(row.get("serverUrl"));
		carrierVO.setAttendDeviceType(row.get("attendDeviceType"));
		carrierVO.setAttnDataValidation(row.get("attnDataValidation"));

		MiscService svc = new MiscService(context);
		String[] pmlServerURLTokens = svc.getServerAddress();
		
		// The URL is saved locally only when the row holds a real value (not blank and not the
		// text null), the current server address tokens exist, and their second token is not Y.
		// The new tokens are then saved with flag N.
		if(AppUtil.isNotBlank(carrierVO.getServerUrl()) && !("null".equals(carrierVO.getServerUrl())) && pmlServerURLTokens != null && !("Y".equals(pmlServerURLTokens[1]))){
			//web server url is provided from server, so update it locally
			svc = new MiscService(context);
			svc.saveServerURLTokens(carrierVO.getServerUrl(), "N");			
		}

		// Deleting first leaves a single carrier config record, and the id returned by the create
		// decides the outcome below.
		new CarrierConfigDBHandler(context).deleteAppProperties();
		long id = new CarrierConfigDBHandler(context).createAppProperties(carrierVO, null);
		if(id<0){
			String errorMessage = R.string.errorCreatingTechProp+"/n"+AndroidAppUtil.getString(context, R.string.errorCreatingTechProp);
			throw new ValidationException(errorMessage);
		}
		
		// The cache is reset only after the new record has been written, never while the table is
		// empty between delete and create.
		PMLAppCache.resetCarrierProperties();

		// An id of exactly zero reaches this point and returns false without throwing.
		if(id>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The database update comes before the cache reset, the same order saveCarrConfigs uses.
	 */
	public void updatePassword(String newPwd) {
		new CarrierConfigDBHandler(context).updatePassword(newPwd);
		PMLAppCache.resetCarrierProperties();
	}
	
	public void updateLocationAccuracy(int locationAccuracy) {
		new CarrierConfigDBHandler(context).updateLocationAccuracy(locationAccuracy);//Carrier config table updated
		PMLAppCache.resetCarrierProperties(); //cache updated in memory
	}
	
	/**
	 * The plain password is encrypted with AndroidAppUtil.getEncryptedPassword, the user type is
	 * looked up, and only a CAR user goes on to full authentication. Each failure throws a
	 * ValidationException with the same message, so callers cannot tell the cases apart. The
	 * failures are a missing row, a non-CAR type and a null authentication result.
	 */
	public void getCarrierInfoAndLogin(Context context, String userId, String password, PMLCommonTask task) throws ValidationException, ApplicationException{
		String encryptPassword = AndroidAppUtil.getEncryptedPassword(password);
		String[] userTypeInfo = new CarrierUserService(context).getUserTypeInfo(userId,encryptPassword);
		String loginFailedErrMsg = "Login failed. Invalid login details.";
		if(userTypeInfo == null) {
			throw new ValidationException(loginFailedErrMsg);
		}
		
		String dbPassword, userType, dbUserId;
		userType = userTypeInfo[0];

		// Blank server credentials fall back to the typed login id and the encrypted password. For
		// example, an empty caLgnId with login id u1 gives dbUserId u1.
		dbUserId = (AppUtil.isBlank(userTypeInfo[1]))?userId:userTypeInfo[1]; //get the user id from login info if dbUserId is null or blank
		dbPassword = (AppUtil.isBlank(userTypeInfo[2]))?encryptPassword:userTypeInfo[2];
		
		if(!"CAR".equals(userType)){
			throw new ValidationException(loginFailedErrMsg);
		}
				
		// A null result from fullAuthenticationinSyncMode counts as a failed login; a non-null
		// result ends the method without further checks.
		if(new AppRefreshService(context, false, "CAR", true, false).fullAuthenticationinSyncMode(context, dbUserId, dbPassword, "CAR", "") == null) {
			throw new ValidationException(loginFailedErrMsg);
		}
	}
	
	/**
	 * Steps run in a fixed order: end emergency mode, post pending location and geofence audits,
	 * then deactivate the device on the server. Only when the row's ACTIVATION_STATUS_UPDATED
	 * parses as true is the logout audit written and posted, geofences deregistered and all
	 * services stopped. Otherwise an ApplicationException with the tryAfterSometime text is thrown
	 * and services keep running.
	 */
	public void processCarrierLogout(Activity activity, Context context) throws ApplicationException {			    		
		// The emergency flag is compared ignoring case, so y and Y both end it.
		if("Y".equalsIgnoreCase(PMLAppCache.getAppState(context).getEmergencyInProgress())){
			//stop the emergency system
			new AppService(context).updateEmergencyState("N");
			AndroidServiceManager svcMgr = new AndroidServiceManager(context);
			svcMgr.emmergenyService_stop();
		}
	    	 		
		//process all the location and geofence records
	    new LocationMediatorService(context).processLocationsAndGeofenceAudits2WebServer();
				
		ResponseVO responseVO = new CarrierUserService(context).processDeviceDeActivationWithWebServer();
		TableVO table = responseVO.getTable();
		RowVO rowVO = table.getRow(0);
		String status = rowVO.get("ACTIVATION_STATUS_UPDATED");

		// Boolean.parseBoolean is true only for the text true in any letter case; anything else,
		// including null, takes the error branch.
		if(Boolean.parseBoolean(status)){
			// The logout entry is created before postAuditRecords runs, so it is already stored
			// when the records are posted.
			new DeviceAuditService(context).createAuditEntry(AndroidAppUtil.getString(context, R.string.logoutSuccess), "N", "L"); 			
			new DeviceAuditService(context).postAuditRecords(false);
			
			if(AppFeatureUtil.featureEnabled_Geofence(context)){
				//DeRegister the current Devices Geofence List	
				AndroidAppUtil.deRegisterGeofences(context, null);
			}			    				
			new AndroidServiceManager(context).stopAllServices();
		}else{
			String logoutErrorMsg = AndroidAppUtil.getString(context, R.string.tryAfterSometime);
			throw new ApplicationException(logoutErrorMsg);
		}	
	}
	
	
	/**
	 * Removes carrier data in this order: app state, queue, carrier config, file records, geofence
	 * audits and points, and the stored server URL. After those come shared preferences,
	 * announcements and code values. The cache is reset right after the config table is deleted.
	 */
	public void clearCarrierDatabase(Context context) {
		AppService appSvc = new AppService(context);
		appSvc.deleteAppState();
		
		CarrierAppQueueDBHandler carrierAppQueueDBHandler= new CarrierAppQueueDBHandler(context);
		carrierAppQueueDBHandler.deleteCarrierAppQueueDatabase();	
		
		CarrierUserService carrierUserService = new CarrierUserService(context);
		carrierUserService.deleteCarrierConfig();
						
		PMLAppCache.resetCarrierProperties();		
		
		FileProcessingService fileProcessingService = new FileProcessingService(context);
		fileProcessingService.deleteFileDatabase();
		
		GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);
		geofenceAuditService.deleteGeofenceAuditDatabase();
		
		GeofencePointService geofencePointDbService = new GeofencePointService(context);
		geofencePointDbService.deleteGeofencePointDatabase();
		
		MiscService miscService = new MiscService(context);
		miscService.deleteServerUrlData();

		//clear all the prefs
    	SharedPreferences applicationPreferences = context.getSharedPreferences("com.elvania.geoattendance", Context.MODE_PRIVATE);
    	Editor editor = applicationPreferences.edit();
	    // commit writes the cleared file before returning, ahead of the SharedPreferenceUtil
	    // writes that follow.
	    editor.clear().commit();	    

		// currentDay and nextDay are set to empty strings explicitly after the clear.
		SharedPreferenceUtil.putString(context, "currentDay", "");
		SharedPreferenceUtil.putString(context, "nextDay", "");
		new AnnouncementService(this.context).deleteAnnouncementDb();
		new CodeValueMasterDBHandler(this.context).deleteAllCodeValueData(null);
	}

	/**
	 * Requests an OTP for the phone number. When a row comes back, its code goes into status, otp
	 * into actCode, id into appLoginId and pwd into appPassword of the given object. The same
	 * object is always returned, unchanged when there is no row.
	 */
	public AppGenericData validatePhoneAndGenerateOTP(String personPhNo, AppGenericData appGenericData) throws ApplicationException {
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("phNo", personPhNo);
		
		requestProperties.put("app", "ga");
		requestProperties.put("appHsh", "hIiKUV63h1E");
		
		ResponseVO webServiceResponse;
		TableVO table;
		RowVO row = null;

		String webServiceName = "a1002";
		String apiNam = "s1587";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		if(webServiceResponse != null && webServiceResponse.getTable()!=null && webServiceResponse.getTable().size() > 0){
			table = webServiceResponse.getTable();
			row = table.get(0);
		}
		if(row != null){
			String password = row.get("pwd");
			String userId = row.get("id");
			String appGenOtp = row.get("otp");
			appGenericData.setStatus(row.get("code"));
			appGenericData.setActCode(appGenOtp);
			appGenericData.setAppLoginId(userId);
			appGenericData.setAppPassword(password);
		}

		return appGenericData;
	}
	
	/**
	 * Builds the request from the cached carrier config through createRequestObject. A returned
	 * locAccuracy is saved through updateLocationAccuracy, which also resets the cache; with no
	 * row nothing changes.
	 */
	public void getLocationAccuracyFromServer() throws ApplicationException {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		Map<String,String> requestProperties = createRequestObject(appGenericData);
		ResponseVO webServiceResponse;
		TableVO table;
		RowVO row = null;

		String webServiceName = "a1002";
		String apiNam = "s1631";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		if(webServiceResponse != null && webServiceResponse.getTable()!=null && webServiceResponse.getTable().size() > 0){
			table = webServiceResponse.getTable();
			row = table.get(0);
		}
		if(row != null){
			updateLocationAccuracy(AppUtil.parseInt(row.get("locAccuracy")));
		}
	}
	
	/**
	 * Returns true only when the first row's status is exactly Y. An empty response leaves status
	 * at its N default and returns false.
	 */
	public boolean resendOTP(String phoneNumber, String otp) throws ApplicationException {

		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("phNo", phoneNumber);
		requestProperties.put("otp", otp);

		//NOTE: for Android App, subapp = N always
		requestProperties.put("subapp", "N");
		
		requestProperties.put("app", "ga");
		requestProperties.put("appHsh", "hIiKUV63h1E");
		
		ResponseVO webServiceResponse;
		String status = "N";
		TableVO table;
		RowVO row = null;

		String webServiceName = "a1002";
		String apiNam = "s1483";
		webServiceResponse = processServerRequestInSyncMode(requestProperties,webServiceName,apiNam);
		if(webServiceResponse != null && webServiceResponse.getTable()!=null && webServiceResponse.getTable().size() > 0){
			table = webServiceResponse.getTable();
			row = table.get(0);
		}
		if(row != null){
			status = row.get("status");
		}
		if("Y".equals(status)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Each value in the first response row is one contact written as name,number. Stored contacts
	 * are deleted only when the table is non-empty, so an empty response keeps the existing list.
	 */
	public void getContactListFromServer() throws ApplicationException{
		ResponseVO response = null;
		
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		Map<String,String> requestProperties = createRequestObject(appGenericData);
		requestProperties.put("orgType", PMLAppCache.getCarrierConfig(context).getOrganizationType());
		response = processServerRequestInAsyncMode(requestProperties,"a1002","s1594");
		TableVO tableVO = response.getTable();
		if(!tableVO.isEmpty()){
			TableVO table = response.getTable();
			RowVO rowVO = table.getRow(0);
			Iterator<String> itr = rowVO.keySet().iterator();
			String[] vals;
			ContactData contactData;
			deleteAllContacts();
			ArrayList<ContactData> contactDataList = new ArrayList<ContactData>();
			while(itr.hasNext()){
				vals = rowVO.get(itr.next()).split(",");
				contactData = new ContactData();
				contactData.setContactName(vals[0]);
				// A value like Office,12345 gives name Office and number 12345, Office alone gives
				// an empty number, and text after a second comma is dropped.
				contactData.setContactNumber((vals.length > 1)? vals[1] : "");
				contactDataList.add(contactData);				
			}
			createContactRecords(contactDataList);
		}		
	}

	/**
	 * Contact storage is delegated to ContactDBHandler, with a new handler created for each call.
	 */
	public void createContactRecords(ArrayList<ContactData> contactDataList) {
		new ContactDBHandler(context).createContactRecords(contactDataList);
	}
	
	public ArrayList<ContactData> getContactListFromAppDB() {
		return new ContactDBHandler(context).getContactListFromAppDB();		
	}

	public void deleteAllContacts() {
		new ContactDBHandler(context).deleteAllContacts();
	}

	public ContactData getContactByName(String contactName) {
		return new ContactDBHandler(context).getContactByName(contactName);
	}
	
	public boolean isContactsPresent_App() {
		return new ContactDBHandler(context).isContactsPresent_App();
	}

	/**
	 * Sends the new registration key together with the cached user type; any returned row counts
	 * as success, whatever its contents.
	 */
	public boolean processUpdateAppRegKey(String arn) throws ApplicationException {
		ResponseVO response = null;
		RowVO responseRow = null;
		
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		Map<String,String> requestProperties = createRequestObject(appGenericData);
		requestProperties.put("key", arn);
		requestProperties.put("ut", appGenericData.getUserType());
		response = processServerRequestInSyncMode(requestProperties,"a1002","s1609");
		
		if(response != null && response.getTable()!=null && response.getTable().size() > 0){
			responseRow = response.getTable().get(0);
		}
		
		if(responseRow != null){
    		return true;
    	}
		
		return false;
	}

	/**
	 * Registers a person with site coordinates, sent as String.valueOf of the doubles, and the
	 * reporting manager's phone number; reportingManagerPersonId is always 0. Success means the
	 * first row carries a personId above zero, and a missing or unparsable id returns false.
	 */
	public boolean registerGeofenceTrackerUser(String firstName, String lastName, String personPhNo, String addressLine1, String selCity, String addressLine3, double selectedLatitude, double selectedLongitude, String personContact) throws ApplicationException{
		
		Map<String,String> requestProperties = new HashMap<String,String>();
		requestProperties.put("personFName", firstName);
		requestProperties.put("personLName", lastName);
		requestProperties.put("phoneNumber", personPhNo);
		requestProperties.put("addressLine1", addressLine1);
		requestProperties.put("city", selCity);
		requestProperties.put("addressLine3", addressLine3);
		requestProperties.put("siteLat", String.valueOf(selectedLatitude));
		requestProperties.put("siteLng", String.valueOf(selectedLongitude));
		requestProperties.put("reportingManagerPersonId", "0");
		requestProperties.put("reportingMgrPhoneNumber", personContact);
		
		ResponseVO webServiceResponse;
		TableVO table;
		RowVO row = null;

		String webServiceName = "a1011";
		String apiNam = "s1677";
		webServiceResponse = processServerRequestInAsyncMode(requestProperties,webServiceName,apiNam);
		
		int personId = 0;
		
		table = webServiceResponse.getTable();
		if(!table.isEmpty()){
			row = table.getRow(0);
		}

		if(row != null){
			personId = AppUtil.parseInt(row.get("personId"));
		}

		if(personId > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Shows the attendance reminder unless AndroidAppUtil.isSatSunTrackingOff reports weekend
	 * tracking off or a first geofence entry already exists. Tapping the notification or pressing
	 * Done opens UserActivity with attnReminder true, and Snooze broadcasts iaOffStRmndrSnooze to
	 * ServiceAlarmReceiver.
	 */
	public void showOfficeStartAttnReminderNotification() {
		//check if its saturday or sunday then do not fire this notification.
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		boolean overrideStartFlag = AndroidAppUtil.isSatSunTrackingOff(appGenericData);
		if(overrideStartFlag){
			return;
		}
				
		//no reminder once the first geofence entry has been recorded
		GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);
		if(geofenceAuditService.getFirstInGeofenceAuditFromDB() != null) {
			return;
		}
		
		//==============================
		//Notification part
		//==============================
		Intent resultIntent = new Intent(context, UserActivity.class);
		resultIntent.putExtra("attnReminder", true);
		// NEW_TASK with CLEAR_TASK starts UserActivity in a fresh task, removing any activities
		// already in that task.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request codes 1006 and 1007 keep the two PendingIntents distinct, and
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code. 1006 is
		// also the notification id passed below.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 1006, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent snoozeIntent = new Intent(context, ServiceAlarmReceiver.class);
		snoozeIntent.setAction("iaOffStRmndrSnooze");
		PendingIntent pendingIntentSnooze = PendingIntent.getBroadcast(context, 1007, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Action[] actions = new NotificationCompat.Action[2];
		actions[0] = AndroidAppUtil.getNotificationAction(R.drawable.ic_notif_done, "Done",contentPendingIntent);
		actions[1] = AndroidAppUtil.getNotificationAction(R.drawable.ic_notif_snooze, "Snooze", pendingIntentSnooze);

		String title = "Attendance Reminder";
		String message = "Reminder for attendance";
		AndroidAppUtil.generateNotification(context, contentPendingIntent, message, true, 1006, title, true, "ncid_atrndr", actions);
	}

}
