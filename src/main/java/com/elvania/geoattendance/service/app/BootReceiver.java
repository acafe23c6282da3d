/*
 * Turns boot, reboot, shutdown and package-replaced broadcasts into device audit entries when a
 * cached carrier config exists. On boot or reboot it also records the battery level, sets the last
 * location provider to G and starts all services, starting geofence sync only when Saturday/Sunday
 * tracking is not off. On a package update it records the new version code and marks the version
 * as changed. An audit is written only when an event comment was built, so broadcasts without a
 * carrier config produce none.
 */
package com.elvania.geoattendance.service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BootReceiver extends BroadcastReceiver {
	private static final String CLASS_ID = "BootReceiver-";
	private static final long HOUR =  1000 * 60 * 60;
	
	/**
	 * Set to true only for boot, reboot and shutdown; it is a field rather than a local, and
	 * nothing here resets it to false.
	 */
	private boolean sendNotification = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
			
			String eventComment = null, eventCode = null;
			// Action names are compared ignoring case; boot, reboot and shutdown all use event
			// code R.
			if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())
					|| Intent.ACTION_REBOOT.equalsIgnoreCase(intent.getAction())) {
				eventCode = "R";
				AndroidServiceManager serviceMgr = new AndroidServiceManager(context);
				if(carrierConfig != null){
					int batteryPer = AndroidAppUtil.getBatteryLevel(context.getApplicationContext());
					eventComment = AndroidAppUtil.getString(context, R.string.restartEvent) + " " + batteryPer + "%";
					sendNotification = true;
					
					new AppService(context).updateLastLocProvider("G");					
					serviceMgr.startAllServices();

					/**
					 * 	When Saturday/Sunday tracking is off, all services are started on boot,
					 * 	but the geofence sync is not
					 * */ 
					if (!AndroidAppUtil.isSatSunTrackingOff(carrierConfig)) {
						serviceMgr.startService_SyncGeofenceAndRegisterService();
					}

				}			
			} else if(Intent.ACTION_SHUTDOWN.equalsIgnoreCase(intent.getAction())) {
				eventCode = "R";
				if(carrierConfig != null){
					int batteryPer = AndroidAppUtil.getBatteryLevel(context.getApplicationContext());
					
					// A level above 100 is left out of the comment; for example, a level of 80
					// gives the shutdown text followed by 80%.
					if(batteryPer > 100)
						eventComment = AndroidAppUtil.getString(context, R.string.shutdownEvent);
					else
						eventComment = AndroidAppUtil.getString(context, R.string.shutdownEvent) + " " + batteryPer + "%";
					sendNotification = true;
				}  else {
					// Without a carrier config nothing is audited on shutdown.
					return;
				}
			} else if(Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(intent.getAction())) {
				if(carrierConfig != null){
					try {
						eventCode = "U";
						// The comment is set before the status and version updates, so if either
						// of them throws, the audit entry below is still written.
						String versionCode = AndroidAppUtil.getAppVersionInfo(context)[0];
						eventComment = AndroidAppUtil.getApplicationName(context)+ " app version changed to " + versionCode;		
						
						AppService appService = new AppService(context.getApplicationContext());
						appService.updateAppVersionChangedStatus("Y");
						
						MiscService miscService = new MiscService(context.getApplicationContext());					
						miscService.updateAppVersion();
					} catch (Throwable th) {
						FirebaseCrashlytics.getInstance().recordException(th);
					}
				}
			}
			
			// A blank comment means an unhandled action or no carrier config, so no entry is
			// created.
			if(!AppUtil.isBlank(eventComment)) {
				DeviceAuditService auditService = new DeviceAuditService(context);
				auditService.createDeviceAuditEntry(eventComment, false, sendNotification, "N", eventCode);
			}
		}catch(Throwable th) {
			FirebaseCrashlytics.getInstance().recordException(th);
		}
	}
}
