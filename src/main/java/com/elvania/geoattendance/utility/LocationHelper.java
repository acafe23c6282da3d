/*
 * Chooses one last-known location from the GPS and network providers, following the configured
 * provider preference. It falls back to the coordinates cached in app state when nothing newer is
 * found. Both readings need fine-location permission; without it both stay null and the cached
 * coordinates are returned.
 */
package com.elvania.geoattendance.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;

public class LocationHelper {

	public static Location getLastBestLocationBasedOnConfigurations(Context context){
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Location gpsLocation = null;
		// GPS is read only when that provider exists on the device and is enabled.
		if (AndroidAppUtil.checkPermissionForFineLocation(context)) {
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
					&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}

		Location networkLocation = null;
		if (AndroidAppUtil.checkPermissionForFineLocation(context) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

		Location bestLocation =null;
		// "GPS" or "NW" (any case) uses that provider alone, even when its reading is null. Any
		// other value except "BA" leaves bestLocation null. A null preference or "BA" compares
		// both readings.
		if(appGenericData.getNwProviderPref() != null && !appGenericData.getNwProviderPref().equalsIgnoreCase("BA")){
			if(appGenericData.getNwProviderPref().equalsIgnoreCase("GPS")){
				bestLocation = gpsLocation;
			} else if(appGenericData.getNwProviderPref().equalsIgnoreCase("NW")){
				bestLocation = networkLocation;
			}
		} else {
			if(gpsLocation != null && networkLocation != null){
				// The newer fix by getTime wins. For example, GPS at 1000 and network at 2000
				// picks network, and a tie also goes to network.
				bestLocation = (gpsLocation.getTime() > networkLocation.getTime())?gpsLocation:networkLocation;
			} else if(gpsLocation == null){
				if(networkLocation != null){
					bestLocation = networkLocation;
				}
			} else {
				bestLocation = gpsLocation;
			}
		}

		long lastLocTime = PMLAppCache.getAppState(context).getLastLocTime();
		// If nothing was chosen, or the cached time is newer than the chosen fix, this builds a
		// Location with provider "F". It holds only the cached latitude and longitude; its time
		// and accuracy stay unset.
		if(bestLocation ==null || lastLocTime > bestLocation.getTime()){
			bestLocation = new Location("F");
			bestLocation.setLatitude(PMLAppCache.getAppState(context).getLastLocLat());
			bestLocation.setLongitude(PMLAppCache.getAppState(context).getLastLocLng());
		}
		return bestLocation;
	}
}
