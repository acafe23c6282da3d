/*
 * Turns geofence transitions into local audit rows for stored points. For each triggering request
 * id, both handlers parse the id back to a point id and deregister ids that have no stored point.
 * They skip points whose stored transition state already equals the new one and save an audit
 * otherwise. Errors reported by the event are only recorded in Crashlytics.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.google.android.gms.location.Geofence;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GeofencingReceiver extends GeofenceTransitionIntentService {

	protected void onEnteredGeofences(Context context, String[] geofenceIds, double latitude, double longitude) {
		for(int i = 0 ; i < geofenceIds.length; i++) {
			String geofenceId = geofenceIds[i];
			//Handle deregistered geofence case
			GeofencePointService gpService = new GeofencePointService(context);
			// The request id was built from the point id in GeofenceRegisterService, so parsing it
			// yields the key for the DB lookup.
			GeofencePointData gpdata = gpService.getGeofencePointFromDB(AppUtil.parseInt(geofenceId));
			if(gpdata == null) {
				// A fence whose point is no longer in the DB is removed from Play services, so it
				// stops firing.
				AndroidAppUtil.deRegisterGeofences(context, geofenceId);
				continue;
			}

			if(gpdata.getTransitionState() == Geofence.GEOFENCE_TRANSITION_ENTER) continue;

			GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);
			// An audit is saved only when the stored state changes to ENTER. Repeated ENTER or DWELL
			// events are skipped.
			geofenceAuditService.saveGeofenceAudit2LocalDB(gpdata, Geofence.GEOFENCE_TRANSITION_ENTER, geofenceId, latitude, longitude, "geofence");

		}
	}

	protected void onExitedGeofences(Context context, String[] geofenceIds, double latitude, double longitude) {
		for(int i = 0 ; i < geofenceIds.length; i++) {
			String geofenceId = geofenceIds[i];
			//Handle deregistered geofence case
			GeofencePointService gpService = new GeofencePointService(context);
			GeofencePointData gpdata = gpService.getGeofencePointFromDB(AppUtil.parseInt(geofenceId));
			if(gpdata == null) {
				AndroidAppUtil.deRegisterGeofences(context, geofenceId);
				continue;
			}

			// Example: a point stored with ENTER or any other non-EXIT state gets an EXIT audit
			// saved.
			if(gpdata.getTransitionState() == Geofence.GEOFENCE_TRANSITION_EXIT)	continue;

			GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);
			// An audit is saved only when the stored state changes to EXIT.
			geofenceAuditService.saveGeofenceAudit2LocalDB(gpdata, Geofence.GEOFENCE_TRANSITION_EXIT, geofenceId, latitude, longitude, "geofence");
		}
	}

	@Override
	protected void onError(Context context, int errorCode) {
		// The error code is only wrapped in an exception for Crashlytics; nothing else reacts to
		// it.
		FirebaseCrashlytics.getInstance().recordException(new ApplicationException("Error occured while receiving geofence transition. Error Code: "+errorCode));
	}

}
