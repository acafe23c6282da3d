/*
 * Records geofence enter and exit events as local audit rows marked unsent (N), and later uploads
 * those rows to the server one at a time, marking each one sent or deleting it. Events come either
 * from registered geofences through saveGeofenceAudit2LocalDB or from raw location fixes. For a
 * fix, processGeofenceUsingLocation compares the distance to each stored point with that point's
 * radius and its saved transition state. Each saved event also writes its transition type and time
 * onto the point through GeofencePointService. Before upload, removeFalseDuplicates drops pairs of
 * records for the same point that are no more than 75 whole seconds apart, and deletes them from
 * the database as well. Several day-scoped queries use today's local midnight plus one second as
 * their lower bound.
 */
package com.elvania.geoattendance.service.mediator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.android.gms.location.Geofence;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GeofenceAuditService extends CommonService {
	
	public GeofenceAuditService(Context context) {
		super(context);
	}	
	
	public void saveGeofenceAudit2LocalDB(GeofencePointData pointData, int transitionType, String requestId, double lattitude, double longitude, String source) {
		// With no stored point for this id, the geofence registered under requestId is removed and
		// nothing is stored.
		if(pointData == null) {
			AndroidAppUtil.deRegisterGeofences(context, requestId);
			return;
		}

		// While the device's automatic date and time is off, the event is dropped after a
		// notification, because each row's time is taken from the device clock below.
		if(!AndroidAppUtil.isAutomaticDateTimeEnabled(context)) {
			generateNotif4AutoDateTimeSettings4Attendance();
			return;
		}
		
		GeofenceAuditData geofenceAuditData = new GeofenceAuditData();
		// requestId is parsed as the point id, and the same number keys the point state update
		// below.
		geofenceAuditData.setPointId(AppUtil.parseInt(requestId));
		geofenceAuditData.setCreatedTime(new Date());
		geofenceAuditData.setStatus(pointData.getStatus());
		geofenceAuditData.setComment(source);
		// N marks the row as unsent, which is the status processGeofenceAuditRecords2WebServer
		// loads.
		geofenceAuditData.setSentStatus("N");
		
		//If lattitude,longitude is passed use it (0 means the event carried no location)
		if(lattitude != 0) {
			geofenceAuditData.setLattitude(lattitude);
			geofenceAuditData.setLongitude(longitude);
		}
		// The point's transition type is stored before the row is written, and it uses the row's
		// own created time as the transition time.
		new GeofencePointService(context).updateGeofenceStatus(transitionType, AppUtil.parseInt(requestId), geofenceAuditData.getCreatedTime().getTime());

		// Only ENTER gets s1108; EXIT and any other transition type get s1107. The selfie upload
		// maps s1108 to ATTNDIN.
		if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
			geofenceAuditData.setGeofenceDesc("s1108");
		} else {
			geofenceAuditData.setGeofenceDesc("s1107");
		}

		GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
		handler.createGeofenceAuditInDB(geofenceAuditData);

		//Notify listeners of the geofence transition.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("geofence.attendance.action.GEOFENCE_TRANSITION"));
	}

	/**
	 * Sorts audits in place by created time, oldest first. Record 0 and every VS or MG sourced
	 * record are always kept, and the last record is kept when the loop reaches it on its own
	 * turn. Otherwise a record whose next record follows within 75 whole seconds for the same
	 * positive point id is dropped together with that next record, and both rows are deleted from
	 * the database by created time. Example: records for point 5 at 0 s, 30 s and 60 s leave only
	 * the 0 s record, because the 30 s and 60 s records form a pair.
	 */
	public ArrayList<GeofenceAuditData> removeFalseDuplicates(ArrayList<GeofenceAuditData> audits){
		Collections.sort(audits, new Comparator<GeofenceAuditData>() {

			public int compare(GeofenceAuditData lhs, GeofenceAuditData rhs) {
				return Long.valueOf(lhs.getCreatedTime().getTime()).compareTo(Long.valueOf(rhs.getCreatedTime().getTime()));
			}
		});

		ArrayList<GeofenceAuditData> actualAudits = new ArrayList<>();
		// With zero or one record there is nothing to pair, so the same list, now sorted, is
		// returned.
		if(audits.size() < 2)
			return audits;

		for (int i = 0; i < audits.size(); i++) {
			GeofenceAuditData auditData = audits.get(i);
			if ("VS".equalsIgnoreCase(auditData.getSource()) || "MG".equalsIgnoreCase(auditData.getSource()) || i == 0) {
				actualAudits.add(auditData);
				continue;
			}
			if (i == (audits.size() - 1)) { //last object
				actualAudits.add(auditData);
				break;
			}
			GeofenceAuditData nextAuditData = audits.get(i + 1);
			// toSeconds truncates, so a 75.9 s gap counts as 75 and still falls inside the window,
			// while 76.0 s or more keeps the record.
			long secs = TimeUnit.MILLISECONDS.toSeconds(nextAuditData.getCreatedTime().getTime() - auditData.getCreatedTime().getTime());
			if(secs > 75) {
				actualAudits.add(auditData);
			}else {
				// A VS or MG sourced next record is always kept, so it does not pair up either.
				if(auditData.getPointId() > 0 && auditData.getPointId() == nextAuditData.getPointId()
						&& !"VS".equalsIgnoreCase(nextAuditData.getSource()) && !"MG".equalsIgnoreCase(nextAuditData.getSource())) {
					if (auditData != null) {
						GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
						auditDBHandler.deleteProcessedGeofenceAudit(auditData.getCreatedTime().getTime());
					}
					if(nextAuditData != null) {
						GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
						auditDBHandler.deleteProcessedGeofenceAudit(nextAuditData.getCreatedTime().getTime());
					}
					// Moving i past the partner means the partner is neither kept nor compared
					// with the record after it.
					i++;
					continue;
				}else {
					// Close in time but for another point or a non-positive id, the record is
					// kept, and the next record is examined on its own turn.
					actualAudits.add(auditData);
				}
			}
		}
		return actualAudits;
	}
	
	/**
	 * Uploads every unsent row that survives duplicate removal. A row the server neither accepted
	 * nor rejected stays N and is sent again on a later call.
	 */
	public void processGeofenceAuditRecords2WebServer() throws ApplicationException {
		AppGenericData carrConfig = PMLAppCache.getCarrierConfig(context);
		GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
		ArrayList<GeofenceAuditData> dbGeoAudits = handler.getGeofenceAuditFromDB("N");

		if (dbGeoAudits.size() == 0) {
			return;
		}
		ArrayList<GeofenceAuditData> geofenceAudits = removeFalseDuplicates(dbGeoAudits);

		int errorCount = 0;

		// The map is built once and reused for every record, and putAttendanceFields overwrites
		// its per-record keys each time.
		Map<String, String> reqObject = createRequestObject(carrConfig);
		boolean selfieEnabled = AndroidAppUtil.isSelfieAttnWithGeofenceEnabled(context);
		for (int i = 0; i < geofenceAudits.size(); i++) {
			GeofenceAuditData data = geofenceAudits.get(i);

			// A record without a selfie holds the text 'null' (createGeofenceAuditInDB), as visits
			// and geofence transitions do.
			if(selfieEnabled && AppUtil.isNotBlank(data.getSelfieFileName()) && !"null".equals(data.getSelfieFileName())){
				// Each post returns 1 when the server rejected the attendance and the row was
				// deleted, else 0, so errorCount counts rejections.
				errorCount += postSelfieAttnGeofenceAudits2Cloud(data);
			}else{
				errorCount += postGeofenceAudits2Cloud(data, reqObject, carrConfig);
			}
		}
		// A single notification covers all the rejections of this run.
		if(errorCount > 0){
			generateNotification4InvalidTime4Attendance();
		}
	}

	/**
	 * Sends one record with its selfie through PersonService. When response element 0 is Y, the
	 * selfie file is deleted and, unless element 1 is also Y, the row is marked sent. When element
	 * 1 is Y, the row and the file are deleted and 1 is returned. When neither is Y, the row stays
	 * N for the next run.
	 */
	private int postSelfieAttnGeofenceAudits2Cloud(GeofenceAuditData data){
		String resp[] = null;
		int error = 0;
		PersonService personService = new PersonService(context);
		String attnType = "ATTNDOUT";
		// Only the s1108 code set for ENTER maps to ATTNDIN; s1107 and any other description are
		// sent as ATTNDOUT.
		if ("s1108".equalsIgnoreCase(data.getGeofenceDesc())) {
			attnType = "ATTNDIN";
		}
		try {
			resp = personService.markAttendanceWithSelfie(attnType, data.getLattitude(), data.getLongitude(), data.getPointId(), data.getComment(), data.getSelfieFileName());
		}catch (ApplicationException e) {
			e.printStackTrace();
		}

		if("Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(resp, 0))){
			AndroidAppUtil.deleteClientFile(context, data.getSelfieFileName());
		}
		if("Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(resp, 1))){
			GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
			handler.deleteProcessedGeofenceAudit(data.getCreatedTime().getTime());
			AndroidAppUtil.deleteClientFile(context, data.getSelfieFileName());
			error = 1;
		}else if("Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(resp, 0))){ //Mark as sent so it is not posted again
			GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
			handler.updateGeofenceAuditSentStatusByCreatedTime(data.getCreatedTime().getTime(), "Y");
		}
		return error;
	}

	/**
	 * Posts one record as request a1038 with its description as the second code, and returns 1
	 * only when the first response row has attRejected Y, in which case the row is deleted. Any
	 * other completed request marks the row sent, while a thrown ApplicationException leaves it
	 * unsent for a later run.
	 */
	private int postGeofenceAudits2Cloud(GeofenceAuditData data, Map<String, String> reqObject, AppGenericData carrConfig){
		ResponseVO respVO = null;
		String geofenceDesc = data.getGeofenceDesc();

		putAttendanceFields(data, reqObject, carrConfig);

		boolean failed = false;
		try {
			respVO = processServerRequestInSyncMode(reqObject, "a1038", geofenceDesc);
		} catch (ApplicationException ae) {
			failed = true;
			AppLoggingUtility.logError(context, ae.getMessage());
		}
		RowVO row = null;
		// Only the first table row is read; with no table or an empty one, row stays null and the
		// record counts as not rejected.
		if (respVO != null && respVO.getTable() != null && respVO.getTable().size() > 0) {
			row = respVO.getTable().get(0);
		}
		int error = 0; //Counts attendance rejected by the server
		if (row != null && "Y".equalsIgnoreCase(row.get("attRejected"))) {
			GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
			handler.deleteProcessedGeofenceAudit(data.getCreatedTime().getTime());
			error = 1;
		} else {
			if (failed == false) {
				GeofenceAuditDBHandler handler = new GeofenceAuditDBHandler(context);
				handler.updateGeofenceAuditSentStatusByCreatedTime(data.getCreatedTime().getTime(), "Y");
			}
		}
		return error;
	}

	/**
	 * Puts the a1038 attendance fields of one record into reqObject. PersonService.markAttendance
	 * sends the same fields.
	 */
	void putAttendanceFields(GeofenceAuditData data, Map<String, String> reqObject, AppGenericData carrConfig) {
		reqObject.put("carrPersonId", String.valueOf(carrConfig.getCarrierPersonId()));
		reqObject.put("pointId", String.valueOf(data.getPointId()));
		// createdTime is sent as epoch milliseconds, the same value used to find the row when it
		// is later marked sent or deleted.
		reqObject.put("createdTime", String.valueOf(data.getCreatedTime().getTime()));
		// A null status puts no endPoint key, and any endPoint already in the map is left in
		// place.
		if(data.getStatus() != null) {
			reqObject.put("endPoint", data.getStatus());
		}
		reqObject.put("lat", String.valueOf(data.getLattitude()));
		reqObject.put("lng", String.valueOf(data.getLongitude()));
		reqObject.put("rid", String.valueOf(data.getRouteId()));

		reqObject.put("dur", String.valueOf(data.getDuration()));

		try {
			// The comment is URL-encoded as UTF-8, so location,12.5 becomes location%2C12.5; on
			// any exception the raw text is put instead.
			reqObject.put("comment", URLEncoder.encode(data.getComment(), "UTF-8"));
		}catch (Exception e) {
			//Fall back to the unencoded comment
			reqObject.put("comment", data.getComment());
		}
		reqObject.put("source", data.getSource());
	}
	
	public void deleteGeofenceAuditDatabase() {
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
		auditDBHandler.deleteGeofenceAuditDatabase();
	}
	
	public ArrayList<GeofenceAuditData> getGeofenceAuditFromDB(String sentStatus, long fromTime, long toTime) {
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
		return auditDBHandler.getGeofenceAuditFromDB(sentStatus, fromTime, toTime);
	}	
	
	public GeofenceAuditData getFirstInGeofenceAuditFromDB() {
		// Today at 00:00:01.000 local time is the query's lower bound, and the three methods below
		// build the same value.
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 1);
		fromCal.set(Calendar.MILLISECOND, 0);
		
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);	
		return auditDBHandler.getFirstInGeofenceAuditFromDB(fromCal.getTimeInMillis());
	}

	public GeofenceAuditData getLatestVisitData() {
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 1);
		fromCal.set(Calendar.MILLISECOND, 0);

		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
		return auditDBHandler.getLatestVisitData(fromCal.getTimeInMillis());
	}

	public GeofenceAuditData getLastOutGeofenceAuditFromDB() {
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 1);
		fromCal.set(Calendar.MILLISECOND, 0);
		
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);	
		return auditDBHandler.getLastOutGeofenceAuditFromDB(fromCal.getTimeInMillis());
	}	
	
	public GeofenceAuditData getLastGeofenceTransition() {
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 1);
		fromCal.set(Calendar.MILLISECOND, 0);
		
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);	
		return auditDBHandler.getLastGeofenceTransition(fromCal.getTimeInMillis());
	}		

	public ArrayList<GeofenceAuditData> getGeofenceAuditFrom() {
		GeofenceAuditDBHandler auditDBHandler = new GeofenceAuditDBHandler(context);
		return auditDBHandler.getGeofenceAuditFrom();
	}		
	
	/**
	 * Derives enter and exit events from one location fix for each stored point, and uses each
	 * point's saved state so that only the opposite transition is tested. Nothing is done while
	 * automatic date and time is off.
	 */
	public void processGeofenceUsingLocation(double lattitude, double longitude, float accuracy) {
		if(!AndroidAppUtil.isAutomaticDateTimeEnabled(context)) {
			generateNotif4AutoDateTimeSettings4Attendance();
			return;
		}
				
		boolean generateBroadcast = false;
		try {
			GeofencePointService geofencePointService = new GeofencePointService(context);
			ArrayList<GeofencePointData> geofencePoints = geofencePointService.getGeofencePointListFromDB();
			// With no points stored, a device audit is logged and the sync-and-register service is
			// started, and the loop below then runs zero times.
			if (geofencePoints.size() <= 0) { //Geofence Setup Not Found
				DeviceAuditService deviceAuditService = new DeviceAuditService(context);
				deviceAuditService.createDeviceAuditEntry_DoNotPost("No Geofence point found while processing geofence using location.", "M");
				AndroidServiceManager manager = new AndroidServiceManager(context);
				manager.startService_SyncGeofenceAndRegisterService();
			}

			for (GeofencePointData pointData : geofencePoints) {
				float distance = AndroidAppUtil.getDistance(lattitude,longitude, pointData.getLattitude(),pointData.getLongitude());

				//1. Decide which transition to check from the current state
				boolean checkEntry = false;
				boolean checkExit = false;
				if(pointData.getTransitionState() == Geofence.GEOFENCE_TRANSITION_ENTER) { //Already entered, check for exit
					checkExit = true;
				}else if(pointData.getTransitionState() == Geofence.GEOFENCE_TRANSITION_EXIT) { //Already exited, check for entry
					checkEntry = true;
				}else if(pointData.getTransitionState() == 0) { //No state yet, set it from the current distance
					// A point with no state takes it from this fix. Inside the radius it becomes
					// ENTER and checkEntry is set, so an IN audit is saved right away; outside it
					// becomes EXIT and no audit is saved.
					if(distance < AppUtil.parseFloat(pointData.getGeofenceRadius())) {
						GeofencePointService service = new GeofencePointService(context);
						service.updateGeofenceStatus(Geofence.GEOFENCE_TRANSITION_ENTER, pointData.getPointId(), (new Date().getTime()));
						checkEntry = true;
					}else {
						GeofencePointService service = new GeofencePointService(context);
						service.updateGeofenceStatus(Geofence.GEOFENCE_TRANSITION_EXIT, pointData.getPointId(), (new Date().getTime()));
					}
				}
				//2. Entry is checked and location is inside the geofence. Save IN audit
				if(checkEntry && distance < AppUtil.parseFloat(pointData.getGeofenceRadius())) {
					// The stored comment becomes location,<accuracy>, for example location,12.5.
					// saveGeofenceAudit2LocalDB also updates this point's state and sends the
					// transition broadcast itself.
					saveGeofenceAudit2LocalDB(pointData, Geofence.GEOFENCE_TRANSITION_ENTER,pointData.getPointId()+"",lattitude, longitude,"location,"+accuracy);
					generateBroadcast = true;
				}
				//3. Exit is checked and location is well outside the geofence. Save OUT audit
				else if(checkExit && distance > (AppUtil.parseFloat(pointData.getGeofenceRadius()) * 1.5) && distance <= 1000) {
					// With a radius of 100 m, an OUT is saved only when 150 < distance <= 1000; at
					// 120 m or at 1200 m nothing is saved and the state stays ENTER.
					saveGeofenceAudit2LocalDB(pointData, Geofence.GEOFENCE_TRANSITION_EXIT,pointData.getPointId()+"",lattitude, longitude,"location,"+accuracy);
					generateBroadcast = true;
				}
			}

			// Sent once more after the loop when any audit was saved, on top of the broadcast from
			// each saveGeofenceAudit2LocalDB call.
			if(generateBroadcast) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("geofence.attendance.action.GEOFENCE_TRANSITION"));
			}
		}catch (Throwable e) {
			// Anything thrown inside the try is recorded and does not reach the caller.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	//Returns the nearest geofence point id: within its radius if withinGeofenceRadius, otherwise within 1000 meters; 0 if none.
	public int getGeofencePointForManualTransition(double lattitude, double longitude, boolean withinGeofenceRadius) {
		int nearByPointId = 0;
		// A fix whose latitude or longitude is exactly 0 is treated as having no location, and 0
		// is returned.
		if(lattitude != 0 && longitude != 0) {
			GeofencePointService geofencePointService = new GeofencePointService(context);
			ArrayList<GeofencePointData> geofencePoints = geofencePointService.getGeofencePointListFromDB();
			if (geofencePoints.size() <= 0) { //Geofence Setup Not Found
				DeviceAuditService deviceAuditService = new DeviceAuditService(context);
				deviceAuditService.createDeviceAuditEntry_DoNotPost("No Geofence point found while manual attendance.", "M");
				AndroidServiceManager manager = new AndroidServiceManager(context);
				manager.startService_SyncGeofenceAndRegisterService();	
			}

			// 0 means no qualifying point has been found yet.
			float nearByPointDistance = 0;
			for (GeofencePointData pointData : geofencePoints) {
				float distance = AndroidAppUtil.getDistance(lattitude,longitude, pointData.getLattitude(),pointData.getLongitude());
				// Only a point that qualifies can be the nearest, so a closer point outside its own
				// radius does not hide a farther one that holds the fix.
				if(withinGeofenceRadius ? distance >= AppUtil.parseFloat(pointData.getGeofenceRadius()) : distance > 1000) {
					continue;
				}
				if(nearByPointDistance == 0 || distance < nearByPointDistance) {
					nearByPointDistance = distance;
					if(withinGeofenceRadius && distance < AppUtil.parseFloat(pointData.getGeofenceRadius())) {
						nearByPointId = pointData.getPointId();
					}
					if(!withinGeofenceRadius && distance <= 1000) {
						nearByPointId = pointData.getPointId();
					}
				}
			}
		}
		return nearByPointId;
	}

	/**
	 * processGeofenceAuditRecords2WebServer shows this when at least one record in an upload run
	 * was rejected.
	 */
	public void generateNotification4InvalidTime4Attendance() {
		String alert = AndroidAppUtil.getString(context, R.string.msgInvalidTime4Attendance);
		AndroidAppUtil.showNotification(context, alert, null, "10009", true, R.drawable.ic_error_notif);
	}
	
	public void generateNotif4AutoDateTimeSettings4Attendance() {
		// Tapping the notification opens the system date settings. Request code 52 with
		// FLAG_UPDATE_CURRENT updates a matching existing PendingIntent instead of adding another.
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 52, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);			
	    
	    String alert = AndroidAppUtil.getString(context, R.string.msgAutoTime4DisabledAttendance);	    
	    AndroidAppUtil.showNotification(context, alert, pendingIntent, "10009", true, R.drawable.ic_error_notif);
	}	
}
