/*
 * Stand-in for the Play services app, a host program that the Robolectric host doesn't have: this
 * Robolectric shadow answers that Play services is present, so the app's own code runs unchanged.
 */
package com.elvania.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of GoogleApiAvailability (AndroidAppUtil.isGooglePlayServiceAvailable asks it): Play
 * services is installed and up to date.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	/**
	 * False stands in for a device without Play services (the app then takes its LocationManager
	 * paths, which the host can feed). A test that sets it sets it back.
	 */
	public static boolean present = true;

	/**
	 * Answers from present alone and ignores the device and the context.
	 */
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	@Implementation
	protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		// minApkVersion is ignored, unlike Play services, which also checks the installed version
		// against it.
		return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
