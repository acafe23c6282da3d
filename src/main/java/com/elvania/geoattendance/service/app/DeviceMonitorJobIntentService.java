/*
 * Runs a periodic device health check as background work queued under job id 1003. When a cached
 * configuration exists, it records a health audit entry. If the internet is reachable, it also
 * posts pending audit records and starts an app refresh when the cached app state reports a
 * version change. It then makes sure the office reminder alarm is running, and any exception is
 * discarded so the job always completes.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.AppRefreshService;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.utility.AndroidAppUtil;

public class DeviceMonitorJobIntentService extends JobIntentService {

    private static final String CLASS_ID = "DeviceMonitorJobIntentService:";

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService requires every enqueue for this class to use the same job id.
        enqueueWork(context, DeviceMonitorJobIntentService.class, 1003, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Nothing is done when no configuration is cached.
            if (PMLAppCache.getCarrierConfig(this) != null) {
                new AppService(getApplicationContext()).logInfo2Crashlytics();
                new DeviceAuditService(this).createDeviceAuditEntry(AndroidAppUtil.getHealthCheckMessage(this), false, false, "Y", "H");
                if (AndroidAppUtil.isInternetAvailable(getApplicationContext())) {
                    new DeviceAuditService(getApplicationContext()).postAuditRecords(true);
                    if ("Y".equalsIgnoreCase(PMLAppCache.getAppState(getApplicationContext()).getAppVersionChanged())) {
                        // The refresh runs on the shared thread pool, so this job does not wait
                        // for it to finish.
                        new AppRefreshService(getApplicationContext(), false, "CAR", true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                new AndroidServiceManager(getApplicationContext()).startOfficeReminderAlarmIfNotRunning();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
