/*
 * Answers feature-flag checks from the carrier configuration cached by PMLAppCache. Each check
 * fetches the config again and is true only when its field equals exactly "Y". A missing config, a
 * null field, a lowercase "y" or any other value reads as disabled.
 */
package com.elvania.geoattendance.utility;

import android.content.Context;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;

public class AppFeatureUtil {

	public static boolean featureEnabled_Emergency(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		// Calling equals on the literal keeps a null flag from throwing; the same pattern repeats
		// in every check below.
		if(appGenericData!=null && "Y".equals(appGenericData.getFeatureEmergency())){
			return true;
		}
		return false;
	}

	public static boolean featureEnabled_LocationTracking(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		if(appGenericData!=null && "Y".equals(appGenericData.getFeatureLocTracking())){
			return true;
		}
		return false;
	}

	public static boolean featureEnabled_AppAuditing(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		if(appGenericData!=null && "Y".equals(appGenericData.getEnableAppAuditing())){
			return true;
		}
		return false;
	}
	
	public static boolean featureEnabled_Geofence(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		if(appGenericData!=null && "Y".equals(appGenericData.getFeatureGeofence())){
			return true;
		}
		return false;
	}
	
	public static boolean featureEnabled_VisitReporting(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		if(appGenericData!=null && "Y".equals(appGenericData.getFeatureVisitReporting())){
			return true;
		}
		return false;
	}
	
	public static boolean featureEnabled_Attendance(Context context){
		AppGenericData appGenericData = getAppConfigData(context);
		if(appGenericData!=null && "Y".equals(appGenericData.getFeatureAttendance())){
			return true;
		}
		return false;
	}

	
	/**
	 * The single lookup point for all checks; nothing is cached here, so each check reflects
	 * whatever PMLAppCache returns at that moment.
	 */
	private static AppGenericData getAppConfigData(Context context){
		return PMLAppCache.getCarrierConfig(context);
	}

}
