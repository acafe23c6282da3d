/*
 * Base broadcast receiver for geofence transitions. onReceive holds a partial wake lock and
 * decodes the GeofencingEvent. It sends errors to onError, ENTER and DWELL to onEnteredGeofences,
 * and EXIT to onExitedGeofences, passing the triggering request ids and location. It then starts
 * the location capture and data posting alarms if either is not running. Subclasses supply the
 * three hooks; the alarm checks run even when the event is null or has an error.
 */
package com.elvania.geoattendance.service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elvania.geoattendance.service.AndroidServiceManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class GeofenceTransitionIntentService extends BroadcastReceiver {

    /**
     * Set in each onReceive and released in its finally block; it stays null when acquiring fails,
     * and then the release is skipped.
     */
    PowerManager.WakeLock wakeLock = null;
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
             PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GisApp: ");
            // Acquired without a timeout, so only the release in finally ends it.
            wakeLock.acquire();
        }catch(Throwable t){
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        try {


            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // fromIntent can return null for an intent without geofencing data; then only the
            // alarm checks run.
            if (null != geofencingEvent) {
                if (geofencingEvent.hasError()) {
                    onError(context, geofencingEvent.getErrorCode());
                } else {
                    int transition = geofencingEvent.getGeofenceTransition();
                    // Latitude and longitude stay 0 when the event has no triggering location, so
                    // the handlers receive 0, 0 in that case.
                    double latitude =0,longitude =0;
                    if(geofencingEvent.getTriggeringLocation()!=null)
                        latitude = geofencingEvent.getTriggeringLocation().getLatitude();
                    if(geofencingEvent.getTriggeringLocation()!=null)
                    longitude = geofencingEvent.getTriggeringLocation().getLongitude();


                    // Any other transition value is ignored, and no handler is called.
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        String triggeringIds[] = new String[geofencingEvent.getTriggeringGeofences().size()];
                        for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                            triggeringIds[i] = geofencingEvent.getTriggeringGeofences().get(i).getRequestId();
                        }

                        // DWELL is reported through the same entry handler, so a subclass cannot
                        // tell it apart from ENTER.
                        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                            onEnteredGeofences(context, triggeringIds, latitude, longitude);
                        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            onExitedGeofences(context, triggeringIds, latitude, longitude);
                        }
                    }
                }
            }

            AndroidServiceManager svcManager = new AndroidServiceManager(context);
            if(!svcManager.isLocationCaptureAlarmRunning()){
                svcManager.locationCaptureAlarm_start();
            }

            if(!svcManager.isDataPostingAlarmRunning()){
                svcManager.dataPostingAlarm_start();
            }

        }catch(Throwable t) {
            // Any failure in handling or in starting the alarms goes to Crashlytics, so onReceive
            // never throws.
            FirebaseCrashlytics.getInstance().recordException(t);
        }finally {
           try {
               if(wakeLock!=null)
                   wakeLock.release();
           }catch(Throwable t1) {
               FirebaseCrashlytics.getInstance().recordException(t1);
           }

        }

    }

    protected abstract void onError(Context context, int errorCode);
    protected abstract void onEnteredGeofences(Context context, String[] triggeringGeofences, double latitude, double longitude);
    protected abstract void onExitedGeofences(Context context, String[] triggeringGeofences, double latitude, double longitude);
}
