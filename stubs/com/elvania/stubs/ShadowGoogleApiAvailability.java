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

	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	@Implementation
	protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return ConnectionResult.SUCCESS;
	}
}
