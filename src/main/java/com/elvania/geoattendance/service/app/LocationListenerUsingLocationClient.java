/*
 * Collects location fixes from the fused location provider into the inherited
 * listCapturedLocations. start checks permission, requests high-accuracy updates at
 * LOCATION_CAPTURE_INTERVAL delivered on the main looper, and then calls startCountdownTimer; stop
 * removes the callback. If neither fine nor coarse location is granted, start writes an audit
 * entry and returns before requesting updates or starting the timer.
 */
package com.elvania.geoattendance.service.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationListenerUsingLocationClient extends CommonLocationListener {

    /**
     * Stays null until start passes the permission check; stop skips removal while it is null.
     */
    FusedLocationProviderClient fusedLocationProviderClient;

    public LocationListenerUsingLocationClient(Context context, Lifecycle lifecycle) {
        super(context, lifecycle);
    }

    /**
     * The same callback instance is used to register and to remove updates, so
     * removeLocationUpdates in stop matches the request made in start.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (locationResult == null) {
                return;
            }

            try {
                // A result can carry several batched locations, and all of them are appended in
                // order.
                for (Location loc : locationResult.getLocations()) {
                    listCapturedLocations.add(loc);
                }
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    };

    public void start() {
        // Either fine or coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DeviceAuditService auditService = new DeviceAuditService(context);
            auditService.createDeviceAuditEntry_DoNotPost("No location permission. Can not proceed to auto attendance.", "M");
            return;
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(LOCATION_CAPTURE_INTERVAL);

        // Passing the main looper delivers the callbacks on the main thread, so
        // listCapturedLocations is appended from that thread.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());
        startCountdownTimer();
    }

    public void stop () {
        // Removal errors are recorded instead of thrown, so stop can be called at any point.
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
        }catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
