/*
 * Picks one location for manual attendance from the fixes that subclasses gather into
 * listCapturedLocations, and publishes it to liveData4LocationResult. A subclass's start() must
 * assign liveData4LocationResult and call startCountdownTimer. Each timer tick re-scans the whole
 * captured list, and the first tick that yields a location publishes it and calls stop(). When
 * attendanceType is set, a fix qualifies only if it lies in a geofence; otherwise the best fix by
 * accuracy and age wins. If the timer runs out, null is published and an audit entry is recorded.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;

import java.util.ArrayList;

public abstract class CommonManualLocationListener implements LifecycleObserver {

    /**
     * Window in milliseconds for comparing fix ages: fixes more than 5000 ms apart count as
     * significantly newer or older, and 90% of it (4500 ms) is the gap isCaptureFreqObeyed
     * requires.
     */
    protected long LOCATION_CAPTURE_INTERVAL = 5000;
    /**
     * The defaults of 90 s total capture and 10 s between ticks apply only with the four-argument
     * constructor; the six-argument one overrides both.
     */
    protected long maxLocCapTime = 1000 * 90;
    protected long locCapInterval = 1000 * 10;
    protected Context context;
    protected CountDownTimer countDownTimer;
    /**
     * Never assigned here; a subclass must set it before the timer ticks or finishes, since both
     * call setValue on it.
     */
    MutableLiveData<Location> liveData4LocationResult;
    protected ArrayList<Location> listCapturedLocations;
    String attendanceType;
    /**
     * May be null. It receives the first captured fix when attendanceType is set and no captured
     * fix falls in a geofence.
     */
    MediatorLiveData<Location> liveDataLocNotMatched;


    protected CommonManualLocationListener(Context context, Lifecycle lifecycle, long maxLocCapTime, long locCapInterval, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {
        this.context = context;
        // Registering makes onActivityDestroy run stop() when the owner is destroyed.
        lifecycle.addObserver(this);
        listCapturedLocations = new ArrayList<>();
        this.maxLocCapTime = maxLocCapTime;
        this.locCapInterval = locCapInterval;
        this.attendanceType = attendanceType;
        this.liveDataLocNotMatched = liveDataLocNotMatched;
    }

    protected CommonManualLocationListener(Context context, Lifecycle lifecycle, String attendanceType, MediatorLiveData<Location> liveDataLocNotMatched) {
        this.context = context;
        lifecycle.addObserver(this);
        listCapturedLocations = new ArrayList<>();
        this.attendanceType = attendanceType;
        this.liveDataLocNotMatched = liveDataLocNotMatched;
    }

    public abstract LiveData<Location> start();

    protected void startCountdownTimer() {
        // Ticks every locCapInterval until maxLocCapTime has elapsed; with the defaults that is a
        // scan about every 10 s for 90 s.
        countDownTimer = new CountDownTimer(maxLocCapTime, locCapInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                findBestLocation();
            }

            @Override
            public void onFinish() {
                // Capture stops before null is published, and null tells observers that no
                // location was found in time.
                stop();
                liveData4LocationResult.setValue(null);
                new DeviceAuditService(context).createDeviceAuditEntry_DoNotPost("Manual location listener stopped. Location not found while manual attendance", "M");
            }
        };
        countDownTimer.start();
    }

    public abstract void stop();

    private void findBestLocation() {
        Location liveLocation = null;

        // With an attendance type, geofence membership decides instead of accuracy; ATTNDIN is
        // passed as true and any other type as false.
        if (AppUtil.isNotBlank(attendanceType)) {
            GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);

            // Scans in capture order and keeps the first fix whose geofence point is positive, so
            // an earlier fix beats a more accurate later one.
            for (int i = 0; i < listCapturedLocations.size(); i++) {
                Location tLoc = listCapturedLocations.get(i);

                if (geofenceAuditService.getGeofencePointForManualTransition(tLoc.getLatitude(), tLoc.getLongitude(), "ATTNDIN".equals(attendanceType)) > 0) {
                    liveLocation = tLoc;
                    break;
                }
            }

            // This is reported on every tick while nothing matches, so observers may receive the
            // same first fix repeatedly.
            if (liveLocation == null && listCapturedLocations.size() > 0) {
                if (liveDataLocNotMatched != null) {
                    liveDataLocNotMatched.setValue(listCapturedLocations.get(0));
                }
            }
        } else {
            // Folds the list through getBetterLocation, and a null answer keeps the current pick.
            // The first fix is always taken because lastLocation is null then; later fixes replace
            // it only when judged better.
            for (int i = 0; i < listCapturedLocations.size(); i++) {
                Location currentLocation = listCapturedLocations.get(i);
                Location betterLocation = getBetterLocation(currentLocation, liveLocation);
                if (betterLocation != null) {
                    liveLocation = betterLocation;
                }
            }
        }

        // The fix is published before stop(). When no fix qualifies, the timer keeps running for
        // the next tick.
        if (liveLocation != null) {
            new DeviceAuditService(context).createDeviceAuditEntry_DoNotPost("Location found while manual attendance. Lat/Lng:" + liveLocation.getLatitude() + "/" + liveLocation.getLongitude(), "M");
            liveData4LocationResult.setValue(liveLocation);
            stop();
        }
    }

    private synchronized Location getBetterLocation(Location currentLocation, Location lastLocation) {
        Location betterLocation = null;
        int configuredGPSAccuracy = 0;
        // The threshold is read from the cached configuration on every call; a missing
        // configuration or a value of 0 disables the shortcut.
        AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
        if (appGenericData != null) {
            configuredGPSAccuracy = appGenericData.getLocationAccuracy();
        }
        // A fix under the threshold wins outright. For example, with a threshold of 50 a fix with
        // accuracy 30 replaces the previous pick whatever its age.
        if (configuredGPSAccuracy > 0 && currentLocation.getAccuracy() < configuredGPSAccuracy) {
            betterLocation = currentLocation;
        } else if (isBetterLocation(currentLocation, lastLocation)) {
            betterLocation = currentLocation;
        } else if (isCaptureFreqObeyed(currentLocation, lastLocation)) {
            // keep the previous fix but stamp it with the newer capture time
            lastLocation.setTime(currentLocation.getTime());
            betterLocation = lastLocation;
        }
        return betterLocation;
    }

    private boolean isCaptureFreqObeyed(Location currentBestLocation, Location lastBestLocation) {
        // True when the current fix is at least 4500 ms (0.9 × 5000) later than the last one.
        if ((currentBestLocation.getTime() - lastBestLocation.getTime()) >= (LOCATION_CAPTURE_INTERVAL * 0.9)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBetterLocation(Location currentBestLocation, Location lastBestLocation) {
        if (lastBestLocation == null) {
            return true;
        }
        long timeDelta = currentBestLocation.getTime() - lastBestLocation.getTime();
        // A fix more than 5000 ms newer wins regardless of accuracy; one more than 5000 ms older
        // always loses.
        boolean isSignificantlyNewer = timeDelta > LOCATION_CAPTURE_INTERVAL;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_CAPTURE_INTERVAL;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The accuracy difference is truncated to int, so small gaps vanish: 12.7 against 12.2
        // gives 0, which counts as neither more nor less accurate.
        int accuracyDelta = (int) (currentBestLocation.getAccuracy() - lastBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Inside the 5000 ms window, a newer fix up to 200 less accurate is still accepted, but
        // only from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(currentBestLocation.getProvider(), lastBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; null against non-null does not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        stop();
    }
}
