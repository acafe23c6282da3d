/*
 * Records a manual attendance in or out from the dashboard on a worker thread and reports the
 * result in a dialog. doInBackground matches the device location to a geofence point, builds an
 * audit record and tries to send it to the server when online. It keeps a local copy unless the
 * server's reply has "Y" at index 1. onPostExecute uses results, statusMsg and attendanceMarked to
 * choose the dialog, then refreshes the dashboard layout.
 */
package com.elvania.geoattendance.task;

import android.location.Location;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.google.android.gms.location.Geofence;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class MarkAttendanceTask extends PMLCommonTask {

	String type; // Attendance type, ATTNDIN for in, anything else for out
	Location location = null;
	DashboardActivity dashboardActivity = null;
	String results[] = null;
	boolean attendanceMarked = false;
	String comment;
	
	public MarkAttendanceTask(DashboardActivity dashboardActivity, String attType, Location location, String comment) {
    	super(dashboardActivity, true);
    	this.type = attType;
		this.location = location;
		this.dashboardActivity = dashboardActivity;
		this.comment= comment;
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
			
			// A latitude of exactly 0, which is also what a null location gives, counts as no
			// location; a non-blank comment lets the attendance go on with 0, 0 coordinates.
			if(lat == 0 && AppUtil.isBlank(comment)){
				statusMsg = appContext.getResources().getString(R.string.msgMarkAtt_LocNotFound);
			}else{
				boolean attendanceIn= "ATTNDIN".equals(type);
				int geofencePointId = new GeofenceAuditService(actContext).getGeofencePointForManualTransition(lat, lng, attendanceIn);
				// A typed comment bypasses the geofence match, so the record may carry a point id
				// of 0 or less.
				if(geofencePointId > 0 || AppUtil.isNotBlank(comment)){
					GeofenceAuditData data = new GeofenceAuditData();
					data.setPointId(geofencePointId);
					data.setCreatedTime(new Date());
					data.setStatus("N");
					data.setSentStatus("Y");
					data.setLattitude(lat);
					data.setLongitude(lng);
					// With a comment, the comment is kept and the source is "VS"; without one, the
					// comment is "location" and the source is "MG".
					String commentVal = AppUtil.isNotBlank(comment)?comment:"location";
					data.setComment(commentVal);
					String source = AppUtil.isNotBlank(comment)?"VS":"MG";
					data.setSource(source);
					
					if(type.equals("ATTNDIN")) {
						data.setGeofenceDesc("s1108");
					}else {
						data.setGeofenceDesc("s1107");
					}
					
					//Check Internet connection
		       		if(AndroidAppUtil.isInternetAvailable(actContext)){
		       			data.setSentStatus("Y");
		       			//Send this alert on server side
		       			try{
		       				results = new PersonService(appContext).markAttendance(type, lat, lng, geofencePointId, commentVal, source);
		       			}catch(Throwable ex){
		       				data.setSentStatus("N");
		       			}
		       		} else {
		       			data.setSentStatus("N");
		       		}
		       		// Unless the server reply has "Y" at index 1, the record is saved locally with
		       		// whatever sent status was set above. A "Y" there skips saving, and
		       		// onPostExecute shows the invalid-time message for that case.
		       		if(!"Y".equalsIgnoreCase(AndroidAppUtil.getValAtIndex(results, 1))){
		       			new GeofenceAuditDBHandler(appContext).createGeofenceAuditInDB(data);
		       			// The geofence status is set to an enter transition for ATTNDIN and to an
		       			// exit transition for any other type, stamped with the current time in
		       			// milliseconds.
		       			new GeofencePointService(actContext).updateGeofenceStatus(type.equals("ATTNDIN")?Geofence.GEOFENCE_TRANSITION_ENTER:Geofence.GEOFENCE_TRANSITION_EXIT, geofencePointId , new Date().getTime());
		       			statusMsg = "Attendance marked successfully.";
		       			attendanceMarked = true;
		       		}
				}else{
					statusMsg = appContext.getResources().getString(R.string.msgMarkAtt_GeofenceNotMatched);
				}
			}
		}catch(Throwable t){
			statusMsg = "Error occurred while marking attendance.";
			FirebaseCrashlytics.getInstance().recordException(t);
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
			// IN selects the success style only when a record was saved; every other message,
			// including the location and geofence errors, uses ER.
			new AndroidDialogUtil(actContext).customAlert(statusMsg, attendanceMarked?"IN":"ER");
		}
		dashboardActivity.setLayout();
	}
}
