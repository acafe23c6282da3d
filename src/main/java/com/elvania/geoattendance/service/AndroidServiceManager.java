/*
 * Schedules and cancels the app's wake-up alarms and starts, binds and stops its background
 * services for one Context. Each alarm is a broadcast PendingIntent to ServiceAlarmReceiver built
 * from a fixed request code and action string (1001 to 1006 and 1008, plus announcement ids). The
 * same pair is rebuilt with FLAG_NO_CREATE to test whether an alarm is still pending, or passed to
 * cancelAlarm to remove it. startAllServices sets up the lifecycle alarms and the office reminder,
 * checkServices restarts whatever has lapsed, and stopAllServices tears things down. Timing values
 * come from the carrier configuration read through PMLAppCache.
 */
package com.elvania.geoattendance.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.app.AppLifecycleStartService;
import com.elvania.geoattendance.service.app.DeviceMonitorJobIntentService;
import com.elvania.geoattendance.service.app.EmergencyService;
import com.elvania.geoattendance.service.app.GeofenceAppMonitorService;
import com.elvania.geoattendance.service.app.ServiceAlarmReceiver;
import com.elvania.geoattendance.service.app.SyncGeofenceAndRegisterService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppFeatureUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class AndroidServiceManager implements AndroidAppConstants {

    /**
     * Set once in the constructor and used for every intent, system service and cache lookup.
     */
    Context context = null;

    public AndroidServiceManager(Context context) {
        this.context = context;
    }


    //---------------------- Start: Start/Stop Carrier Services by An Alarm -----------------------------------------------
     public void appLifecycleStartServiceAlarm_start() {
        // One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before
        // widening to long. The target is whatever getStartTime returns plus exactly that amount.
        long delayFromStartTime = 24*60*60*1000;
        long targetTime = AndroidAppUtil.getStartTime(PMLAppCache.getCarrierConfig(context));
        targetTime = targetTime + delayFromStartTime;
        setAlarmService(getPendingIntent(1001,"appLifeStart"), targetTime);
    }

    public void startAppLifecycleStartService() {
        Intent intent = new Intent();

        // The job gets an empty intent, so it receives no action or extras.
        AppLifecycleStartService.enqueueWork(context, intent);
    }

    public void appLifecycleStartServiceAlarm_stop() {
        // Because of FLAG_UPDATE_CURRENT this yields the same PendingIntent the start method
        // registered. cancelAlarm removes both the alarm and the PendingIntent, which is what
        // makes the running check return false afterwards.
        PendingIntent pendingIntent = getPendingIntent(1001,"appLifeStart");
        cancelAlarm(pendingIntent);
    }

    public boolean isAppLifecycleStartServiceAlarmRunning(){

        // FLAG_NO_CREATE returns null instead of creating one. The result therefore reports
        // whether a PendingIntent for code 1001 and action appLifeStart still exists, not what
        // AlarmManager holds.
        PendingIntent pendingIntent = getExistingPendingIntent(1001,"appLifeStart");
        if (pendingIntent == null)
            return false;
        return true;
    }

    //------------------Stop---------------------
    public void appLifecycleStopServiceAlarm_startCurrent() {
        // Unlike appLifecycleStopServiceAlarm_start, no day is added, so the alarm targets the end
        // time itself. If that time is already past, AlarmManager fires it immediately.
        long targetTime = AndroidAppUtil.getEndTime(PMLAppCache.getCarrierConfig(context));
        setAlarmService(getPendingIntent(1002,"appLifeStop"), targetTime);
    }

    public void appLifecycleStopServiceAlarm_start() {
        // Same one-day offset of 86,400,000 ms, applied to the end time for the next day's stop.
        long delayFromEndTime = 24*60*60*1000;
        long targetTime = AndroidAppUtil.getEndTime(PMLAppCache.getCarrierConfig(context));
        targetTime = targetTime + delayFromEndTime;
        setAlarmService(getPendingIntent(1002,"appLifeStop"), targetTime);
    }

    public void appLifeCycleStopServiceAlarm_stop() {
        PendingIntent pendingIntent = getPendingIntent(1002,"appLifeStop");
        cancelAlarm(pendingIntent);
    }

    public boolean isAppLifecycleStopServiceAlarmRunning(){
        PendingIntent pendingIntent = getExistingPendingIntent(1002,"appLifeStop");
        if (pendingIntent == null)
            return false;
        return true;
    }

    //---------------------- End: Start/Stop Carrier Services by An Alarm -----------------------------------------------

    //---------------------- Start: GeofenceAppMonitorService -----------------------------------------------
    public void startService_GeofenceAppMonitorService(){
        final Intent intent = new Intent(context, GeofenceAppMonitorService.class);
        // On API 26+ startForegroundService is called directly; below that, ContextCompat falls
        // back to startService. On API 26+ the started service must call startForeground soon
        // after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public void startLocCapture_GeofenceAppMonitorService() {
         Intent intent = new Intent(context, GeofenceAppMonitorService.class);
         // Same start as above, but it carries action "stLocCaps", the same string as the 1004
         // location-capture alarm.
         intent.setAction("stLocCaps");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             context.startForegroundService(intent);
         } else {
             ContextCompat.startForegroundService(context, intent);
         }
    }


    public void startDataPosting_GeofenceAppMonitorService() {
        Intent intent = new Intent(context, GeofenceAppMonitorService.class);
        intent.setAction("stDataPosting");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * General form of the two methods above; the caller's action is passed through unchanged.
     */
    public void startGeofenceAppMonitorService(String action) {
        Intent intent = new Intent(context, GeofenceAppMonitorService.class);
        intent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }


    public boolean bindService_GeofenceAppMonitorService(ServiceConnection myConnection) {
        Intent intent = new Intent(context, GeofenceAppMonitorService.class);
        // BIND_AUTO_CREATE creates the service if needed; the result is bindService's boolean,
        // false when no binding could be made.
        return context.bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopService_GeofenceAppMonitorService() {
        try {
            String servicePath = GeofenceAppMonitorService.class.getName();
            // Stops by explicit component name; any Throwable is reported to Crashlytics instead
            // of reaching the caller.
            ComponentName componentName = new ComponentName(context.getPackageName(), servicePath );
            context.stopService(new Intent().setComponent(componentName));
        }catch(Throwable t){
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public boolean isGeofenceAppMonitoringServiceRunning(){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name of each running service. On API 26+ this call lists only the
        // caller's own services, which still covers this app's monitor service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GeofenceAppMonitorService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //---------------------- End: GeofenceAppMonitorService -----------------------------------------------

    //---------------------- Start: DeviceMonitorService -----------------------------------------------
    public void deviceMonitorService_start() {
        // Returns at once when app auditing is off, leaving any existing 1003 alarm as it was.
        if(!AppFeatureUtil.featureEnabled_AppAuditing(context)) {
            return;
        }

        AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
        // The frequency is in minutes: for example, 2.5 gives 2.5*60*1000 = 150,000 ms, so the
        // alarm fires 150 seconds from now after truncation to long.
        float fInterVal = appGenericData.getAudPostingFreq(); //in minutes
        double milliseconds = fInterVal * 60 * 1000;
        long targetTime = System.currentTimeMillis() + (long) milliseconds;
        setAlarmService(getPendingIntent(1003,"deviceMonitor"), targetTime);
    }

    public void startDeviceMonitorService() {
        Intent intent = new Intent();
        DeviceMonitorJobIntentService.enqueueWork(context, intent);
    }

    public void deviceMonitorService_stop() {
        PendingIntent pendingIntent = getPendingIntent(1003,"deviceMonitor");
        cancelAlarm(pendingIntent);
    }

    public boolean isDeviceMonitorServiceAlarmRunning(){

        PendingIntent pendingIntent = getExistingPendingIntent(1003,"deviceMonitor");
        if (pendingIntent == null)
            return false;
        return true;
    }
    //---------------------- End: DeviceMonitorService -----------------------------------------------

    //---------------------- Start: LocationCaptureLifeCycleService -----------------------------------------------
     public void locationCaptureAlarm_start() {
        // Skipped unless automatic geofence attendance is enabled.
        if(!AndroidAppUtil.isAutoGeofenceAttnEnabled(context)){
            return;
        }

        AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
        // Defaults to 5 minutes (300,000 ms), replaced only by a positive configured frequency. A
        // value of 0 or less keeps 300,000, while 10 gives 600,000.
        double milliseconds = 5 * 60 * 1000;
        if (appGenericData.getLocCaptureFreq() > 0) {
            float fInterVal = appGenericData.getLocCaptureFreq(); //in minutes
            milliseconds = fInterVal * 60 * 1000;
        }
        long targetTime = (long) milliseconds + System.currentTimeMillis();
        setAlarmService(getPendingIntent(1004,"stLocCaps"), targetTime);
    }

    public void locationCaptureAlarm_stop() {
        PendingIntent pendingIntent = getPendingIntent(1004,"stLocCaps");
        cancelAlarm(pendingIntent);
    }

    public boolean isLocationCaptureAlarmRunning(){

        PendingIntent pendingIntent = getExistingPendingIntent(1004,"stLocCaps");
        if (pendingIntent == null)
            return false;
        return true;
    }
    //---------------------- End: LocationCaptureLifeCycleService ---------------------------------------------------------------

    //---------------------- Start: Alarm to Post Data to Server ---------------------------------------------------------------
     public void dataPostingAlarm_start() {
        // Fixed delay of 240,000 ms (4 minutes), with no configuration lookup.
        long targetTime = System.currentTimeMillis() + 240000L;
        setAlarmService(getPendingIntent(1005,"stDataPosting"), targetTime);
    }

    public void dataPostingAlarm_stop() {
        PendingIntent pendingIntent = getPendingIntent(1005, "stDataPosting");
        cancelAlarm(pendingIntent);
    }

    public boolean isDataPostingAlarmRunning(){
        PendingIntent pendingIntent = getExistingPendingIntent(1005,"stDataPosting");
        if (pendingIntent == null)
            return false;
        return true;
    }
    //---------------------- End: Alarm to Post Data to Server ---------------------------------------------------------------

    //---------------------- Start: Periodic Notification Reminders ---------------------------------------------------------------
     public void setNotificationReminder(int announcementId, long targetTime) {
        // The date comes from targetTime but the time of day is forced to 08:00:00 in the default
        // time zone; milliseconds are not cleared and carry over. For example, 15:42 on a day
        // becomes 08:00 that same day, which may already be past and then fires immediately.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(targetTime);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long mills = calendar.getTimeInMillis();
        // The announcement id is used as the request code, so each announcement has its own alarm slot.
        setAlarmService(getPendingIntent(announcementId,"notifReminder"), mills);
    }
    //---------------------- End: Periodic Notification Reminders ---------------------------------------------------------------

    //---------------------- Start: SyncGeofenceAndRegisterService ---------------------------------------------------------------

    public void startService_SyncGeofenceAndRegisterService() {
        // Logs an error and sends no intent when Google Play services are unavailable.
        if(!AndroidAppUtil.isGooglePlayServiceAvailable(context)){
            AppLoggingUtility.logError(context,"GooglePlayServices is not available");
            return;
        }
        Intent intent = new Intent(context, SyncGeofenceAndRegisterService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public void stopService_SyncGeofenceAndRegisterService() {
        // Unlike the monitor-service stop, this call has no try/catch, so any exception reaches
        // the caller.
        ComponentName componentName = new ComponentName(context.getPackageName(), SyncGeofenceAndRegisterService.class.getName());
        context.stopService(new Intent().setComponent(componentName));
    }

    //---------------------- End: SyncGeofenceAndRegisterService ---------------------------------------------------------------

    //---------------------- Start: Stop All Carrier Services ---------------------------------------------------------------
    public void stopAllServices(){

        // Cancels the location and posting alarms, then the minimal services, then both lifecycle
        // alarms. It leaves the office reminder (1006), its snooze (1008), notification reminders
        // and the emergency service untouched.
        locationCaptureAlarm_stop();
        dataPostingAlarm_stop();
        stopMinimalCarrierServices();
         appLifecycleStartServiceAlarm_stop();
        appLifeCycleStopServiceAlarm_stop();
    }

    public void stopMinimalCarrierServices(){

        // Stops the monitor service, cancels the 1003 device-monitor alarm and stops the sync
        // service.
        stopService_GeofenceAppMonitorService();
        deviceMonitorService_stop();
        stopService_SyncGeofenceAndRegisterService();
    }

    //---------------------- End: Stop All Carrier Services ---------------------------------------------------------------

    //---------------------- Start: Start All Carrier Services ---------------------------------------------------------------
     public void startAllServices(){

         AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
         // Does nothing without a carrier config, since every alarm time below is derived from it.
         if(carrierConfig==null)
             return;

         // Runs the lifecycle start job at once, then schedules the next start, today's stop and
         // the office reminder. The second appLifecycleStartServiceAlarm_start call reuses request
         // code 1001, so it replaces that one alarm rather than adding another.
         startAppLifecycleStartService();
         appLifecycleStartServiceAlarm_start();
         appLifecycleStopServiceAlarm_startCurrent();
         appLifecycleStartServiceAlarm_start();
         setOfficeStartReminderAlarm(false);
     }
    //---------------------- End: Start All Carrier Services ---------------------------------------------------------------

    private PendingIntent getPendingIntent(int requestCode, String action){
        // The receiver gets the request code as an extra and the action string. PendingIntent
        // matching uses the request code, action and component but not extras, so two alarms are
        // distinct only when one of those differs.
        Intent alarmIntent = new Intent(context, ServiceAlarmReceiver.class);
        alarmIntent.putExtra("requestCode", requestCode);
        alarmIntent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras; a
        // mutability flag such as FLAG_MUTABLE must be given on API 31+.
        return PendingIntent.getBroadcast(context, requestCode, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    }

    // Returns null when no matching alarm intent exists
    private PendingIntent getExistingPendingIntent(int requestCode, String action){
        Intent alarmIntent = new Intent(context, ServiceAlarmReceiver.class);
        alarmIntent.putExtra("requestCode", requestCode);
        alarmIntent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, alarmIntent,PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_MUTABLE);
    }

    private void setAlarmService(PendingIntent pIntent, long targetTime) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Uses the most exact call each API level offers, all with RTC_WAKEUP wall-clock time
            // that wakes the device. That is set below KitKat, setExact on 19 to 22, and
            // setExactAndAllowWhileIdle on 23+ so the alarm may fire during Doze. Any Throwable is
            // logged by message and swallowed, so a failed schedule leaves no alarm and raises
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime, pIntent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, pIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pIntent);
            }
        } catch (Throwable t) {
            AppLoggingUtility.logError(context,t.getMessage());
        }
    }

    private void cancelAlarm(PendingIntent pendingIntent) {
        try {
            // A null PendingIntent is ignored. Cancelling both the alarm and the PendingIntent
            // means a later FLAG_NO_CREATE lookup returns null.
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }catch(Throwable t){
            AppLoggingUtility.logError(context,t.getMessage());
        }
    }

    //-------------------------- Emergency Service : Start --------------------------------------------
    public void emmergenyService_start(int aiEmergencyType){
        if(!AppFeatureUtil.featureEnabled_Emergency(context)){
            return;
        }

        // Builds an android.resource URI to the bundled sound from the package name and raw
        // resource id.
        Uri defaultRingtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);

        // 1001 here is a notification id, removed again by emmergenyService_stop, and is separate
        // from the 1001 alarm request code.
        AndroidAppUtil.createNotification(context,"Emergency Triggered",1001, false, defaultRingtoneUri);

        EmergencyService emergencyService = new EmergencyService(context);
        // The first message goes through a locally created EmergencyService object before the
        // component is started with plain startService.
        emergencyService.sendFirstEmmergencyMsg(aiEmergencyType);
        final ComponentName componentName = new ComponentName(context.getPackageName(), EmergencyService.class.getName());
        context.startService(new Intent().setComponent(componentName));
    }

    public void  emmergenyService_stop(){
        try {

            // Every exception in this block is swallowed, so a failed removal or stop is silent.
            AndroidAppUtil.removeNotification(context,1001);
            ComponentName componentName = new ComponentName(context.getPackageName(), EmergencyService.class.getName());
            context.stopService(new Intent().setComponent(componentName));
        }catch(Exception e){ }
    }

    //-------------------------- Emergency Service : End --------------------------------------------

    public void checkServices() {

        // Each check restarts only what has lapsed. A missing stop alarm is recreated with today's
        // end time via the _startCurrent variant.
        if(!isGeofenceAppMonitoringServiceRunning()) {
            startService_GeofenceAppMonitorService();
        }
        if(!isLocationCaptureAlarmRunning()) {
            locationCaptureAlarm_start();
        }
        if(!isDataPostingAlarmRunning()) {
            dataPostingAlarm_start();
        }
        if(!isDeviceMonitorServiceAlarmRunning()) {
            deviceMonitorService_start();
        }
        if(!isAppLifecycleStartServiceAlarmRunning()) {
            appLifecycleStartServiceAlarm_start();
        }
        if(!isAppLifecycleStopServiceAlarmRunning()) {
            appLifecycleStopServiceAlarm_startCurrent();
        }
        startOfficeReminderAlarmIfNotRunning();
    }

    public void setOfficeStartReminderAlarm(boolean isForNextDay) {
        AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
        // No reminder when both hour and minute are zero or less, as with an unset 00:00 start;
        // 00:30 still schedules one.
        if(appGenericData.getStartTrackHr()<=0 && appGenericData.getStartTrackMin()<=0)
            return;

        // Remind 10 minutes before the configured start time
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, appGenericData.getStartTrackHr());
        calendar.set(Calendar.MINUTE, appGenericData.getStartTrackMin());
        // Example: a 09:05 start gives 08:55 today, moved to 08:55 tomorrow if that is already
        // past or a next-day alarm is asked for. Seconds and milliseconds keep the current clock
        // values.
        calendar.add(Calendar.MINUTE, -10);
        if(isForNextDay || calendar.getTimeInMillis()<new Date().getTime()){
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        setAlarmService(getPendingIntent(1006, "iaOffStRmndr"), calendar.getTimeInMillis());
    }

    public void snoozeOfficeStartReminderAlarm() {
        Calendar calendar = Calendar.getInstance();
        // The snooze fires 4 minutes from now on its own request code 1008, so it does not replace
        // the pending 1006 reminder.
        calendar.add(Calendar.MINUTE, 4);
        setAlarmService(getPendingIntent(1008, "iaOffStRmndrSnzFired"), calendar.getTimeInMillis());
    }

    public boolean isOfficeStartReminderAlarmRunning(){
        // Same FLAG_NO_CREATE test: null means no reminder PendingIntent for 1006 exists.
        PendingIntent pendingIntent = getExistingPendingIntent(1006, "iaOffStRmndr");
        if(pendingIntent==null)
            return false;
        else
            return true;
    }

    public void startOfficeReminderAlarmIfNotRunning(){
        AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
        // Same unset-time guard as setOfficeStartReminderAlarm, checked before the pending-intent
        // lookup.
        if(appGenericData.getStartTrackHr()<=0 && appGenericData.getStartTrackMin()<=0)
            return;

        if(!isOfficeStartReminderAlarmRunning()) {
            setOfficeStartReminderAlarm(false);
        }
    }

}
