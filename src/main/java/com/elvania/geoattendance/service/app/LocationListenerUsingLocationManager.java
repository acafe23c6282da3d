/*
 * Collects GPS fixes from the platform LocationManager into the inherited listCapturedLocations.
 * start checks permission and reads the minimum distance from the carrier config. It then
 * registers locationListener on GPS_PROVIDER at LOCATION_CAPTURE_INTERVAL and calls
 * startCountdownTimer; stop unregisters the listener.
 */
package com.elvania.geoattendance.service.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationListenerUsingLocationManager extends CommonLocationListener {

    LocationManager locationMgr = null;

    public LocationListenerUsingLocationManager(Context context, Lifecycle lifecycle) {
        super(context, lifecycle);
    }

    public void start(){
        // The manager is fetched before the permission check, so stop still holds a reference
        // after an early return.
        locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DeviceAuditService auditService = new DeviceAuditService(context);
            auditService.createDeviceAuditEntry_DoNotPost("No location permission. Can not proceed to auto attendance.", "M");
            return;
        }

        // Without a carrier config, minDist stays 0 and updates are not filtered by distance
        // moved.
        float minDist = 0;
        if (PMLAppCache.getCarrierConfig(context) != null)
            minDist = PMLAppCache.getCarrierConfig(context).getLocCaptureMinDist();


        // Only GPS_PROVIDER is requested, so no network fixes are collected.
        locationMgr.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, LOCATION_CAPTURE_INTERVAL,
                minDist,
                locationListener);

        startCountdownTimer();
    }
    public void stop () {
        try {
            if (locationMgr != null) {
                locationMgr.removeUpdates(locationListener);
            }
        }catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        // Clearing the reference makes a second stop call do nothing.
        locationMgr = null;
    }


    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            // Null fixes are dropped, so the list holds only real locations.
            if(loc!=null) {
                listCapturedLocations.add(loc);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
