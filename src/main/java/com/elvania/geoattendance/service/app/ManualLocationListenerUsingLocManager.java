/*
 * Collects locations for manual attendance from the platform GPS provider. start() registers
 * locationListener with LOCATION_CAPTURE_INTERVAL and a minimum distance taken from the carrier
 * config. It then starts the inherited countdown timer and returns a new LiveData. Each fix is
 * appended to the inherited listCapturedLocations, and stop() removes the listener and cancels the
 * timer.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ManualLocationListenerUsingLocManager extends CommonManualLocationListener {

    LocationManager locationMgr;

    public ManualLocationListenerUsingLocManager(Context context, Lifecycle lifecycle, long maxLocCapTime, long locCaptureInterval, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {
        super(context, lifecycle, maxLocCapTime, locCaptureInterval, attendanceType, liveDataLocNotMatched);
        locationMgr = null;
    }

    public ManualLocationListenerUsingLocManager(Context context, Lifecycle lifecycle, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {
        super(context, lifecycle, attendanceType, liveDataLocNotMatched);
        locationMgr = null;
    }

    @Override
    public LiveData<Location> start() {
        // A new LiveData on each start(), so an observer of an earlier run gets nothing from this
        // one.
        liveData4LocationResult = new MutableLiveData<>();

        locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Minimum distance between updates; it stays 0, so there is no distance filter, when no
        // carrier config is cached.
        float distance = 0;
        if (PMLAppCache.getCarrierConfig(context) != null) {
            distance = PMLAppCache.getCarrierConfig(context).getLocCaptureMinDist();
        }
        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_CAPTURE_INTERVAL, distance, locationListener);

        startCountdownTimer();

        return liveData4LocationResult;
    }

    @Override
    public void stop(){
        try {
            if (locationMgr != null) {
                locationMgr.removeUpdates(locationListener);
            }
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        // Cleared so that a repeated stop() skips removeUpdates; the timer is still cancelled each
        // time.
        locationMgr = null;
        if(countDownTimer!=null) {
            countDownTimer.cancel();
        }
    }


    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Null fixes are dropped, so the list holds only real locations.
            if(location != null) {
                listCapturedLocations.add(location);
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
