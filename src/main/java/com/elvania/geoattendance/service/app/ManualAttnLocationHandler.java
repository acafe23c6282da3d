/*
 * Gets one location for a manual attendance by trying up to three listeners in turn: the platform
 * location manager, then fused location at high accuracy, then fused location at balanced power.
 * start() launches the first stage and returns a LiveData that receives one value.
 * locationObserver watches each stage's LiveData and treats a null value as no fix; on a fix it
 * forwards the location, otherwise it moves to the next stage. All stages share one
 * liveDataLocNotMatched instance, whose current value is delivered if every stage returns null,
 * and stop() stops only the stage now running.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.google.android.gms.location.LocationRequest;

public class ManualAttnLocationHandler {

    Context context;
    LifecycleOwner lifecycleOwner;
    String attendanceType;
    /**
     * Result handed to the caller; each start() creates a new instance, so a caller that calls
     * start() again must observe the new one.
     */
    MediatorLiveData<Location> liveDataLocation;
    /**
     * Made once per handler and passed to every stage, so a value left by any stage is still there
     * for the last fallback.
     */
    MediatorLiveData<Location> liveDataLocNotMatched = new MediatorLiveData<>();
    CommonManualLocationListener currentLocationListener;
    LiveData<Location> liveDataLocationListener;
    /**
     * Stage to run if the current one yields null: 2, then 3, then -1 meaning none is left.
     */
    int nextStepLocListener;
    private final int LOC_LISTENER_LocationManager = 1;
    private final int LOC_LISTENER_LocationClient_HighAccuracy = 2;
    private final int LOC_LISTENER_LocationClient_MediumAccuracy = 3;

    public ManualAttnLocationHandler(Context context, LifecycleOwner lifecycleOwner, String attendanceType){
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.attendanceType = attendanceType;
    }

    public LiveData<Location> start(){
        liveDataLocation = new MediatorLiveData<>();
        nextStepLocListener = LOC_LISTENER_LocationClient_HighAccuracy;

        currentLocationListener = new ManualLocationListenerUsingLocManager(context, lifecycleOwner.getLifecycle(), 15*1000, 5000, attendanceType, liveDataLocNotMatched);
        liveDataLocationListener = currentLocationListener.start();
        liveDataLocationListener.observe(lifecycleOwner, locationObserver);
        return liveDataLocation;
    }

    public void stop(){
        if(currentLocationListener!=null){
            currentLocationListener.stop();
        }
    }

    // Falls back from the location manager to high and then balanced accuracy fused location before giving up
    Observer<Location> locationObserver = new Observer<Location>() {
        @Override
        public void onChanged(Location location) {
            if (location == null) {
                // The tag names the stage that just failed: LS:1 after the location manager, LS:2
                // after high accuracy, and LS:-2 after balanced accuracy, because the step is -1
                // by then.
                new DeviceAuditService(context).createDeviceAuditEntry_DoNotPost("No location found while manual attendance. LS:" + (nextStepLocListener -1), "M");
            }

            if(liveDataLocationListener !=null){
                // Detaches from the finished stage before the next one starts, so the old LiveData
                // cannot call this observer again.
                liveDataLocationListener.removeObserver(locationObserver);
            }

            if(location!=null){
                liveDataLocation.setValue(location);

            }else if(nextStepLocListener == LOC_LISTENER_LocationClient_HighAccuracy){
                nextStepLocListener = LOC_LISTENER_LocationClient_MediumAccuracy;
                currentLocationListener = new ManualLocationListenerUsingLocationClient(context, lifecycleOwner.getLifecycle(), 12000L, 5000, LocationRequest.PRIORITY_HIGH_ACCURACY, attendanceType, liveDataLocNotMatched);
                liveDataLocationListener = currentLocationListener.start();
                liveDataLocationListener.observe(lifecycleOwner, locationObserver);
            }else if(nextStepLocListener == LOC_LISTENER_LocationClient_MediumAccuracy){
                nextStepLocListener = -1;
                currentLocationListener = new ManualLocationListenerUsingLocationClient(context, lifecycleOwner.getLifecycle(), 10*1000, 5000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, attendanceType, liveDataLocNotMatched);
                liveDataLocationListener = currentLocationListener.start();
                liveDataLocationListener.observe(lifecycleOwner, locationObserver);
            }else {
                // No stage produced a fix, so the shared value is delivered instead, and it may
                // itself be null.
                location = liveDataLocNotMatched.getValue();
                liveDataLocation.setValue(location);
            }
        }
    };
}
