/*
 * Base class for location listeners that collect fixes into a list during a fixed 40-second
 * window, then pick one fix and store it. Subclasses supply start and stop. When the timer
 * finishes it calls stop and then saves the best fix, and stop also runs when the observed
 * lifecycle is destroyed. The best fix comes from folding the list through an accuracy threshold
 * from the carrier config and then recency and accuracy rules; the result is saved as location
 * data and passed on for geofence processing. Nothing here adds to the list, so subclasses must
 * fill it.
 */
package com.elvania.geoattendance.service.app;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;

public abstract class CommonLocationListener implements LifecycleObserver {
	/**
	 * Capture interval of 5000 ms used by the recency rules; 90% of it, 4500 ms, is the minimum
	 * gap for refreshing the current best fix's time.
	 */
	protected long LOCATION_CAPTURE_INTERVAL = 5 * 1000;
	
	protected Context context = null;
	protected ArrayList<Location> listCapturedLocations;

	protected CountDownTimer countDownTimer;	

	protected CommonLocationListener(Context context, Lifecycle lifecycle) {
		this.context = context;
		listCapturedLocations = new ArrayList<Location>();
		// Registers with the lifecycle so that onActivityDestroy runs on ON_DESTROY.
		lifecycle.addObserver(this);
	}
	
	protected void startCountdownTimer(){
		// The interval equals the total, so onFinish fires once after 40 s and onTick has no work.
		countDownTimer = new CountDownTimer(40000L, 40000L) {
			public void onTick(long millisUntilFinished) {
				//Nothing
			}

			public void onFinish() {
				// Capture is stopped before choosing from whatever the list holds at that moment.
				stop();
				saveBestLocation();
			}
		};

		countDownTimer.start();		
	}
	
	private void saveBestLocation(){
		boolean carrierExist = PMLAppCache.isCarrierLoggedIn(context);
		if(!carrierExist){
			return;
		}
		
		Location tempLocation = null;
		// A single fix is used as is, skipping the accuracy and recency rules; an empty list
		// leaves tempLocation null, so nothing is saved.
		if(listCapturedLocations.size() == 1) {
			tempLocation = listCapturedLocations.get(0);
		} else {
			for (Location location : listCapturedLocations) {
				// A null result keeps the previous best; on the first pass there is no best, so
				// isBetterLocation accepts the fix unless the accuracy threshold already returned
				// it.
				Location tempBestLocation = getBetterLocation(location, tempLocation);
				if (tempBestLocation != null) {
					tempLocation = tempBestLocation;
				}
			}			
		}

		if(tempLocation != null) {
			String locationProvider = tempLocation.getProvider();
			float speed = tempLocation.getSpeed();
			
			int noOfSatUsed = 0;

			if("gps".equals(locationProvider)) {
				try {
					// The satellite count is read only for gps fixes; a missing extras bundle
					// throws and the count stays 0.
					noOfSatUsed = tempLocation.getExtras().getInt("satellites");
				} catch (Exception e) {}	
			}		

			LocationData locationData = new LocationData();
			locationData.setLongitude(tempLocation.getLongitude());
			locationData.setLattitude(tempLocation.getLatitude());
			locationData.setCreatedTime(new Date());
			locationData.setStatus("c");
			locationData.setAccuracy(tempLocation.getAccuracy());
			locationData.setProvider(locationProvider);
			locationData.setSpeed(speed);
			locationData.setPassiveLoc("N");
			locationData.setNoOfSatUsed(noOfSatUsed);

			LocationMediatorService locMediatorService = new LocationMediatorService(context);
			locMediatorService.createLocationInAppDBAndProcessGeofence(locationData);
			
			String logMsg = "Location captured in background. Lat/Lng:"+tempLocation.getLatitude()+"/"+tempLocation.getLongitude();
			AppLoggingUtility.logDebug(context, logMsg);
		}
	}
	
	private synchronized Location getBetterLocation(Location newLocation, Location currentBestLocation) {
		AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
		int minAccuracy = (carrierConfig != null) ? carrierConfig.getLocationAccuracy() : 0;
		// A positive minimum from the config lets any fix under it win at once; with a limit of 50
		// and an accuracy of 30 m the new fix is returned without comparing times.
		if(minAccuracy > 0) {
			if(newLocation.getAccuracy() < minAccuracy) {
				return newLocation;	
			}
		} 
		
		Location location = null;
		if (isBetterLocation(newLocation, currentBestLocation)) {
			location = newLocation;
		} else if(isCaptureFreqObeyed(newLocation, currentBestLocation)){			
			currentBestLocation.setTime(newLocation.getTime());
			location = currentBestLocation;
		}
		
		return location;
	}
	
	private boolean isCaptureFreqObeyed(Location newLocation, Location currentBestLocation) {
		double timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		double intervalWithErrorAllowance = LOCATION_CAPTURE_INTERVAL * 0.9;

		return (timeDelta >= intervalWithErrorAllowance);
	}
	
	private boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		// Gaps beyond 5000 ms decide alone: a newer fix wins and an older one loses.
		long timeDeltaInMills = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDeltaInMills > LOCATION_CAPTURE_INTERVAL;
		boolean isSignificantlyOlder = timeDeltaInMills < -LOCATION_CAPTURE_INTERVAL;
		boolean isNewer = timeDeltaInMills > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Accuracy is in metres, where smaller is better, and the difference is cut to an int, so
		// a difference under 1 m counts as equal.
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

		// With a best fix of 20 m and a new fix of 30 m that is 2 s newer, the delta is 10, not
		// over 200, so the new fix wins if it comes from the same provider and loses otherwise.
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
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	/**
	 * Stops capture when the owner is destroyed, even if the timer has not finished.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void onActivityDestroy() {
		stop();
	}
	
	public abstract void start();

	public abstract void stop();
}
