/*
 * Runs as a foreground service that carries out the action named in its start intent. The actions
 * start automatic location capture, post captured locations and geofence audits to the server, or
 * show the office start attendance reminder. Without a cached configuration it stops at once.
 * Location listeners are bound to this service's lifecycle, each start also makes sure the office
 * reminder alarm is running, and components bound in the same process can get the service
 * instance.
 */
package com.elvania.geoattendance.service.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.lifecycle.LifecycleService;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class GeofenceAppMonitorService extends LifecycleService {

    private static final String TAG = "GeofenceAppMonitorService";
    private final GeofenceAppMonitorServiceBinder binder = new GeofenceAppMonitorServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without configuration the service leaves the foreground and stops before doing any work.
        if (PMLAppCache.getCarrierConfig(getApplicationContext()) == null) {
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Goes to the foreground with notification id 10001 before any action runs.
        startForeground(
                10001,
                AndroidAppUtil.getServiceNotification(this, "Geofence Monitor Service Running ", pendingIntent, "channel1")
        );
        String purpose = "";
        // A null intent leaves purpose empty, so no action runs, but the alarm check still does.
        if (intent != null) {
            purpose = intent.getAction();
        }

        if ("stLocCaps".equalsIgnoreCase(purpose)) {
            startLocationCapture();
        } else if ("stDataPosting".equalsIgnoreCase(purpose)) {
            startDataPosting();
        } else if ("iaOffStRmndr".equalsIgnoreCase(purpose)) {
            // This reminder shows only until the configured end time; the snoozed variant below
            // shows regardless of time.
            if (new Date().getTime() <= AndroidAppUtil.getEndTime(PMLAppCache.getCarrierConfig(getApplicationContext()))) {
                new CarrierUserService(getApplicationContext()).showOfficeStartAttnReminderNotification();
            }
        } else if ("iaOffStRmndrSnzFired".equalsIgnoreCase(purpose)) {
            new CarrierUserService(getApplicationContext()).showOfficeStartAttnReminderNotification();
        }
        // Runs after every start, including unknown or empty actions.
        new AndroidServiceManager(getApplicationContext()).startOfficeReminderAlarmIfNotRunning();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return this.binder;
    }

    private void startLocationCapture() {
        try {
            CommonLocationListener listener = null;
            // Chooses the fused client listener when its provider is enabled and the platform
            // LocationManager listener otherwise; both follow this service's lifecycle.
            if (AndroidAppUtil.isLocationClientProviderEnabled(getApplicationContext())) {
                listener = new LocationListenerUsingLocationClient(getApplicationContext(), getLifecycle());
            } else {
                listener = new LocationListenerUsingLocationManager(getApplicationContext(), getLifecycle());
            }

            listener.start();
            if (AndroidAppUtil.checkPermissionForFineLocation(getApplicationContext())) {
                String cachedGpsStatus = SharedPreferenceUtil.getString(getApplicationContext(), "gpsStatus");
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSProviderEnabled = lm.getProvider(LocationManager.GPS_PROVIDER) != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Audits only when the GPS state differs from the cached one or nothing is cached.
                // For example, cached Y with GPS now off stores N and records a disabled entry.
                if (AppUtil.isBlank(cachedGpsStatus) || (isGPSProviderEnabled && "N".equals(cachedGpsStatus)) || (!isGPSProviderEnabled && "Y".equals(cachedGpsStatus))) {
                    SharedPreferenceUtil.putString(getApplicationContext(), "gpsStatus", isGPSProviderEnabled ? "Y" : "N");
                    String auditMsg = isGPSProviderEnabled ? "GPS is enabled by the user. GPS-E" : "GPS is disabled by the user. GPS-D";
                    new DeviceAuditService(getApplicationContext()).createDeviceAuditEntry(auditMsg, true, false, "N", "H");
                }
            }
            AppLoggingUtility.logDebug(getApplicationContext(), "Location Capture listener started for automatic IN/OUT Attendance.");
        } catch (Throwable t) {
            // Failures are reported to Crashlytics and the service keeps running.
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private void startDataPosting() {
        try {
            (new LocationMediatorService(getApplicationContext())).processLocationsAndGeofenceAudits2WebServerSerialExecution();
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lets components bound in the same process call the service directly.
     */
    public class GeofenceAppMonitorServiceBinder extends Binder {

        public GeofenceAppMonitorService getService() {
            return GeofenceAppMonitorService.this;
        }
    }
}
