/*
 * Builds Google Maps and geo: URLs from coordinates and, for an emergency, sends a map link and
 * then a decoded address to the registered numbers. getAddressAndSendMsg sends the link message
 * and looks up the address on AsyncTask's thread pool. It then sends the address message on the
 * main thread and may reset the emergency state. The static geoCodeMessageSent flag lets the
 * address message go out once per process until something sets it back to false.
 */
package com.elvania.geoattendance.service;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.service.app.EmergencyService;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.utility.AndroidAppUtil;

/**
 * All the google related operations like map, navigation, directions, geocode
 */

public class GoogleServiceManager {

	/**
	 * Public and static, so it is shared by every instance and every task; once true, later
	 * address messages are skipped.
	 */
	public static boolean geoCodeMessageSent = false;
	Context context = null;

	public GoogleServiceManager(Context context) {
		super();
		this.context = context;
	}

	public String createUrl(double latitude, double longitude) {
		return "http://maps.google.com/maps?q="+latitude+","+longitude;
	}

	public void getAddressAndSendMsg(final double latitude, final double longitude, final boolean accurateLocation) {

		final AsyncTask<Void, Void, String> locationDetectionProcess = new AsyncTask<Void, Void, String>() {

			protected String doInBackground(Void... params) {
				//First send google maps shortcut link
				String googleMapsShortcutLink = null;
				// 0/0 is what the caller passes when it has no fix: then no link is sent and the
				// address message reports that no address was found.
				if(latitude != 0 || longitude != 0) {
					googleMapsShortcutLink = createUrl(latitude, longitude);
				}

				if(googleMapsShortcutLink != null) {

					StringBuffer message = new StringBuffer();
					if(!accurateLocation)
						message.append("Approximate link for map to reach emergency site:\n");
					else
						message.append("Link for map to reach emergency site:\n");
					message.append(googleMapsShortcutLink);

					(new EmergencyService(context)).sendEmergencyMessages2RegisteredNumbers(message.toString()); 
				}

				String address = null;
				if(latitude != 0 || longitude != 0) {
					address =  AndroidAppUtil.decodeAddress(context, latitude, longitude);
				}

				return address;
			}

			// Runs on the main thread with the result of doInBackground; a null address produces
			// the fallback text instead of no message.
			protected void onPostExecute(String addressOfEmergency) {
				try {
					if(!geoCodeMessageSent) {
						StringBuffer message = new StringBuffer();
						if(addressOfEmergency != null) {
							if(!accurateLocation)
								message.append("Approximate address of emergency location:\n");
							else
								message.append("Address of emergency location:\n");
							message.append(addressOfEmergency);
						} else {
							message.append("Could not get address of Emergency. GPS/Internet may not be available OR Location Settings may be disabled.\n");
						}

						(new EmergencyService(context)).sendEmergencyMessages2RegisteredNumbers(message.toString());
						geoCodeMessageSent = true;
					}
				} finally {
					// The reset runs only when no carrier is logged in or the logged-in carrier's
					// notification frequency is 0. Any failure here is swallowed so it cannot
					// escape onPostExecute.
					try {
						// Update the emergency seeking state to "N" in the database.
						int emergencyNotifFreq = 0;
						if(PMLAppCache.isCarrierLoggedIn(context)) {
							emergencyNotifFreq = PMLAppCache.getCarrierConfig(context).getEmNotifFrequency();
						}
						
						if(emergencyNotifFreq == 0) 
							(new AppService(context)).updateEmergencyState("N");
					} catch(Throwable th) {
						;
					}
				}
			}
		};

		locationDetectionProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public String createUrlForDirection(double startLatitude, double startLongitude, String startPointLabel, 
			double endLatitude, double endLongitude, String endPointLabel) {

		String url = null;
		// Labels are added in parentheses only when both are non-blank. With start 1, 2 "A" and
		// end 3, 4 "B" the URL ends "saddr=1.0,2.0(A)&daddr=3.0,4.0(B)".
		if(AppUtil.isNotBlank(startPointLabel) && AppUtil.isNotBlank(endPointLabel))
			url = "http://maps.google.com/maps?saddr="+startLatitude+","+startLongitude+"("+startPointLabel
				+")&daddr="+endLatitude+","+endLongitude+"("+endPointLabel+")";  
		else
			url = "http://maps.google.com/maps?saddr="+startLatitude+","+startLongitude+"&daddr="+endLatitude+","+endLongitude;
		
		return url;
		
	}

	public String createUrlForMarker(double latitude, double longitude, String title) {
		String url = null;
		// A non-blank title is appended in parentheses after the query; for example, 1.5, 2.5 and
		// "Home" give "geo:1.5,2.5?q=1.5,2.5(Home)".
		if(AppUtil.isNotBlank(title)) 
			url = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude +"("+title+")";
		else
			url = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
		
		return url;
	}
	
}
