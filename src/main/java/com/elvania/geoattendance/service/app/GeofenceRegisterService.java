/*
 * Registers the device's geofences with Google Play services in two phases that meet in shared
 * fields. onCreate puts the service in the foreground and runs GeofenceAsyncTask on the thread
 * pool. The task's background step snapshots the stored points into oldGeofenceList and three maps
 * keyed by point id, then hands those maps to the server refresh. onPostExecute runs back on the
 * main thread: it reads the refreshed DB list, fills mGeofenceLists and geofenceList2Deregister,
 * and connects mLocationClient. onConnected then issues the add and remove calls from those
 * fields, so both must be filled before that callback fires.
 */
package com.elvania.geoattendance.service.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.service.AndroidCommonService;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Foreground service that reloads geofence points from the DB and the server, then registers
 * points not yet flagged "Y" and removes ids that dropped out of the list. It stops itself on
 * every path.
 */
public class GeofenceRegisterService extends AndroidCommonService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Prefix put in front of every log line this service writes.
     */
    private static final String CLASS_ID = "GeofenceRegisterService: ";

    private GoogleApiClient mLocationClient;
    /**
     * Built once per run and never cleared; onConnected submits it only when it is non-empty.
     */
    private List<Geofence> mGeofenceLists = new ArrayList<Geofence>();
    private PendingIntent mGeofencePendingIntent;

    /**
     * Snapshot of the DB points taken before the server refresh; onPostExecute compares it with
     * the refreshed list to find ids to remove.
     */
    ArrayList<GeofencePointData> oldGeofenceList = null;
    /**
     * These three maps carry each stored point's transition state, registration flag and
     * transition time, keyed by point id, into getGeofencePointListFromServer.
     */
    Map<Integer, Integer> transitionMap = null;
    Map<Integer, String> registrationMap = null;
    Map<Integer, Long> transitionTimeMap = null;
    /**
     * Request ids (point ids as strings) to remove; left null until onPostExecute takes its
     * success branch.
     */
    ArrayList<String> geofenceList2Deregister ;

    public void onCreate() {
        super.onCreate();

        // The service goes foreground with notification id 10008 before any work starts, and
        // stopForeground(true) removes that notification on each exit path.
        startForeground(10008,
                AndroidAppUtil.getServiceNotification(this, "Registering Geofence",
                        PendingIntent.getActivity(this, 0,
                                new Intent(), PendingIntent.FLAG_IMMUTABLE), "channel2"));

        AppService appservice = new AppService(getApplicationContext());
        appservice.logInfo2Crashlytics();

        GeofenceAsyncTask geofenceAsyncTask = new GeofenceAsyncTask();
        // THREAD_POOL_EXECUTOR lets the DB and server work run alongside other AsyncTasks instead
        // of queuing on the default serial executor.
        geofenceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the client lazily, with this service as both connection and failure listener, so
     * later calls return the same instance; onDestroy also goes through here and creates a client
     * if none existed.
     */
    private GoogleApiClient getLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
        }
        return mLocationClient;
    }

    /**
     * Wraps the given geofences in one request; INITIAL_TRIGGER_ENTER makes Play services fire
     * ENTER right away for any fence the device is already inside.
     */
    public static GeofencingRequest location_geofencesCreateTriggerRequest(List<Geofence> mGeofenceLists) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        builder.addGeofences(mGeofenceLists);
        return builder.build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppLoggingUtility.logInfo(this, CLASS_ID + "LocationClient Connected to GooglePlayServices");
        // Without fine location, the service stops before anything is registered or removed.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLoggingUtility.logInfo(this, CLASS_ID + " Location Permission is not granted.");
            this.stopForeground(true);
            stopSelf();
            return;
        }

        mGeofencePendingIntent =  createRequestPendingIntent();
        // The list holds only points not yet flagged "Y"; the deregister list is processed too.
        if(mGeofenceLists.size() > 0) {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
            GeofencePointService geofencePointService = new GeofencePointService(this);
            // The status is set to "Y" once the add succeeds; after a failure the points stay
            // unflagged and the next run adds them again.
            geofencingClient.addGeofences(location_geofencesCreateTriggerRequest(mGeofenceLists), mGeofencePendingIntent)
                    .addOnSuccessListener(result -> geofencePointService.updateGeofenceRegisterationStatus("Y", 0));
        }
        // geofenceList2Deregister is assigned in onPostExecute on each path that calls connect, so
        // it is set by the time this callback runs.
        if (geofenceList2Deregister.size() > 0) {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
            geofencingClient.removeGeofences(geofenceList2Deregister);
        }
        // The service stops right after issuing the requests and does not wait for their results.
        this.stopForeground(true);
        stopSelf();
    }

    /**
     * Returns the cached PendingIntent when present; otherwise builds a broadcast to
     * GeofencingReceiver with request code 0, so every run targets the same matching
     * PendingIntent. FLAG_MUTABLE lets Play services attach the geofencing event to the intent,
     * and FLAG_UPDATE_CURRENT keeps an existing one while replacing its extras.
     */
    private PendingIntent createRequestPendingIntent() {
        if (null != mGeofencePendingIntent)
            return mGeofencePendingIntent;
        else {
            Intent intent = new Intent(this, GeofencingReceiver.class);
            int flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getBroadcast(this, 0, intent, flag);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection ends the run without registering or removing anything.
        this.stopForeground(true);
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public void onDestroy() {
        super.onDestroy();
        // If no client was built during this run, getLocationClient creates one here just to
        // disconnect it.
        getLocationClient().disconnect();
        AppLoggingUtility.logInfo(this, CLASS_ID + "Stopped");
    }

    /**
     * Runs the DB snapshot and the server refresh off the main thread; the Boolean result tells
     * onPostExecute whether to go on with registration.
     */
    private class GeofenceAsyncTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... voids) {
            try {
                // The maps are rebuilt on each run, so their values come only from the current DB
                // snapshot.
                transitionMap = new HashMap<Integer, Integer>();
                registrationMap = new HashMap<Integer, String>();
                transitionTimeMap = new HashMap<Integer, Long>();

                //Get the existing geofence list from DB
                GeofencePointService geoFenceService = new GeofencePointService(getApplicationContext());
                // Each stored point's id keys all three maps; if an id appears twice, the values
                // from its last row win.
                oldGeofenceList = geoFenceService.getGeofencePointListFromDB();
                for (GeofencePointData geofencePointData : oldGeofenceList) {
                    transitionMap.put(geofencePointData.getPointId(), geofencePointData.getTransitionState());
                    registrationMap.put(geofencePointData.getPointId(), geofencePointData.getIsRegistered());
                    transitionTimeMap.put(geofencePointData.getPointId(), geofencePointData.getTransitionTime());
                }

                geoFenceService = new GeofencePointService(getApplicationContext());
                geoFenceService.getGeofencePointListFromServer(transitionMap, registrationMap, transitionTimeMap);

            } catch (ApplicationException ae) {
                // An ApplicationException is written as a device audit entry with its message, and
                // the fail time is recorded; any other Throwable only goes to Crashlytics. Both
                // return false, so onPostExecute stops the service.
                DeviceAuditService dAuditService = new DeviceAuditService(getApplicationContext());
                dAuditService.createAuditEntry(AndroidAppUtil.getString(getApplicationContext(), R.string.geofenceRegistrationFailed) + ae.getMessage(), "Y", "G");

                AppService appService = new AppService(getApplicationContext());
                appService.updateGeofenceFailTime(new Date().getTime());
                return false;
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Holds every id in the refreshed list, registered or not, so no id that is still
                // present gets deregistered.
                Set<Integer> geofenceSet = new HashSet<Integer>();

                //Prepare list of geofence for registration
                GeofencePointService geoFenceService = new GeofencePointService(getApplicationContext());
                ArrayList<GeofencePointData> list = geoFenceService.getGeofencePointListFromDB();
                if (list.size() > 0) {
                    for (GeofencePointData geofencePointData : list) {
                        geofenceSet.add(geofencePointData.getPointId());
                        // Points already flagged "Y" are only recorded in geofenceSet and are not
                        // added again.
                        if ("Y".equals(geofencePointData.getIsRegistered())) continue;

                        // The request id is the point id as a string, which GeofencingReceiver
                        // parses back to look the point up. The fence reports ENTER, EXIT and
                        // DWELL and never expires.
                        Geofence geofence = new Geofence.Builder()
                        .setRequestId(String.valueOf(geofencePointData.getPointId()))
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setCircularRegion(geofencePointData.getLattitude(), geofencePointData.getLongitude(),
                        AppUtil.parseFloat(geofencePointData.getGeofenceRadius()))
                        .setLoiteringDelay((int) AndroidAppUtil.getTime(15, 60000))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
                        mGeofenceLists.add(geofence);
                    }

                    AppService appService = new AppService(getApplicationContext());
                    appService.updateGeofenceFailTime(new Date().getTime());

                    // connect is asynchronous. The add, the remove and the service stop happen in
                    // onConnected.
                    getLocationClient().connect();
                }

                //Prepare list of geofence to de-register
                geofenceList2Deregister = new ArrayList<String>();

                // Example: old ids 1, 2, 3 and refreshed ids 2, 3, 4 give geofenceSet {2, 3, 4},
                // so "1" is deregistered, and 4 is added if it is not yet flagged.
                int geoCount = oldGeofenceList.size();
                for (int i = 0; i < geoCount; i++) {
                    if (geofenceSet.contains(oldGeofenceList.get(i).getPointId())) continue;
                    geofenceList2Deregister.add(String.valueOf(oldGeofenceList.get(i).getPointId()));
                }

                // With a non-empty list, connect was already called above; with an empty list, the
                // client connects only when there are ids to remove.
                if (list.size() > 0) {
                    //All go...
                } else {
                    if (geofenceList2Deregister.size() <= 0) {
                        //Nothing to register. Nothing to de-register
                        stopForeground(true);
                        stopSelf();
                    } else {
                        //No new geofence to add, just de-register old ones
                        getLocationClient().connect();
                    }

                }
            } else {
                // A failed refresh stops the service without touching the registered geofences.
                stopForeground(true);
                stopSelf();
            }
        }
    }

}
