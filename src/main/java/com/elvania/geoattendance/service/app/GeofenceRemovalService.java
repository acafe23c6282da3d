/*
 * Removes a given list of geofence request ids through the GeofencingApi of a GoogleApiClient. The
 * caller builds it with a context and ids, then calls removeGeofencesById, which connects a lazily
 * built client. onConnected issues the removal and disconnects once the result arrives, whatever
 * its status. A null or empty id list returns at once without connecting.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class GeofenceRemovalService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String CLASS_ID = "GeofenceRemovalService: ";

    private GoogleApiClient mLocationClient;
    private List<String> mCurrentGeofenceIds;
    private Context mContext;

    public GeofenceRemovalService(Context context, List<String> geofenceIds) {
        mContext = context;
        mCurrentGeofenceIds = geofenceIds;
        mLocationClient = null;
    }

    public void removeGeofencesById() {
        if (mCurrentGeofenceIds == null || mCurrentGeofenceIds.size() <= 0)
            return;

        GoogleApiClient client =  getLocationClient();
        client.connect();
    }

    private GoogleApiClient getLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        return mLocationClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // mLocationClient can be used directly here because this callback fires only after
        // getLocationClient has built and connected it.
        LocationServices.GeofencingApi.
                removeGeofences(mLocationClient, mCurrentGeofenceIds).
                setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // Disconnects on any status, success or failure, so the client
                                // never stays connected after the removal.
                                requestDisconnection();
                            }
                        }
                );

    }

    private void requestDisconnection() {
        getLocationClient().disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

}
