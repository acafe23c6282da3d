/*
 * Keeps the app state as a row of APP_STATE_DATA in the database reached through PMLAppDBUtil.
 * createAppState inserts the row and getAppState maps the first row back to an AppState. The
 * update methods go through updateColNumber or updateColString, which rewrite one column on every
 * row because they have no WHERE clause. Each data method opens the connection through
 * CommonDBHandler and, in a finally block, either closes it or hands the cursor to
 * releaseResources. Insert and update failures are logged and swallowed, while getAppState and
 * deleteAppState let exceptions reach the caller.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.AppState;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.Date;

/**
 * This class is used to handle the database operation for the entity APP_STATE_DATA
 * table. It will provide methods for reading, writing, updating and deleting the rows in the AppState
 * table. 
 */
public class AppStateDBHandler extends CommonDBHandler {
	
	private static final String CLASS_ID = AppStateDBHandler.class.getSimpleName();
	public static final String TABLE_NAME = "APP_STATE_DATA";
	
	/**
	 * onCreate runs this DDL unchanged on a new database, so it must list every column. Databases
	 * created before DB_VERSION_03 get CURRENT_APP_VERSION_CODE only through the ALTER in
	 * onUpgrade, so a further column would need the same pair of changes. There is no key, so
	 * nothing stops a second row from being inserted.
	 */
	private static final String TABLE_DDL = "CREATE TABLE "+TABLE_NAME+
											" ("
											+ "TRIP_ID INTEGER," 
											+ "CAMERA_ID INTEGER," 
											+ "APP_STATE TEXT," 
											+ "EVENT_STATE INTEGER," 
											+ "ROUTE_POINT_LAST_SEQ INTEGER," 
											+ "LAST_CAP_LOC LONG," 
											+ "LAST_CAP_LAT DOUBLE," 
											+ "LAST_CAP_LNG DOUBLE," 
											+ "LAST_CAP_ACCURACY FLOAT," 
											+ "LAST_CAP_NO_OF_SAT INTEGER," 
											+ "LAST_CAP_PROVIDER TEXT," 
											+ "LAST_CAP_RESTART_TIME LONG," 
											+ "LAST_NON_ZERO_SPEED_LOC_TIME LONG," 
											+ "HALT_ALERT_SENT_STATUS TEXT," 
											+ "ROUTE_GEOFENCE_STATUS TEXT," 
											+ "APP_VERSION_CHANGED TEXT," 
											+ "GEOFENCE_FAIL_TIME LONG,"
											+ "PROVIDER_DISABLE_STATUS TEXT,"
											+ "INTERNET_USAGE_START LONG,"
											+ "INTERNET_USAGE_UNSENT LONG,"
											+ "INTERNET_USAGE_BASE LONG,"
											+ "NETWORK_PROVIDER_DISABLE_STATUS TEXT,"
											+ "CREATED_DATE LONG,"
											+ "APPWATCH_SERVICE_COUNTER INTEGER,"
											+ "BATTERY_NOTIF_SENT_TIME LONG,"
											+ "EMERGENCY_IN_PROGRESS TEXT," 
											+ "POWER_DISCONNECT_TIME LONG," 
											+ "CURRENT_ROUTE_ID INTEGER," 
											+ "ADHOC_IMAGE_CAPTURE_COUNT INTEGER," 
											+ "PICKUP_DROP_ACTION_TIME LONG," 
											+ "LAST_RESTART_TIME_INT_UNVLBL LONG," 
											+ "LAST_INT_AVLBL_TIME LONG," 
											+ "DEV_RESTART_NO_LOC LONG," 
											+ "SHOW_HELP TEXT," 
											+ "ATTENDANT_PHONE_NO TEXT," 
											+ "ON_POWER_NOTF_SENT_TIME LONG," 
											+ "IS_TRACKING_SUSPENDED TEXT," 
											+ "NOTIFICATION_SOUND TEXT," 
											+ "LAST_XMPP_MSG_TIME LONG," 
											+ "LAST_XMPP_MSG TEXT," 
											+ "IMAGE_FAILURE_COUNT INTEGER," 
											+ "LAST_LOC_ID LONG," 
											+ "LAST_TRP_ACCPT_NOTIF_TIME LONG," 
											+ "FIRST_TRIP_TIME LONG," 
											+ "LAST_AUDIT_SENT_TIME LONG," 
											+ "PICKUP_END_TRIGGER_TIME LONG," 
											+ "POWER_BTN_EMERGENCY TEXT," 
											+ "LAST_LOC_SPEED FLOAT," 
											+ "LAST_ATTN_TIME LONG," 
											+ "DRIVER_MODE TEXT," 
											+ "PWD_ENCRYPTED TEXT,"
											+ "TRIP_BASE_LAT DOUBLE," 
                                            + "TRIP_BASE_LNG DOUBLE,"
                                            + "ONGOING_VISIT LONG,"
                                            + "SPEED_ALERT_SENT_STATUS TEXT,"
                                            + "CURRENT_APP_VERSION_CODE INTEGER"
											+ ")";

	public AppStateDBHandler(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {		
        // Runs only when upgrading from a version below DB_VERSION_03, for example 2 to 3, adding
        // the one column that getAppState reads. Upgrades starting at DB_VERSION_03 or above leave
        // the table untouched.
        if(oldVersion < DB_VERSION_03) {
			execSQL(database, "ALTER TABLE "+TABLE_NAME+" ADD CURRENT_APP_VERSION_CODE INTEGER");
        } 
	}
	
	/**
	 * Creates the app state row in the database.
	 * 
	 * @param appState
	 */
	public void createAppState(AppState appState ) {
		try {
			openDBConnection();
			Date now = new Date();
			long nowMillis = now.getTime();
			ContentValues colValues = new ContentValues();
			// The registration key is stored in the column named APP_STATE, the same mapping used
			// by getAppState and updateAppRegKey.
			colValues.put("APP_STATE", appState.getAppRegKey());
			colValues.put("LAST_CAP_LOC", appState.getLastLocTime());
			colValues.put("LAST_CAP_LAT", appState.getLastLocLat());
			colValues.put("LAST_CAP_LNG", appState.getLastLocLng());
			colValues.put("LAST_CAP_ACCURACY", appState.getLastLocAccuracy());
			colValues.put("LAST_CAP_NO_OF_SAT", appState.getLastLocNoOfSat());
			colValues.put("LAST_CAP_PROVIDER", appState.getLastLocProvider());
			colValues.put("LAST_CAP_RESTART_TIME", appState.getLastLocRestartTime());
			colValues.put("APP_VERSION_CHANGED", appState.getAppVersionChanged());
			colValues.put("PROVIDER_DISABLE_STATUS", appState.getProviderDisableStatus());
			colValues.put("NETWORK_PROVIDER_DISABLE_STATUS", appState.getNetworkProviderDisableStatus());
			// CREATED_DATE is stamped with the insert time in epoch milliseconds rather than taken
			// from appState.
			colValues.put("CREATED_DATE", nowMillis);
			colValues.put("EMERGENCY_IN_PROGRESS", appState.getEmergencyInProgress());
			colValues.put("NOTIFICATION_SOUND", appState.getNotificationSound());
			// A new row always starts in driver mode "N", whatever appState holds. Columns not put
			// here, such as TRIP_ID or GEOFENCE_FAIL_TIME, start as NULL.
			colValues.put("DRIVER_MODE", "N");
			colValues.put("PWD_ENCRYPTED", appState.getPwdEncrypted());
            colValues.put("CURRENT_APP_VERSION_CODE", appState.getCurrentAppVersionCode());
			// The insert does not check for an existing row. Calling this twice leaves two rows:
			// getAppState reads only the first, while every update method changes both.
			PMLAppDBUtil.getInstance(context).getDabase().insert(TABLE_NAME, null, colValues);
		} catch(Exception ex){
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": " 
					+ AndroidAppUtil.getString(context, R.string.errorCreatingAppState));
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Reads the first row from the table and returns the object. If nothing is
	 * found returns NULL
	 */
	public AppState getAppState() {
		Cursor c = null;
		AppState appState = null;
		
		try {
			openDBConnection();
			// With no WHERE or ORDER BY, this relies on the table holding a single row; if there
			// are several, the first row the cursor yields is used.
			String sql = "SELECT * FROM "+TABLE_NAME ;
			c = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(sql, null);
			// An empty table leaves appState null, which is the documented "not found" result.
			if (c.moveToFirst()) {
				appState = new AppState();
				// Only the columns written by createAppState are mapped back. Values stored by
				// other methods, such as BATTERY_NOTIF_SENT_TIME, GEOFENCE_FAIL_TIME or
				// LAST_LOC_SPEED, are not read here.
				appState.setAppRegKey(c.getString(c.getColumnIndex("APP_STATE")));
				appState.setLastLocTime(c.getLong(c.getColumnIndex("LAST_CAP_LOC")));
				appState.setAppVersionChanged(c.getString(c.getColumnIndex("APP_VERSION_CHANGED")));
				appState.setLastLocTime(c.getLong(c.getColumnIndex("LAST_CAP_LOC")));
				appState.setLastLocLat(c.getDouble(c.getColumnIndex("LAST_CAP_LAT")));
				appState.setLastLocLng(c.getDouble(c.getColumnIndex("LAST_CAP_LNG")));
				appState.setLastLocAccuracy(c.getFloat(c.getColumnIndex("LAST_CAP_ACCURACY")));
				appState.setLastLocNoOfSat(c.getInt(c.getColumnIndex("LAST_CAP_NO_OF_SAT")));
				appState.setLastLocProvider(c.getString(c.getColumnIndex("LAST_CAP_PROVIDER")));
				appState.setLastLocRestartTime(c.getLong(c.getColumnIndex("LAST_CAP_RESTART_TIME")));
				appState.setProviderDisableStatus(c.getString(c.getColumnIndex("PROVIDER_DISABLE_STATUS")));
				appState.setNetworkProviderDisableStatus(c.getString(c.getColumnIndex("NETWORK_PROVIDER_DISABLE_STATUS")));
				appState.setEmergencyInProgress(c.getString(c.getColumnIndex("EMERGENCY_IN_PROGRESS")));
				appState.setNotificationSound(c.getString(c.getColumnIndex("NOTIFICATION_SOUND")));
				appState.setPwdEncrypted(c.getString(c.getColumnIndex("PWD_ENCRYPTED")));
				appState.setCurrentAppVersionCode(c.getInt(c.getColumnIndex("CURRENT_APP_VERSION_CODE")));
			}
		} finally {
			// There is no catch, so a query failure propagates to the caller after the cursor is
			// passed to releaseResources.
			releaseResources(c);
		}	
		return appState; 
	}

	public void updateAppRegKey(String value){
		updateColString("APP_STATE", value);
	}
	
	public void updateBatteryNotificationSentTime(long value){
		updateColNumber("BATTERY_NOTIF_SENT_TIME", value);
	}
	
	public void updateNotificationSoundSetting(String value){
		updateColString("NOTIFICATION_SOUND", value);
	}
	
	public void updateEmmergencyState(String value){
		updateColString("EMERGENCY_IN_PROGRESS", value);
	}
	
	public void updateNetworkProviderDisableStatus(String value){
		updateColString("NETWORK_PROVIDER_DISABLE_STATUS", value);
	}
	
	public void updateGeofenceFailTime(long value){
		updateColNumber("GEOFENCE_FAIL_TIME", value);
	}
	
	public void updateAppVersionChangedStatus(String value){
		updateColString("APP_VERSION_CHANGED", value);
	}	
	
	/**
	 * @param locData
	 */
	public void updateLastLoc(LocationData locData){
		try {
			openDBConnection();
			// Numeric fields are concatenated straight into the SQL text, so a latitude of 12.5
			// yields "LAST_CAP_LAT = 12.5". The provider is bound as the single ? parameter. Like
			// the column helpers, this updates every row.
			String sql = "UPDATE "+TABLE_NAME 
						+" SET LAST_CAP_LOC = "+locData.getCreatedTime().getTime()
						+" , LAST_CAP_LAT = "+locData.getLattitude()
						+" , LAST_CAP_LNG = "+locData.getLongitude()
						+", LAST_CAP_ACCURACY = "+locData.getAccuracy()
						+", LAST_CAP_NO_OF_SAT = "+locData.getNoOfSatUsed()
						+", LAST_LOC_SPEED = "+locData.getSpeed()
						+", LAST_CAP_PROVIDER = ?";
			// String.valueOf turns a null provider into the text "null" rather than SQL NULL. A
			// null created time throws while the SQL string is being built, and the catch logs it.
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql, new Object[]{String.valueOf(locData.getProvider())});
		} catch(Exception ex){
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error in updating last location time");
		} finally {
			closeDBConnection();
		}
	}
	
	public void updateLastLocRestartTime(){
		// Stamps the current time in epoch milliseconds, so the caller passes no value.
		updateColNumber("LAST_CAP_RESTART_TIME", new Date().getTime());
	}
	
	public void updateLastLocProvider(String value){
		updateColString("LAST_CAP_PROVIDER", value);
	}
	
	/**
	 * Writes one numeric column on every row. Int values widen to long, so
	 * updateAppVersionCode(42) runs "UPDATE APP_STATE_DATA SET CURRENT_APP_VERSION_CODE = 42".
	 * colName is joined into the SQL, so it must be an existing column of this table.
	 */
	private void updateColNumber(String colName, long colValue){
		try {
			openDBConnection();
			String sql = "UPDATE "+TABLE_NAME +" SET "+colName+" = "+colValue;
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql);
		} catch(Exception ex){
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error occured updating value for " + colName);
		} finally {
			closeDBConnection();
		}
	}

	private void updateColString(String colName, String colValue){
		try {
			openDBConnection();
			String sql = "UPDATE "+TABLE_NAME +" SET "+colName+" = ?";
			// The value is bound as a parameter. String.valueOf stores a null argument as the text
			// "null", so these setters cannot reset a column to NULL.
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql, new Object[]{String.valueOf(colValue)});
		} catch(Exception ex){
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error occured updating value for " + colName);
		} finally {
			closeDBConnection();
		}
	}	
	
	public void deleteAppState() {
		try{
			openDBConnection();
			// A null where clause removes every row. There is no catch, so failures propagate
			// after the connection is closed.
			PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
		} finally {
			closeDBConnection();
		}
	}

    public void updateAppVersionCode(int value){
        updateColNumber("CURRENT_APP_VERSION_CODE", value);
    }

	public void updatePwdEncryptedState(String state) {
		updateColString("PWD_ENCRYPTED", state);
	}
}
