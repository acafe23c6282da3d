/*
 * Holds process-wide static copies of the carrier config and the app state, loaded lazily through
 * CarrierUserService and AppService on the first read. Every caller in the process shares these
 * two fields. Code that changes the stored rows must reset or reinitialize the matching copy, or
 * later reads keep returning the old object.
 */
package com.elvania.geoattendance.cache;

import android.content.Context;

import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.AppState;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.CarrierUserService;

/**
 * In-memory copies of the carrier config and the app state, read from the database on first use.
 * After a change in the database, reset (or reinitialize) the copy so the next read reloads it.
 */
public class PMLAppCache {

	private static AppGenericData carrierConfig;
	private static AppState appState;

	/**
	 * Null while no carrier config is stored; it is then read again on the next call.
	 */
	public static AppGenericData getCarrierConfig(Context context) {
		if(carrierConfig == null)
			carrierConfig = new CarrierUserService(context).getCarrierConfig(null);
		return carrierConfig;
	}

	public static boolean isCarrierLoggedIn(Context context) {
		// Login is judged only by whether a carrier config row exists; while none does, every call
		// goes back to the database.
		return getCarrierConfig(context) != null;
	}

	public static void resetCarrierProperties() {
		carrierConfig = null;
	}

	/**
	 * Never null: a missing app state row is created by AppService.
	 */
	public static AppState getAppState(Context context) {
		if(appState == null)
			appState = new AppService(context).getAppState();
		return appState;
	}

	public static void reinitializeAppState(Context context) {
		// Reloads at once rather than clearing, so the next getAppState returns the fresh row
		// without a lazy load.
		appState = new AppService(context).getAppState();
	}

	public static void setAppState(AppState state) {
		appState = state;
	}
}
