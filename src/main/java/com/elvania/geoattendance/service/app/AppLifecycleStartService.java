/*
 * Runs as queued background work when the app lifecycle starts, and does nothing unless a carrier
 * is logged in. It logs app info, resets geofence status for the last day and prunes old device
 * audits. Three checks then decide whether tracking starts: a cached carrier config, an active
 * licence and an active lifecycle. When all pass it either writes a suspension audit or starts
 * monitoring, alarms and geofence sync, and refreshes the last active time at most once per
 * window. Otherwise it deactivates the device if the licence has lapsed and stops the minimal
 * carrier services, recording failures to Crashlytics rather than throwing them.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppFeatureUtil;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class AppLifecycleStartService extends JobIntentService {
	private static final String CLASS_ID = "AppLifecycleStartService:";
	protected AndroidServiceManager serviceMgr = null;
	
	/**
	 * Job id 1001 ties this work to its own job queue; the stop service uses 1002, so the two
	 * never share an id.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, AppLifecycleStartService.class, 1001, intent);
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		try {
			// This field manager is the one used by the licence branch below; the office reminder
			// alarm further down uses a separate local manager.
			serviceMgr = new AndroidServiceManager(this);
			
			boolean carrierExist = PMLAppCache.isCarrierLoggedIn(this);
			if(carrierExist) {
				AppService appService = new AppService(getApplicationContext());
				appService.logInfo2Crashlytics();
				
				GeofencePointService gfPtService = new GeofencePointService(getApplicationContext());
				gfPtService.resetGeofenceStatus4LastDay();
				
				DeviceAuditService deviceAuditService = new DeviceAuditService(getApplicationContext());
				deviceAuditService.deleteAuditsOlderThan7Days();
				
				AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(this);
				boolean hasCarrierConfig = (carrierConfig != null) ? true : false;
				boolean isLifeCycleActive = AndroidAppUtil.isLifecycleActive(this, null);
				boolean isLicenseActive = AndroidAppUtil.isLicenseActive(this);
				// All three checks must pass; a missing config, a lapsed licence or an inactive
				// lifecycle goes to the else branch, which never starts tracking services.
				if(hasCarrierConfig && isLicenseActive && isLifeCycleActive) {
					// When this is true no tracking service or alarm is started here and only an
					// audit entry is written; the office reminder below still runs.
					if(AndroidAppUtil.isSatSunTrackingOff(carrierConfig)) {
						// Every day other than Saturday is reported as Sunday.
						String day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? "Saturday" : "Sunday";
						String auditMsg = "Tracking has been suspended as per settings for " + day +" tracking";
						new DeviceAuditService(this).createAuditEntry(auditMsg, "N", "L");
					} else {
						serviceMgr.startService_GeofenceAppMonitorService();
						serviceMgr.locationCaptureAlarm_start();
						serviceMgr.dataPostingAlarm_start();
						serviceMgr.deviceMonitorService_start();
						serviceMgr.startService_SyncGeofenceAndRegisterService();
						
						try {
							/*The below code should execute only once in 12 hours*/
							long lastUpdatedTime = SharedPreferenceUtil.getLong(this, "lstUpdateTime");
							if((new Date()).getTime() - lastUpdatedTime > AndroidAppUtil.getTime(12, 3600000)){
								// The timestamp is stored before updateLastActiveTime runs, so if
								// that call throws, the next attempt still waits a full window;
								// the error is recorded without skipping the reminder alarm.
								SharedPreferenceUtil.putLong(this, "lstUpdateTime", new Date().getTime());
								new PersonService(this).updateLastActiveTime();
							}
						} catch (Throwable e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					
					// This local manager, built on the application context, shadows the field for
					// the rest of this block.
					AndroidServiceManager serviceMgr = new AndroidServiceManager(getApplicationContext());
					serviceMgr.startOfficeReminderAlarmIfNotRunning();

				} else {
					/*Device removal when the licence is no longer active*/
					if(!isLicenseActive) {
						// Server deactivation, geofence removal and the audit are best effort; any
						// exception is dropped so the local cleanup in the next block still runs.
						try {
							CarrierUserService carrierUserService = new CarrierUserService(getApplicationContext());
							carrierUserService.processDeviceDeActivationWithWebServer();
							
							if(AppFeatureUtil.featureEnabled_Geofence(getApplicationContext())) {
								AndroidAppUtil.deRegisterGeofences(getApplicationContext(), null);
							}
							
							DeviceAuditService auditService = new DeviceAuditService(getApplicationContext());
							auditService.sendAuditToServer("Device deactivation process initiated as licence is expired.", "N", "L");
						} catch (Exception e) {
							//Ignore
						}
						
						// Stops every service, then deletes the stored carrier config and resets
						// the cached carrier properties.
						try {
							serviceMgr.stopAllServices();
							
							CarrierUserService carrierUserService = new CarrierUserService(getApplicationContext());
							carrierUserService.deleteCarrierConfig();
							
							PMLAppCache.resetCarrierProperties();
						} catch (Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}					
					}
					//Ensure that data posting and location capture is stopped
					serviceMgr.stopMinimalCarrierServices();
				}
			}
		} catch(Throwable th1) {
			// Throwable is caught so no error leaves the job; it is only recorded, so steps after
			// the failing one are skipped.
			FirebaseCrashlytics.getInstance().recordException(th1);
		}
	}
}
