/*
 * Marks attendance in or out with a selfie file on a worker thread. It needs a location inside a
 * geofence, sends the type, coordinates, point and file name to the server when online, and keeps
 * a local audit record naming the selfie file unless the server reply has "Y" at index 1. The
 * deleteFile flag is set along each path and decides at the end of doInBackground whether the
 * selfie file is removed. onPostExecute then shows either the invalid-time alert or statusMsg as a
 * toast and refreshes the dashboard.
 */
package com.elvania.geoattendance.task;

import android.location.Location;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.google.android.gms.location.Geofence;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class MarkAttendanceWithSelfieTask extends PMLCommonTask {

	String type; // Attendance type, ATTNDIN for in, anything else for out
	Location location = null;
	DashboardActivity dashboardActivity = null;
	String results[] = null;
	boolean deleteFile = false;
	String fileName ;
	
	
	public MarkAttendanceWithSelfieTask(DashboardActivity dashboardActivity, String attType, Location location, String fileName) {
    	super(dashboardActivity, true);
    	this.type = attType;
		this.location = location;
		this.dashboardActivity = dashboardActivity;
		this.fileName= fileName;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try{
			double lat = 0;
			double lng = 0;
			
			if(location != null){
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
			
			// There is no comment fallback here, so a latitude of exactly 0, including the one a
			// null location gives, ends the attempt and discards the selfie.
			if(lat == 0){
				statusMsg = appContext.getResources().getString(R.string.msgMarkAtt_LocNotFound);
				deleteFile= true;
			}else{
				boolean attendanceIn= "ATTNDIN".equals(type);
				int geofencePointId = new GeofenceAuditService(actContext).getGeofencePointForManualTransition(lat, lng, attendanceIn);
				// Only a matched geofence point with an id above 0 lets the record go ahead;
				// otherwise the file is deleted.
				if(geofencePointId > 0 ){
					GeofenceAuditData data = new GeofenceAuditData();
					data.setPointId(geofencePointId);
					data.setCreatedTime(new Date());
					data.setStatus("N");
					data.setSentStatus("Y");
					data.setLattitude(lat);
					data.setLongitude(lng);
					String commentVal = "location";
					data.setComment(commentVal);
					String source = "MG";
					data.setSource(source);
					
					if(type.equals("ATTNDIN")) {
						data.setGeofenceDesc("s1108");
					}else {
						data.setGeofenceDesc("s1107");
					}
					data.setSelfieFileName(fileName);			
					//Check Internet connection
		       		if(AndroidAppUtil.isInternetAvailable(actContext)){
		       			data.setSentStatus("Y");
		       			//Send this alert on server side
		       			try{
		       				results = new PersonService(appContext).markAttendanceWithSelfie(type, lat, lng, geofencePointId, commentVal, fileName);
		       			}catch(Throwable ex){
		       				data.setSentStatus("N");
		       			}
		       		} else {
		       			data.setSentStatus("N");
		       		}
		       		
		       		// The file is deleted when the first entry of the reply is "Y"; otherwise it
		       		// stays on the device, and the audit record saved below keeps its name.
		       		deleteFile = "Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(results, 0));
		       		if(!"Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(results, 1))){
		       			new GeofenceAuditDBHandler(appContext).createGeofenceAuditInDB(data);
		       			new GeofencePointService(actContext).updateGeofenceStatus(type.equals("ATTNDIN")?Geofence.GEOFENCE_TRANSITION_ENTER:Geofence.GEOFENCE_TRANSITION_EXIT, geofencePointId , new Date().getTime());
		       			statusMsg = "Attendance marked successfully.";
		       		}
				}else{
					statusMsg = appContext.getResources().getString(R.string.msgMarkAtt_GeofenceNotMatched);
					deleteFile= true;
				}
			}
		}catch(Throwable t){
			statusMsg = "Error occurred while marking attendance.";
			deleteFile= true;
			FirebaseCrashlytics.getInstance().recordException(t);
		}
		// This runs after the catch block, so the file is also removed when an exception ended the
		// attempt.
		if(deleteFile){
			AndroidAppUtil.deleteClientFile(appContext, fileName);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (AndroidAppUtil.isActivityDestroyed(actContext)) {
			return;
		}
		if("Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(results, 1))){
			new AndroidDialogUtil(actContext).customAlert(AndroidAppUtil.getString(appContext,R.string.msgInvalidTime4Attendance), "ER");
		}else {
			// Outcomes other than the invalid-time case, errors included, appear as a plain toast
			// rather than a dialog.
			AndroidToastUtil.showToast(actContext, statusMsg);
		}
		dashboardActivity.setLayout();
	}
}
