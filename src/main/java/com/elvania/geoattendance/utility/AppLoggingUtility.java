/*
 * Writes each message to logcat under one fixed tag and to the app lifecycle log. Each method
 * creates a new AppLifeCycleService for this and prefixes the stored entry with a level code: ER,
 * DG or IN.
 */
package com.elvania.geoattendance.utility;

import android.content.Context;
import android.util.Log;

import com.elvania.geoattendance.service.mediator.AppLifeCycleService;

public class AppLoggingUtility {
	
	static final String TAG = "iSpot4u!!";
	
	public static void logError(Context context, Exception e, String customMessage) {
		if(e!=null){
			// If customMessage is "Sync failed" and the exception message is null, the stored text
			// is "Sync failed" plus two spaces. A null exception logs nothing at all.
			String alErrMsg = customMessage + " "+(e.getMessage()!=null?e.getMessage():" ");
			AppLifeCycleService appLifeCycleService = new AppLifeCycleService(context);
			appLifeCycleService.createAppLifecycleLog("ER:"+alErrMsg);
			Log.e(TAG, customMessage, e);
		}
	}
	
	public static void logError(Context context, String errorMessage) {
		if(errorMessage!=null){
			AppLifeCycleService appLifeCycleService = new AppLifeCycleService(context);
			appLifeCycleService.createAppLifecycleLog("ER:"+errorMessage);
			Log.e(TAG, errorMessage);
		}
	}
	
	public static void logDebug(Context context, String debugMessage){
		// Debug entries reach both stores only when AndroidAppUtil.isDebug returns true.
		if(AndroidAppUtil.isDebug(context)){
			AppLifeCycleService appLifeCycleService = new AppLifeCycleService(context);
			appLifeCycleService.createAppLifecycleLog("DG:"+debugMessage);
			Log.d(TAG, debugMessage);
		}
	}

	/**
	 * Unlike the other methods, info is written with no debug or null guard.
	 */
	public static void logInfo(Context context, String infoMessage) {
			AppLifeCycleService appLifeCycleService = new AppLifeCycleService(context);
			appLifeCycleService.createAppLifecycleLog("IN:"+infoMessage);
			Log.i(TAG, infoMessage);
	}
}
