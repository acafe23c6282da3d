/*
 * Collects locations for manual attendance from the fused location provider at a priority the
 * caller chooses, such as high accuracy or balanced power. start() builds a LocationRequest with
 * that priority and LOCATION_CAPTURE_INTERVAL, subscribes locationCallback on the main looper,
 * starts the inherited countdown timer and returns a new LiveData. Each batch of fixes is appended
 * to the inherited listCapturedLocations. stop() unsubscribes and cancels the timer.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ManualLocationListenerUsingLocationClient extends CommonManualLocationListener {

    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * A LocationRequest priority constant, applied when start() builds the request.
     */
    int locationPriority;

    public ManualLocationListenerUsingLocationClient(Context context, Lifecycle lifecycle, long maxLocCapTime, long locCaptureInterval, int locationPriority, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {

        super(context, lifecycle, maxLocCapTime, locCaptureInterval, attendanceType, liveDataLocNotMatched);
        this.locationPriority = locationPriority;
    }

    public ManualLocationListenerUsingLocationClient(Context context, Lifecycle lifecycle, int locationPriority, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {
        super(context, lifecycle, attendanceType, liveDataLocNotMatched);
        this.locationPriority = locationPriority;
    }

    @Override
    public LiveData<Location> start(){
        liveData4LocationResult = new MutableLiveData<>();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(locationPriority);
        locationRequest.setInterval(LOCATION_CAPTURE_INTERVAL);
        // Passing the main looper makes onLocationResult run on the main thread, whichever thread
        // called start().
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());

        startCountdownTimer();

        return liveData4LocationResult;
    }


    @Override
    public void stop(){
        try {
            if (fusedLocationProviderClient != null) {
                // The client is kept after stop(), so a second stop() calls removeLocationUpdates
                // again; any error is recorded rather than thrown.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        if(countDownTimer!=null) {
            countDownTimer.cancel();
        }
    }

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // A null result carries no fixes and is ignored.
            if (locationResult == null) {
                return;
            }
            try {
                // One result can hold several fixes, and each one is appended in order.
                for (Location location : locationResult.getLocations()) {
                    listCapturedLocations.add(location);
                }
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    };

}
