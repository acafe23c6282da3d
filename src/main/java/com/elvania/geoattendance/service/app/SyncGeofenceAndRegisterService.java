/*
 * Runs as a short-lived foreground service that refreshes geofence points from the server and
 * brings the registered geofences in line with them. onCreate shows the foreground notification
 * and launches GeofenceAsyncTask. The task's background step snapshots the stored points' state,
 * fetches the server list and deregisters everything if automatic geofence attendance is off. Back
 * on the main thread, onPostExecute builds Geofence objects for unregistered points and collects
 * the ids of points that disappeared, then connects the GoogleApiClient. onConnected adds and
 * removes those geofences, and then the service stops, as it also does on every failure path.
 */
package com.elvania.geoattendance.service.app;

import android.Manifest;
import android.app.Notification;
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

public class SyncGeofenceAndRegisterService extends AndroidCommonService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String CLASS_ID = "SyncGeofenceAndRegisterService: ";
    private GoogleApiClient mLocationClient;
    private PendingIntent mGeofencePendingIntent;
    /**
     * Filled in onPostExecute with the points not yet registered and read in onConnected; both run
     * on the main thread.
     */
    private List<Geofence> mGeofenceLists = new ArrayList<Geofence>();
    /**
     * Stored points as they were before the server fetch, kept so that onPostExecute can tell
     * which ones vanished.
     */
    ArrayList<GeofencePointData> oldGeofenceList = null;
    /**
     * Request ids to remove, as strings of point ids; it is set in onPostExecute before any
     * connect() call, so onConnected always finds it set.
     */
    ArrayList<String> geofenceList2Deregister;
    /**
     * These three maps hold each stored point's transition state, registration flag and transition
     * time, keyed by point id, and are passed to the server fetch.
     */
    Map<Integer, Integer> transitionMap = null;
    Map<Integer, String> registrationMap = null;
    Map<Integer, Long> transitionTimeMap = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent msgIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, msgIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = AndroidAppUtil.getServiceNotification(this, "Registering Geofence", pendingIntent, "channel2");
        // Foreground state is set up before the task starts; every exit path later calls
        // stopForeground(true) and then stopSelf().
        startForeground(10008, notification);

        new AppService(getApplicationContext()).logInfo2Crashlytics();
        GeofenceAsyncTask geofenceAsyncTask = new GeofenceAsyncTask();
        geofenceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the client once and reuses it, with this service as both the connection callback and
     * the failure listener; only onPostExecute calls connect().
     */
    private GoogleApiClient getLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        return mLocationClient;
    }

    /**
     * Wraps the given geofences in one request; it is static, so it needs no service instance.
     */
    public static GeofencingRequest location_geofencesCreateTriggerRequest(List<Geofence> geofenceLst) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        //with this flag, a geofence the device is already inside triggers an enter event on registration.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceLst);
        return builder.build();
    }

    /**
     * This callback is triggered when the client established connection to Google Play Services
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        AppLoggingUtility.logInfo(this, CLASS_ID + "LocationClient Connected to GooglePlayServices");


        //Check Location Permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLoggingUtility.logInfo(this,CLASS_ID + ' ' + "Location Permission is not granted.");
            // Geofences cannot be added without fine location, so the service stops and the points
            // stay unregistered until the next sync.
            stopForeground(true);
            stopSelf();
            return;
        }

        // Reuses the cached PendingIntent when there is one, so all add calls in one service run
        // share the same Intent.
        mGeofencePendingIntent = createRequestPendingIntent();
        //addGeofencesWithGeofenceListAPI
        if (mGeofenceLists.size() > 0) {
            GeofencePointService geofencePointService = new GeofencePointService(this);
            // Marks points registered once addGeofences succeeds; after a failure they stay
            // unregistered and the next sync adds them again.
            LocationServices
                    .getGeofencingClient(this).addGeofences(
                    location_geofencesCreateTriggerRequest(mGeofenceLists),
                    mGeofencePendingIntent)
                    .addOnSuccessListener(result -> geofencePointService.updateGeofenceRegisterationStatus("Y",0));
        }
        // Removal uses the same string point ids that setRequestId assigned, so ids from the
        // stored list match the registered geofences.
        if(geofenceList2Deregister.size()>0){
            LocationServices.getGeofencingClient(this).removeGeofences(geofenceList2Deregister);
        }
        // The service stops without waiting for the add or remove tasks to finish.
        stopForeground(true);
        stopSelf();
    }

    private PendingIntent createRequestPendingIntent() {
        if (null != mGeofencePendingIntent) {
            return mGeofencePendingIntent;
        } else {
            // Mutable so that the location service can add transition details to the Intent; with
            // request code 0 and FLAG_UPDATE_CURRENT, every run gets the same PendingIntent for
            // GeofencingReceiver.
            final int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ;

            Intent intent = new Intent(this, GeofencingReceiver.class);
            return PendingIntent.getBroadcast(this, 0, intent, flags);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without a connection nothing is added or removed; unregistered points keep their flag
        // and are added by a later sync.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getLocationClient() builds a client if none exists, so on the early-stop paths this
        // disconnects a client that never connected.
        getLocationClient().disconnect();
        AppLoggingUtility.logInfo(this, CLASS_ID + "Stopped");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    private class GeofenceAsyncTask extends
            AsyncTask<Void, Void, Boolean> {

        public GeofenceAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                transitionMap = new HashMap<>();
                registrationMap = new HashMap<>();
                transitionTimeMap = new HashMap<>();

                new GeofencePointService(getApplicationContext()).resetGeofenceStatus4LastDay();

                GeofencePointService geofencePointService = new GeofencePointService(getApplicationContext());
                oldGeofenceList = geofencePointService.getGeofencePointListFromDB();
                for (GeofencePointData old : oldGeofenceList) {
                    transitionMap.put(old.getPointId(), old.getTransitionState());
                    registrationMap.put(old.getPointId(), old.getIsRegistered());
                    transitionTimeMap.put(old.getPointId(), old.getTransitionTime());
                }
                geofencePointService = new GeofencePointService(getApplicationContext());
                // The maps carry the stored per-point state into the server fetch.
                geofencePointService.getGeofencePointListFromServer(transitionMap, registrationMap, transitionTimeMap);

                boolean autoGeofence = AndroidAppUtil.isAutoGeofenceAttnEnabled(getApplicationContext());
                if(!autoGeofence){
                    // With automatic geofence attendance off, all geofences are deregistered here,
                    // and onPostExecute reads the same setting and just stops the service.
                    AndroidAppUtil.deRegisterGeofences(getApplicationContext(), null);
                }
            }catch(ApplicationException e) {
                // A known failure is audited and the fail time is updated before returning false,
                // which makes onPostExecute stop the service.
                new DeviceAuditService(getApplicationContext()).createAuditEntry(AndroidAppUtil.getString(getApplicationContext(), R.string.geofenceRegistrationFailed)+e.getMessage(), "Y", "G");
                new AppService(getApplicationContext()).updateGeofenceFailTime(new Date().getTime());
                return false;
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result && AndroidAppUtil.isAutoGeofenceAttnEnabled(getApplicationContext())) {
                Set<Integer> pointSet = new HashSet<>();
                GeofencePointService geofencePointService = new GeofencePointService(getApplicationContext());
                ArrayList<GeofencePointData> newGeofenceList = geofencePointService.getGeofencePointListFromDB();
                // pointSet gets every stored point, registered or not, so only points missing from
                // the fresh list are deregistered later.
                if (newGeofenceList.size() > 0) {
                    for (GeofencePointData newGeofence : newGeofenceList) {
                        pointSet.add(newGeofence.getPointId());
                        // create geofence only if needed
                        if ("Y".equals(newGeofence.getIsRegistered())) {
                            continue;
                        }
                        // Geofence.NEVER_EXPIRE keeps the geofence until it is removed.
                        Geofence geofence = new Geofence.Builder()
                                // Set the request ID of the geofence. This is a string to identify
                                // this
                                // geofence.
                                .setRequestId(String.valueOf(newGeofence.getPointId()))
                                .setTransitionTypes(
                                        Geofence.GEOFENCE_TRANSITION_ENTER
                                                | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                                .setCircularRegion(newGeofence.getLattitude(),
                                        newGeofence.getLongitude(),
                                        AppUtil.parseFloat(newGeofence.getGeofenceRadius()))
                                .setLoiteringDelay((int) AndroidAppUtil.getTime(15, 60000))
                                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();

                        mGeofenceLists.add(geofence);
                    }
                    new AppService(getApplicationContext()).updateGeofenceFailTime(new Date().getTime());
                    // Connects even when every point is already registered and mGeofenceLists
                    // stays empty, so that onConnected can still remove vanished points.
                    getLocationClient().connect();
                }

                // Collect old geofences that are no longer present
                geofenceList2Deregister = new ArrayList<>();
                int size = oldGeofenceList.size();
                for (int i = 0; i < size; i++) {
                    // For example, stored ids 4 and 7 with fresh ids 7 and 9 give 4 to deregister,
                    // while 9 is added if it is not yet registered.
                    if (!pointSet.contains(oldGeofenceList.get(i).getPointId())) {
                        geofenceList2Deregister.add(String.valueOf(oldGeofenceList.get(i).getPointId()));
                    }
                }

                // With an empty fresh list, connect() was not called above, so it is called here
                // only when there is something to remove; otherwise the service stops at once.
                if (newGeofenceList.size() <= 0) {
                    if (geofenceList2Deregister.size() <= 0) {
                        stopForeground(true);
                        stopSelf();
                    } else {
                        getLocationClient().connect();
                    }
                }
            }else{
                // The fetch failed or automatic attendance is off, so the service stops without
                // adding or removing anything through the client.
                stopForeground(true);
                stopSelf();
            }
        }
    }
}
