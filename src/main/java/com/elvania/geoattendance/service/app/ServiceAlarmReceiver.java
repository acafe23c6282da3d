/*
 * Dispatches alarm broadcasts by their action string, compared case-insensitively. Several actions
 * enqueue a job service or start a monitor service and then call the AndroidServiceManager method
 * named for that alarm. The reminder actions show a notification or set, snooze or act on the
 * office start reminder. An action matching none of the names does nothing, and any failure is
 * recorded to Crashlytics instead of thrown.
 */
package com.elvania.geoattendance.service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ServiceAlarmReceiver extends BroadcastReceiver {

    public ServiceAlarmReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AndroidServiceManager serviceManager = new AndroidServiceManager(context);
            // The constant is the receiver of equalsIgnoreCase, so a null action gives false in
            // every branch rather than a NullPointerException.
            if("deviceMonitor".equalsIgnoreCase(intent.getAction())){
                DeviceMonitorJobIntentService.enqueueWork(context, intent);
                serviceManager.deviceMonitorService_start();

            }else if("appLifeStart".equalsIgnoreCase(intent.getAction())){
                AppLifecycleStartService.enqueueWork(context, intent);
                serviceManager.appLifecycleStartServiceAlarm_start();

            }else if("appLifeStop".equalsIgnoreCase(intent.getAction())){
                AppLifecycleStopService.enqueueWork(context, intent);
                serviceManager.appLifecycleStopServiceAlarm_start();

            }else if("notifReminder".equalsIgnoreCase(intent.getAction())){
                // The same 1006 is passed to removeNotification in the snooze branch; the request
                // code defaults to 0 when the extra is missing.
                AndroidAppUtil.createNotificationForAnnouncement(context, "You have task to follow up.", 1006, true, null, intent.getIntExtra("requestCode", 0));

            }else if("stLocCaps".equalsIgnoreCase(intent.getAction())){
                serviceManager.locationCaptureAlarm_start();
                serviceManager.startLocCapture_GeofenceAppMonitorService();

            } else if("stDataPosting".equalsIgnoreCase(intent.getAction())){
                serviceManager.dataPostingAlarm_start();
                serviceManager.startDataPosting_GeofenceAppMonitorService();

            }else if("iaOffStRmndr".equalsIgnoreCase(intent.getAction())){
                serviceManager.setOfficeStartReminderAlarm(true);
                serviceManager.startGeofenceAppMonitorService("iaOffStRmndr");

            } else if("iaOffStRmndrSnooze".equalsIgnoreCase(intent.getAction())){
                AndroidAppUtil.removeNotification(context, 1006);
                serviceManager.snoozeOfficeStartReminderAlarm();

            }else if("iaOffStRmndrSnzFired".equalsIgnoreCase(intent.getAction())){
                serviceManager.startGeofenceAppMonitorService("iaOffStRmndrSnzFired");
            }
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
