/*
 * Stores one carrier configuration record in a single SQLite table and copies it to and from an
 * AppGenericData object. onCreate builds the full table from TABLE_DDL, and onUpgrade adds columns
 * that older databases lack. createAppProperties inserts a row, getCarrierProperties reads the
 * first row back into a new AppGenericData, and deleteAppProperties clears the table. The update
 * methods set one or two columns on every row. Every method except onCreate and onUpgrade calls
 * openDBConnection first. Several take an optional SQLiteDatabase and fall back to the shared
 * handle from PMLAppDBUtil when it is null.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

public class CarrierConfigDBHandler extends CommonDBHandler {

	/**
	 * Prefix added to every error message this class logs, so log entries can be traced back to
	 * this handler.
	 */
	private static final String CLASS_ID = "CarrierConfigDBHandler";
	
	/**
	 * Public, so other code can refer to the table by this name rather than repeating the string.
	 */
	public static final String TABLE_NAME = "CARRIER_CONFIG";
	
	
	/**
	 * Full schema for new installs; it already includes the columns that onUpgrade adds to older
	 * tables. There is no primary key and no column default, so columns left out of an insert are
	 * NULL. By SQLite's type-affinity rules, LONG columns get NUMERIC affinity and FLOAT or DOUBLE
	 * columns get REAL affinity.
	 */
	private static final String TABLE_DDL = "CREATE TABLE "+ TABLE_NAME + " (ORGANIZATION_ID INTEGER,ORGANIZATION_TYPE TEXT"
		    + ",FACILITY_ID INTEGER,FACILITY_NAME TEXT,BUSINESS_PHONE TEXT,ALT_BUSINESS_PHONE TEXT,EMERGENCY_PHONE TEXT,DEBUG_MODE TEXT"
		    + ",MARKET_MEMBER TEXT,LINKED_CARRIER_NAME TEXT,FEATURE_XMPP TEXT,IS_HTTPS TEXT,SERVER_URL TEXT,FEATURE_EMERGENCY TEXT"
		    + ",CARRIER_ID INTEGER,CARRIER_PER_ID INTEGER,LOC_CAPTURE_FREQUENCY FLOAT,AUDIT_POSTING_FREQUENCY FLOAT"
		    + ",NW_PROVIDER_PREF TEXT,POSTING_PROTOCOL_PREF TEXT,SUBSCR_REPORTING TEXT,TRACK_START_HR INTEGER,TRACK_END_HR INTEGER"
		    + ",TRACK_START_MN INTEGER,TRACK_END_MN INTEGER,ENABLE_APP_AUDITING TEXT,USER_TYPE TEXT,LOGIN_ID TEXT,PASSWORD TEXT,CARRIER_ROUTE_NO TEXT"
		    + ",VEHICLE_ID INTEGER,LEARNING_MODE TEXT,ACT_CODE TEXT,ACT_START_TIME LONG,ACT_END_TIME LONG"
		    + ",IMAGE_CAPTURE_FREQ FLOAT,VIDEO_CAPTURE_FREQ FLOAT,REALTIME_MODE TEXT,COMMUNICATION_MODULE TEXT,CREATED_DATE LONG,LOC_CAPTURE_MIN_DIST FLOAT"
		    + ",REALTIME_UPLOADIMAGE TEXT,IMAGE_CAPTURE_START_EVENT TEXT,TIME_ZONE TEXT,PROXIMITY_ALERT_DISTANCE FLOAT,NO_OF_LOC_PER_MIN INTEGER"
		    + ",IMAGE_POSTING_FREQUENCY FLOAT,SPEED_REPORTING TEXT,LATEST_APP_VERSION TEXT,FEATURE_LOC_TRACKING TEXT,FEATURE_IMG_TRACKING TEXT,FEATURE_PICKUPDROP TEXT"
		    + ",FEATURE_PMTRECOVERY TEXT,FEATURE_VIDEO_TRACKING TEXT,FEATURE_GEOFENCE TEXT,GEO_FENCING_ALERT_DIST FLOAT,APP_REG_KEY TEXT"
		    + ",BUS_LAT DOUBLE,BUS_LNG DOUBLE,DATE_FORMAT TEXT,UNSCH_HALT_ALERT_TIME INTEGER,IMAGE_CAPTURE_CAMERA TEXT,SATURDAY_TRACKING TEXT,SUNDAY_TRACKING TEXT"
		    + ",FEATURE_INQUIRY TEXT,MAX_ALLOWED_SPEED INTEGER,ATTENDANCE_SECURED TEXT,PRODUCT_DROPDOWN_ID INTEGER,EMERGENCY_NOTIF_FREQ INTEGER"
		    + ",STOP_ON_POWER_CUT_OFF TEXT,FEATURE_VISIT_REPORTING TEXT,VISIT_PRODUCT_ID INTEGER,FEATURE_ORDER_MANAGEMENT TEXT"
		    + ",PICKUP_NOTIFICATION TEXT,DROP_NOTIFICATION TEXT,PROX_PICKUP_NOTIFICATION TEXT,PROX_DROP_NOTIFICATION TEXT,NO_SIGNAL_DURATION INTEGER"
		    + ",AUTO_TRIGGER_TRIP TEXT,FEATURE_ATTENDANCE TEXT,ATTENDANCE_TYPE TEXT,ATTENDANCE_DESP TEXT,ATTDN_IN_TIME_BY TEXT,BUSINESS_TYPE TEXT,REALTIME_MODE_ON_POWER TEXT"
		    + ",SHUTDOWN_ON_LIFECYCLE_END TEXT,CARRIER_PHONE_NO TEXT,PICKUP_END_NOTIFICATION TEXT,DROP_START_NOTIFICATION TEXT"
		    + ",PHOTO_WITH_ATTENDANCE TEXT,PICKUP_END_DELAY INTEGER,ONBOARD_PENDING_NOTIFICATION TEXT,ABSENT_SMS_ON_TRIP_START TEXT"
		    + ",NOTIFY_ON_SCHOOL_ATTENDANCE TEXT,NOTIFICATION_ON_POWER_CONNECT TEXT,PROXIMITY_ALGORITHM TEXT,LOCATION_ACCURACY INTEGER"
		    + ",DISTANCE_TO_START_DROP INTEGER,ALLOW_SUSPEND_TRACKING TEXT,IMG_UPLOAD_TYPE TEXT,EXCP_ATTN_NOTIFICATION TEXT,VEHICLE_NAME TEXT"
		    + ",IMAGE_CAPTURE_METHOD TEXT,ALLOWED_DELAY_TRIP_START INTEGER,IMAGE_COMPRESSION_TYPE TEXT,ALLOW_UI_ATTENDANCE TEXT,IMAGE_COMPRESSION_PERCENTAGE INTEGER"
		    + ",NO_SHOW_PROCESSING TEXT,TRIP_START_ON_ACCPT TEXT,ENABLE_ONBOARD_ATTN TEXT,FEATURE_CALL_ID TEXT,EXT_FILE_SERVER_URL TEXT"
		    + ",DEVICE_TYPE TEXT,VISIT_DIST_FEATURE TEXT,FRAME_RATE INTEGER,MOBILE_SERVER_NUMBER TEXT,ATTEN_DEVICE_TYPE TEXT"
		    + ",GEOFENCE_TYPE TEXT,LOC_POSTING_FREQUENCY FLOAT,USER_ID INTEGER,ATTENDANCE_DATA_VALIDATION TEXT)";
	
	
	public CarrierConfigDBHandler(Context ctx) {
		super(ctx);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database is first created, so any new column must also be added in
		// onUpgrade for existing installs.
		db.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each upgrade block is guarded on its own and they run in sequence. A database older than
		// all three thresholds therefore receives all five columns in this order, and one already
		// at DB_VERSION_05 receives only ATTENDANCE_DATA_VALIDATION.
		if(oldVersion < DB_VERSION_04) {
			execSQL(db, "ALTER TABLE "+ TABLE_NAME + " ADD ATTEN_DEVICE_TYPE TEXT");
			execSQL(db, "ALTER TABLE "+ TABLE_NAME + " ADD GEOFENCE_TYPE TEXT");
			execSQL(db, "ALTER TABLE "+ TABLE_NAME + " ADD LOC_POSTING_FREQUENCY FLOAT");
		}
		
		if(oldVersion < DB_VERSION_05) {
			execSQL(db, "ALTER TABLE "+ TABLE_NAME + " ADD USER_ID INTEGER");
		}
		if(oldVersion < DB_VERSION_06) {
			// The 'N' default only exists on tables upgraded through this path; tables built by
			// TABLE_DDL have no default for this column.
			execSQL(db, "ALTER TABLE "+ TABLE_NAME + " ADD ATTENDANCE_DATA_VALIDATION TEXT DEFAULT 'N'");
		}
	}
	
	/**
	 * Returns null when the table has no rows or no cursor is produced, otherwise a new
	 * AppGenericData filled from the first row. Any exception during the read is caught and
	 * logged, not rethrown, even though SQLException is declared. Uses the caller's database when
	 * db is non-null, otherwise the shared one from PMLAppDBUtil.
	 */
	public AppGenericData getCarrierProperties(SQLiteDatabase db) throws SQLException {
	    
		Cursor carrierPropCursor  = null;
        AppGenericData retGenericData = null;
        try {
            openDBConnection();
            String sql = "SELECT * FROM " + TABLE_NAME + ";";
            // A non-null db lets a caller that already holds a database handle run the query on
            // that handle.
            if(db!= null) {
            	carrierPropCursor  = db.rawQuery(sql, null);
            }else {
            	carrierPropCursor  = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(sql, null);
            }
           
            // An empty table leaves retGenericData null, which callers receive as "no
            // configuration stored".
            if (carrierPropCursor != null && carrierPropCursor.getCount() > 0) {
            	retGenericData = new AppGenericData();
                // The query has no ORDER BY, so if several rows exist, which one comes first is up
                // to SQLite; only that one row is read.
                carrierPropCursor.moveToFirst();
                // getColumnIndex returns -1 for a column the table lacks, and the getter then
                // throws. The catch below logs this and still returns the object with only the
                // fields set so far.
                retGenericData.setOrganizationId(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("ORGANIZATION_ID")));
                retGenericData.setOrganizationType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ORGANIZATION_TYPE")));
                retGenericData.setFacilityId(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("FACILITY_ID")));
                retGenericData.setFacilityName(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FACILITY_NAME")));
                retGenericData.setBusinessPhone(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("BUSINESS_PHONE")));
                retGenericData.setAlternateBusinessPhone(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ALT_BUSINESS_PHONE")));
                retGenericData.setDebugMode(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("DEBUG_MODE")));
                
                retGenericData.setFeatureEmergency(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FEATURE_EMERGENCY")));
                retGenericData.setEmergencyContact(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("EMERGENCY_PHONE")));
                retGenericData.setLinkedCarrierName(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("LINKED_CARRIER_NAME")));
                retGenericData.setIsHttps(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("IS_HTTPS")));
                retGenericData.setServerUrl(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("SERVER_URL")));
                 
                
                // Tracking window stored as separate hour and minute integers, e.g. start 7:30 is
                // stored as TRACK_START_HR 7 and TRACK_START_MN 30.
                retGenericData.setStartTrackHr(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("TRACK_START_HR")));
                retGenericData.setStartTrackMin(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("TRACK_START_MN")));
                retGenericData.setEndTrackHr(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("TRACK_END_HR")));
                retGenericData.setEndTrackMin(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("TRACK_END_MN")));
                retGenericData.setSubscrReporting(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("SUBSCR_REPORTING")));
                
                
                
                retGenericData.setCarrierId(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("CARRIER_ID")));
                retGenericData.setCarrierPersonId(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("CARRIER_PER_ID")));
                retGenericData.setLocCaptureFreq(carrierPropCursor.getFloat(carrierPropCursor.getColumnIndex("LOC_CAPTURE_FREQUENCY")));
                
            	retGenericData.setNwProviderPref(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("NW_PROVIDER_PREF")));
            	retGenericData.setPostingProtocolPref(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("POSTING_PROTOCOL_PREF")));
            	
            	retGenericData.setEnableAppAuditing(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ENABLE_APP_AUDITING")));
            	
                retGenericData.setAppLoginId(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("LOGIN_ID")));
                retGenericData.setAppPassword(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("PASSWORD")));
                
                retGenericData.setUserType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("USER_TYPE")));
                
                retGenericData.setActCode(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ACT_CODE")));
                retGenericData.setActStartTime(carrierPropCursor.getLong(carrierPropCursor.getColumnIndex("ACT_START_TIME")));
                retGenericData.setActEndTime(carrierPropCursor.getLong(carrierPropCursor.getColumnIndex("ACT_END_TIME")));
                
                retGenericData.setAudPostingFreq(carrierPropCursor.getFloat(carrierPropCursor.getColumnIndex("AUDIT_POSTING_FREQUENCY")));
                retGenericData.setLocCaptureMinDist(carrierPropCursor.getFloat(carrierPropCursor.getColumnIndex("LOC_CAPTURE_MIN_DIST")));
                retGenericData.setTimeZoneProp(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("TIME_ZONE")));
                
                retGenericData.setNoOfLocPMinForRealTime(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("NO_OF_LOC_PER_MIN")));
                retGenericData.setFeatureLocTracking(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FEATURE_LOC_TRACKING")));
                retGenericData.setDateTimeFormat(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("DATE_FORMAT")));
                
                retGenericData.setFeatureGeofence(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FEATURE_GEOFENCE")));
                retGenericData.setAppRegKey(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("APP_REG_KEY")));
                
                retGenericData.setBusLat(carrierPropCursor.getDouble(carrierPropCursor.getColumnIndex("BUS_LAT")));
                retGenericData.setBusLng(carrierPropCursor.getDouble(carrierPropCursor.getColumnIndex("BUS_LNG")));
                
                retGenericData.setSaturdayTracking(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("SATURDAY_TRACKING")));
                retGenericData.setSundayTracking(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("SUNDAY_TRACKING")));
                
                retGenericData.setEmNotifFrequency(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("EMERGENCY_NOTIF_FREQ")));
                retGenericData.setFeatureVisitReporting(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FEATURE_VISIT_REPORTING")));
                retGenericData.setFeatureAttendance(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("FEATURE_ATTENDANCE")));
                retGenericData.setAttendanceType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ATTENDANCE_TYPE")));
                retGenericData.setAttdnInTimeBy(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ATTDN_IN_TIME_BY")));
                
                retGenericData.setCarrierPhoneNo(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("CARRIER_PHONE_NO")));
                
                retGenericData.setLocationAccuracy(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("LOCATION_ACCURACY")));
                retGenericData.setImageUploadType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("IMG_UPLOAD_TYPE")));
                
                // The EXT_FILE_SERVER_URL column maps to the fileProcessingUrl property, the same
                // value that updateFileProcessingUrl writes.
                retGenericData.setFileProcessingUrl(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("EXT_FILE_SERVER_URL")));
                
                // These five columns come from the onUpgrade blocks; reading them on a table that
                // was never upgraded hits the -1 column-index case above.
                retGenericData.setAttendDeviceType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ATTEN_DEVICE_TYPE")));
                retGenericData.setGeofenceType(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("GEOFENCE_TYPE")));
                retGenericData.setLocPostingFreq(carrierPropCursor.getFloat(carrierPropCursor.getColumnIndex("LOC_POSTING_FREQUENCY")));
                retGenericData.setUserId(carrierPropCursor.getInt(carrierPropCursor.getColumnIndex("USER_ID")));
                // Columns such as REALTIME_MODE, CARRIER_ROUTE_NO, ATTENDANCE_DESP and
                // CREATED_DATE are not copied here, so values set by the update methods for them
                // are not returned by this method.
                retGenericData.setAttnDataValidation(carrierPropCursor.getString(carrierPropCursor.getColumnIndex("ATTENDANCE_DATA_VALIDATION")));
                
            }
        } catch (Exception e) {
            // Logs a localized message with the class prefix; the method then returns whatever
            // retGenericData holds: null, or a partially filled object.
            AppLoggingUtility.logError(context, e, CLASS_ID  + ": "+ AndroidAppUtil.getString(context, R.string.errorReadingTechProp));
            
        } finally{
        	// Only the cursor is handed back here; unlike the other methods, this one does not
        	// call closeDBConnection.
        	releaseResources(carrierPropCursor);
        }
        return retGenericData;
    }
	

    /**
     * Inserts one new row built from commonProps and returns the new row id. SQLiteDatabase.insert
     * returns -1 when the insert fails. There is no catch, so exceptions, including one from a
     * null commonProps, reach the caller after the connection is closed.
     */
    public long createAppProperties(AppGenericData commonProps, SQLiteDatabase db) {
        // Stays -1 if an exception is thrown before the insert assigns it.
        long result = -1;
        try {
            openDBConnection();
            // Writes the same 55 columns that getCarrierProperties reads back, so a field added to
            // one should be added to the other, as well as to TABLE_DDL and onUpgrade.
            ContentValues contentValues = new ContentValues();
            contentValues.put("ORGANIZATION_ID", commonProps.getOrganizationId());
            contentValues.put("ORGANIZATION_TYPE", commonProps.getOrganizationType());
            contentValues.put("FACILITY_ID", commonProps.getFacilityId());
            contentValues.put("FACILITY_NAME", commonProps.getFacilityName());
            contentValues.put("BUSINESS_PHONE", commonProps.getBusinessPhone());
            contentValues.put("ALT_BUSINESS_PHONE", commonProps.getAlternateBusinessPhone());
            contentValues.put("DEBUG_MODE", commonProps.getDebugMode());
            
            contentValues.put("FEATURE_EMERGENCY", commonProps.getFeatureEmergency());
            contentValues.put("EMERGENCY_PHONE", commonProps.getEmergencyContact());
            contentValues.put("LINKED_CARRIER_NAME", commonProps.getLinkedCarrierName());
            contentValues.put("IS_HTTPS", commonProps.getIsHttps());
            contentValues.put("SERVER_URL", commonProps.getServerUrl());
            contentValues.put("CARRIER_ID", commonProps.getCarrierId());
            contentValues.put("CARRIER_PER_ID", commonProps.getCarrierPersonId());
            contentValues.put("LOC_CAPTURE_FREQUENCY", commonProps.getLocCaptureFreq());
            contentValues.put("NW_PROVIDER_PREF", commonProps.getNwProviderPref());
            contentValues.put("POSTING_PROTOCOL_PREF", commonProps.getPostingProtocolPref());
            contentValues.put("SUBSCR_REPORTING", commonProps.getSubscrReporting());
            contentValues.put("TRACK_START_HR", commonProps.getStartTrackHr());
            contentValues.put("TRACK_START_MN", commonProps.getStartTrackMin());
            contentValues.put("TRACK_END_HR", commonProps.getEndTrackHr());
            contentValues.put("TRACK_END_MN", commonProps.getEndTrackMin());
            contentValues.put("ENABLE_APP_AUDITING", commonProps.getEnableAppAuditing());
            contentValues.put("LOGIN_ID", commonProps.getAppLoginId());
            contentValues.put("PASSWORD", commonProps.getAppPassword());
            contentValues.put("USER_TYPE", commonProps.getUserType());
            contentValues.put("ACT_CODE", commonProps.getActCode());
            // Activation start and end times go into columns declared LONG, which hold them as
            // integers.
            contentValues.put("ACT_START_TIME", commonProps.getActStartTime());
            contentValues.put("ACT_END_TIME", commonProps.getActEndTime());
            contentValues.put("AUDIT_POSTING_FREQUENCY", commonProps.getAudPostingFreq());
            contentValues.put("LOC_CAPTURE_MIN_DIST", commonProps.getLocCaptureMinDist());
            contentValues.put("TIME_ZONE", commonProps.getTimeZoneProp());
            contentValues.put("NO_OF_LOC_PER_MIN", commonProps.getNoOfLocPMinForRealTime());
            contentValues.put("FEATURE_LOC_TRACKING", commonProps.getFeatureLocTracking());
            contentValues.put("FEATURE_GEOFENCE", commonProps.getFeatureGeofence());
            contentValues.put("DATE_FORMAT", commonProps.getDateTimeFormat());
            contentValues.put("APP_REG_KEY", commonProps.getAppRegKey());
            contentValues.put("BUS_LAT", commonProps.getBusLat());
            contentValues.put("BUS_LNG", commonProps.getBusLng());
            contentValues.put("SATURDAY_TRACKING", commonProps.getSaturdayTracking());
            contentValues.put("SUNDAY_TRACKING", commonProps.getSundayTracking());
            contentValues.put("EMERGENCY_NOTIF_FREQ", commonProps.getEmNotifFrequency());
            contentValues.put("FEATURE_VISIT_REPORTING", commonProps.getFeatureVisitReporting());
            contentValues.put("FEATURE_ATTENDANCE", commonProps.getFeatureAttendance());
            contentValues.put("ATTENDANCE_TYPE", commonProps.getAttendanceType());
            contentValues.put("ATTDN_IN_TIME_BY", commonProps.getAttdnInTimeBy());
            
            contentValues.put("CARRIER_PHONE_NO", commonProps.getCarrierPhoneNo());
            
            contentValues.put("LOCATION_ACCURACY", commonProps.getLocationAccuracy());
            contentValues.put("IMG_UPLOAD_TYPE", commonProps.getImageUploadType());
            
            contentValues.put("EXT_FILE_SERVER_URL", commonProps.getFileProcessingUrl());
            contentValues.put("ATTEN_DEVICE_TYPE", commonProps.getAttendDeviceType());
            contentValues.put("GEOFENCE_TYPE", commonProps.getGeofenceType());
            contentValues.put("LOC_POSTING_FREQUENCY", commonProps.getLocPostingFreq());
            contentValues.put("USER_ID", commonProps.getUserId());
            // ContentValues keeps a null value as an explicit NULL, so a null getter result
            // overrides the 'N' default on upgraded tables.
            contentValues.put("ATTENDANCE_DATA_VALIDATION", commonProps.getAttnDataValidation());
            
            // This adds a row alongside any existing one; deleteAppProperties is the only method
            // here that removes rows.
            if(db == null) {
            	result = PMLAppDBUtil.getInstance(context).getDabase().insert(TABLE_NAME, null, contentValues);
            }else {
            	result = db.insert(TABLE_NAME, null, contentValues);
            }
            
        } finally {
            // The close runs on both success and failure, balancing openDBConnection.
            closeDBConnection();
        }
        return result;
    }
	
	/**
     * Deletes the stored carrier configuration.
     * 
     * @return number of deleted rows
     */
    public long deleteAppProperties() {
        // Stays 0 if delete throws; the exception then propagates after closeDBConnection.
        long result = 0;
        try {
            openDBConnection();
            // A null where clause removes every row, and SQLiteDatabase.delete then returns the
            // number of rows removed, e.g. 1 for a single stored configuration.
            result = PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
        } finally {
            closeDBConnection();
        }
        return result;
    }
    
	/**
	 * Sets REALTIME_MODE on every row. Failures are only logged, so the caller gets no sign that
	 * the update did not apply.
	 */
	public void updateRealtimeMode(String modeStr) {
		try {
			openDBConnection();
			// No WHERE clause: the statement updates all rows, which matches treating the table as
			// a single configuration record. On an empty table nothing changes.
			String updateStr = "UPDATE " + TABLE_NAME + " SET REALTIME_MODE = ?;";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{modeStr});
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating realtimemode state");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Stores the server time in CREATED_DATE.
	 * @param serverTime
	 */
	public void updateServerTime(long serverTime) {
		try {
			openDBConnection();
			// The long is put straight into the SQL text, e.g. serverTime 12345 gives "UPDATE
			// CARRIER_CONFIG SET CREATED_DATE =12345;". CREATED_DATE is not read back by
			// getCarrierProperties.
			String updateStr = "UPDATE " + TABLE_NAME + " SET CREATED_DATE =" + serverTime + ";";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating realtimemode state");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Stores appId in APP_REG_KEY on every row; getCarrierProperties returns it as appRegKey.
	 * Errors are logged only.
	 */
	public void saveAppRegistrationId(String appId) {
		try {
			openDBConnection();
			// A bound ? parameter passes the string as a value, so quotes inside appId cannot
			// change the statement.
			String updateStr = "UPDATE " + TABLE_NAME + " SET APP_REG_KEY = ?;";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{appId});
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating APP_REG_KEY");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Writes CARRIER_ROUTE_NO on every row, a column that createAppProperties leaves NULL and
	 * getCarrierProperties does not read.
	 */
	public void saveRouteNo4Carrier(String routeNo) {
		try {
			openDBConnection();
			String updateStr = "UPDATE " + TABLE_NAME + " SET CARRIER_ROUTE_NO = ?;";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{routeNo});
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating CARRIER_ROUTE_NO");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Replaces PASSWORD on every row with the given value, bound as a parameter;
	 * getCarrierProperties returns it as appPassword.
	 */
	public void updatePassword(String password) {
		try {
			openDBConnection();
			String updateStr = "UPDATE " + TABLE_NAME + " SET PASSWORD = ?;";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{password});
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating realtimemode state");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * 
	 * @param attendanceType
	 * @param attnDesp
	 */
	public void updateAttendanceType(String attendanceType, String attnDesp) {
		try {
			openDBConnection();
			String updateStr = "UPDATE " + TABLE_NAME + " SET ATTENDANCE_TYPE = ?, ATTENDANCE_DESP = ?;";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{attendanceType, attnDesp});
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating attendance type");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Updating the File processing url
	 * 
	 * @param url
	 */
	public void updateFileProcessingUrl(SQLiteDatabase db, String url) {
		try {
			openDBConnection();
			String updateStr = "UPDATE " + TABLE_NAME + " SET EXT_FILE_SERVER_URL = ?;";
			if(db!= null) {
				db.execSQL(updateStr, new Object[]{url});
			}else {
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr, new Object[]{url});
			}
			
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating updateFileProcessingUrl state");
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * 
	 * @param locAccuracy
	 */
	public void updateLocationAccuracy(int locAccuracy) {
		try {
			openDBConnection();
			String updateStr = "UPDATE " + TABLE_NAME + " SET LOCATION_ACCURACY =" + locAccuracy + ";";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(updateStr);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": Error while updating realtimemode state");
		} finally {
			closeDBConnection();
		}
	}

}
