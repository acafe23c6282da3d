/*
 * Queued background work for the lifecycle stop, run only when a carrier is logged in. If the
 * device is online it first posts stored locations, geofence audits and audit records. It then
 * stops the minimal carrier services, deletes processed queue messages, clears the cached app
 * state and removes notification 0. Old app lifecycle logs are deleted only when this runs on a
 * Friday.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.CarrierAppQueueDBHandler;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.AppLifeCycleService;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class AppLifecycleStopService extends JobIntentService {
	private static final String CLASS_ID = "AppLifecycleStopService: ";
	
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, AppLifecycleStopService.class, 1002, intent);
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		try {
			boolean carrierExist = PMLAppCache.isCarrierLoggedIn(getApplicationContext());
			if(carrierExist){
				AppService appService = new AppService(getApplicationContext());
				appService.logInfo2Crashlytics();
				
				boolean isOnline = AndroidAppUtil.isInternetAvailable(this);
				if(isOnline) {
					// Posting is skipped when offline, and a posting failure is recorded without
					// stopping the shutdown steps below.
					try {
						LocationMediatorService locMediatorService = new LocationMediatorService(getApplicationContext());
						locMediatorService.postLocationsAndGeofenceAuditToServer();
						
						DeviceAuditService deviceAuditService = new DeviceAuditService(getApplicationContext());
						deviceAuditService.postAuditRecords(true);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
				
				// Services are stopped after the posting attempt, whatever its outcome.
				AndroidServiceManager serviceMgr = new AndroidServiceManager(this);
				serviceMgr.stopMinimalCarrierServices();
				
				CarrierAppQueueDBHandler queueDBHandler = new CarrierAppQueueDBHandler(this);
				queueDBHandler.deleteProcessedMessagesPoints();
				
				PMLAppCache.setAppState(null);
				
				Calendar calendar = Calendar.getInstance();
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

				if(dayOfWeek == Calendar.FRIDAY) { //On Friday, we delete the older app life cycles
					AppLifeCycleService appLifeCycleService = new AppLifeCycleService(this);
					appLifeCycleService.deleteAppLifeCycleLogs();
				}
				
				AndroidAppUtil.removeNotification(getApplicationContext(), 0);
			}
		} catch(Throwable th1) {
			// Any Throwable is recorded and not rethrown, so a failure partway leaves the later
			// steps undone.
			FirebaseCrashlytics.getInstance().recordException(th1);
		}
	}
}
