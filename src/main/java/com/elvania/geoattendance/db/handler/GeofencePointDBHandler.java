/*
 * Keeps a local SQLite table of geofence points, each row holding a point's coordinates, radius,
 * notification texts, latest transition status and time, a registration flag and a name. Rows are
 * written whole from a GeofencePointData. They are read back into GeofencePointData objects by
 * full scan or by point id, and patched column by column when a transition or registration change
 * is recorded. Most methods call openDBConnection() first and then take the shared database from
 * PMLAppDBUtil; reads finish with releaseResources(cursor) and writes with closeDBConnection().
 * createRecord, updateRecord and deleteExcludedPoints take the database without opening or closing
 * a connection, so they use whatever connection state the caller has set up.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;

public class GeofencePointDBHandler extends CommonDBHandler {

	private static final String CLASS_ID = "GeofencePointDBHandler";
	public static final String TABLE_NAME = "GEOFENCE_POINT";
	/**
	 * POINT_ID has no primary key or unique constraint, so createRecord can store the same id
	 * twice and updateRecord then touches every row sharing it; END_POINT is filled from the data
	 * object's status value.
	 */
	private static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME
			+ " (POINT_ID " + "INTEGER,LATTITUDE DOUBLE,"
			+ "LONGITUDE DOUBLE," + "RADIUS TEXT,NOTIFICATION_IN TEXT,"
			+ "NOTIFICATION_OUT TEXT,"
			+ "TRANSITION_STATUS INTEGER,IS_REGISTERED TEXT,"
			+ "TRANSITION_TIME LONG,"
			+ "GEOFENCE_NAME TEXT,"
			+ "END_POINT TEXT)";

	public GeofencePointDBHandler(Context pContext) {
		super(pContext);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DDL);
	}

	/**
	 * An empty onUpgrade leaves this table as it is when the database version changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A null where clause makes delete remove every row and return how many were removed; the
	 * connection is closed even if delete throws, and the exception then reaches the caller.
	 */
	public long deleteGeofencePoints() {
		long deletedCount = 0;
		SQLiteDatabase db = null;
		try {
			openDBConnection();
			db = PMLAppDBUtil.getInstance(context).getDabase();
			// Delete all
			deletedCount = db.delete(TABLE_NAME, null, null);
		} finally {
			closeDBConnection();
		}
		return deletedCount;
	}

	/**
	 * Maps each GeofencePointData field to its column and inserts one row; SQLiteDatabase.insert
	 * reports failure by returning -1 rather than throwing, and that result is not returned here.
	 */
	public void createRecord(GeofencePointData geofencePointData) {
		SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
		ContentValues values = new ContentValues();
		values.put("POINT_ID", geofencePointData.getPointId());
		values.put("LATTITUDE", geofencePointData.getLattitude());
		values.put("LONGITUDE", geofencePointData.getLongitude());
		values.put("RADIUS", geofencePointData.getGeofenceRadius());
		values.put("NOTIFICATION_IN", geofencePointData.getNotificationIn());
		values.put("NOTIFICATION_OUT", geofencePointData.getNotificationOut());
		values.put("TRANSITION_STATUS", geofencePointData.getTransitionState());
		values.put("IS_REGISTERED", geofencePointData.getIsRegistered());
		values.put("TRANSITION_TIME", geofencePointData.getTransitionTime());
		values.put("GEOFENCE_NAME", geofencePointData.getGeofenceName());
		values.put("END_POINT", geofencePointData.getStatus());
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Rewrites all columns, POINT_ID included, of every row whose POINT_ID equals the object's id,
	 * and returns the number of rows changed, which is 0 when no row has that id.
	 */
	public int updateRecord(GeofencePointData geofencePointData) {
		SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
		ContentValues values = new ContentValues();
		values.put("POINT_ID", geofencePointData.getPointId());
		values.put("LATTITUDE", geofencePointData.getLattitude());
		values.put("LONGITUDE", geofencePointData.getLongitude());
		values.put("RADIUS", geofencePointData.getGeofenceRadius());
		values.put("NOTIFICATION_IN", geofencePointData.getNotificationIn());
		values.put("NOTIFICATION_OUT", geofencePointData.getNotificationOut());
		values.put("TRANSITION_STATUS", geofencePointData.getTransitionState());
		values.put("IS_REGISTERED", geofencePointData.getIsRegistered());
		values.put("TRANSITION_TIME", geofencePointData.getTransitionTime());
		values.put("GEOFENCE_NAME", geofencePointData.getGeofenceName());
		values.put("END_POINT", geofencePointData.getStatus());

		return db.update(TABLE_NAME, values,
				"POINT_ID=" + geofencePointData.getPointId(), null);
	}

	/**
	 * Reads every row into a new GeofencePointData. Any Throwable is reported to Crashlytics and
	 * logged rather than thrown, so the caller gets the points collected before the failure, or an
	 * empty list.
	 */
	public ArrayList<GeofencePointData> getGeofencePointsFromDB() {
		String selectQuery = "SELECT  * FROM " + TABLE_NAME;

		Cursor cur = null;
		ArrayList<GeofencePointData> geofencePointDataList = new ArrayList<GeofencePointData>();
		try {
			SQLiteDatabase db = null;
			openDBConnection();
			db = PMLAppDBUtil.getInstance(context).getDabase();
			cur = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cur.moveToFirst()) {
				do {
					GeofencePointData geofencePointData = new GeofencePointData();
					geofencePointData.setPointId(cur.getInt(cur
							.getColumnIndex("POINT_ID")));
					geofencePointData.setLattitude(cur.getDouble(cur
							.getColumnIndex("LATTITUDE")));
					geofencePointData.setLongitude(cur.getDouble(cur
							.getColumnIndex("LONGITUDE")));
					geofencePointData.setGeofenceRadius(cur.getString(cur
							.getColumnIndex("RADIUS")));
					geofencePointData.setNotificationIn(cur.getString(cur
							.getColumnIndex("NOTIFICATION_IN")));
					geofencePointData.setNotificationOut(cur.getString(cur
							.getColumnIndex("NOTIFICATION_OUT")));
					// END_POINT goes back into the status field, matching how createRecord and
					// updateRecord store it.
					geofencePointData.setStatus(cur.getString(cur
							.getColumnIndex("END_POINT")));
					geofencePointData.setTransitionState(cur.getInt(cur
							.getColumnIndex("TRANSITION_STATUS")));
					geofencePointData.setIsRegistered(cur.getString(cur
							.getColumnIndex("IS_REGISTERED")));
					geofencePointData.setTransitionTime(cur.getLong(cur
							.getColumnIndex("TRANSITION_TIME")));
					geofencePointData.setGeofenceName(cur.getString(cur
							.getColumnIndex("GEOFENCE_NAME")));
					// Adding point to list
					geofencePointDataList.add(geofencePointData);
				} while (cur.moveToNext());
			}
		} catch (Throwable e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			AppLoggingUtility.logError(context, CLASS_ID +": "+"getGeofencePointsFromDB - " + e.getMessage());
		} finally {
			releaseResources(cur);
		}
		// return data point list
		return geofencePointDataList;
	}

	/**
	 * COUNT(*) always yields one result row, so count stays 0 only for an empty table; exceptions
	 * are not caught and reach the caller after the cursor is released.
	 */
	public int getAssociatedGeofencePointCount() {
		int count = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = null;
				openDBConnection();
				String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
				db = PMLAppDBUtil.getInstance(context).getDabase();
				cursor = db.rawQuery(countQuery, null);
				if (cursor.moveToFirst()) {
					 count = cursor.getInt(0);
				}
			} finally {
				releaseResources(cursor);
			}
		return count;
	}

	/**
	 * Returns the row with the given transition status and the largest TRANSITION_TIME, or null if
	 * no row has that status; with rows (id 1, status 1, time 500) and (id 2, status 1, time 900),
	 * status 1 yields point 2. Exceptions reach the caller.
	 */
	public GeofencePointData getLastGeofencePointWith(int transitionStatus) {
		Cursor cur = null;
		GeofencePointData geofencePointData = null;
		try{
			SQLiteDatabase db = null;
			openDBConnection();
			String selectQuery = "SELECT  * FROM " + TABLE_NAME
					+ " WHERE TRANSITION_STATUS =" + transitionStatus
					+ " ORDER BY TRANSITION_TIME DESC LIMIT 1";
			db = PMLAppDBUtil.getInstance(context).getDabase();
			cur = db.rawQuery(selectQuery, null);
			if (cur.moveToFirst()) {
				geofencePointData = new GeofencePointData();
				geofencePointData.setPointId(cur.getInt(cur
						.getColumnIndex("POINT_ID")));
				geofencePointData.setLattitude(cur.getDouble(cur
						.getColumnIndex("LATTITUDE")));
				geofencePointData.setLongitude(cur.getDouble(cur
						.getColumnIndex("LONGITUDE")));
				geofencePointData.setGeofenceRadius(cur.getString(cur
						.getColumnIndex("RADIUS")));
				geofencePointData.setNotificationIn(cur.getString(cur
						.getColumnIndex("NOTIFICATION_IN")));
				geofencePointData.setNotificationOut(cur.getString(cur
						.getColumnIndex("NOTIFICATION_OUT")));
				geofencePointData.setStatus(cur.getString(cur
						.getColumnIndex("END_POINT")));
				geofencePointData.setTransitionState(cur.getInt(cur
						.getColumnIndex("TRANSITION_STATUS")));
				geofencePointData.setIsRegistered(cur.getString(cur
						.getColumnIndex("IS_REGISTERED")));
				geofencePointData.setTransitionTime(cur.getLong(cur
						.getColumnIndex("TRANSITION_TIME")));
				geofencePointData.setGeofenceName(cur.getString(cur
						.getColumnIndex("GEOFENCE_NAME")));
			}
		} finally {
			releaseResources(cur);
		}
		return geofencePointData;
	}

	/**
	 * Maps a single row into a GeofencePointData, or returns null when nothing matches; exceptions
	 * are logged and also end in null.
	 */
	public GeofencePointData getGeofencePointFromDB(int pointId) {
		String selectQuery = "SELECT  * FROM " + TABLE_NAME;
		Cursor cur = null;
		GeofencePointData geofencePointData = null;
		try {
			SQLiteDatabase db = null;
			openDBConnection();

			// Only an id above zero adds a filter: pointId 5 gives WHERE POINT_ID = 5, while 0 or
			// a negative id keeps the plain select, so the first row the table returns is mapped.
			if (pointId > 0) {
				selectQuery = selectQuery + " WHERE POINT_ID = " + pointId;
			}
			db = PMLAppDBUtil.getInstance(context).getDabase();
			cur = db.rawQuery(selectQuery, null);
			if (cur.moveToFirst()) {
				geofencePointData = new GeofencePointData();
				geofencePointData.setPointId(cur.getInt(cur
						.getColumnIndex("POINT_ID")));
				geofencePointData.setLattitude(cur.getDouble(cur
						.getColumnIndex("LATTITUDE")));
				geofencePointData.setLongitude(cur.getDouble(cur
						.getColumnIndex("LONGITUDE")));
				geofencePointData.setGeofenceRadius(cur.getString(cur
						.getColumnIndex("RADIUS")));
				geofencePointData.setNotificationIn(cur.getString(cur
						.getColumnIndex("NOTIFICATION_IN")));
				geofencePointData.setNotificationOut(cur.getString(cur
						.getColumnIndex("NOTIFICATION_OUT")));
				geofencePointData.setStatus(cur.getString(cur
						.getColumnIndex("END_POINT")));
				geofencePointData.setTransitionState(cur.getInt(cur
						.getColumnIndex("TRANSITION_STATUS")));
				geofencePointData.setIsRegistered(cur.getString(cur
						.getColumnIndex("IS_REGISTERED")));
				geofencePointData.setTransitionTime(cur.getLong(cur
						.getColumnIndex("TRANSITION_TIME")));
				geofencePointData.setGeofenceName(cur.getString(cur
						.getColumnIndex("GEOFENCE_NAME")));
			}
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e,
					CLASS_ID + ": Error occurred getGeofencePointsFromDB " + e.getMessage());
		} finally {
			releaseResources(cur);
		}
		return geofencePointData;
	}

	/**
	 * Sets status and time together on every row with the given point id; errors are logged, not
	 * thrown, and the connection is closed either way.
	 */
	public void updateGeofenceStatus(int transitionType, int pointId,
			long transitionTime) {
		try {
			openDBConnection();
			String updatGeofenceStatus = "UPDATE " + TABLE_NAME
					+ " SET TRANSITION_STATUS = " + transitionType
					+ ", TRANSITION_TIME = " + transitionTime
					+ " WHERE POINT_ID = " + pointId;
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			db.execSQL(updatGeofenceStatus);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e,
					CLASS_ID + ": Error occurred updateGeofenceStatus " + e.getMessage());
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Sets TRANSITION_STATUS to 0 on every row whose TRANSITION_TIME is earlier than the given
	 * cutoff, and stamps those rows with the current clock time rather than the cutoff.
	 */
	public void resetGeofenceStatus4LastDay(long transitionTime) {
		try {
			openDBConnection();
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			ContentValues updateValues = new ContentValues();
			updateValues.put("TRANSITION_STATUS", "0");
			updateValues.put("TRANSITION_TIME", new Date().getTime());
			db.update(TABLE_NAME, updateValues,
					"TRANSITION_TIME < " + transitionTime, null);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e,
					CLASS_ID + ": Error occurred updateGeofenceStatus " + e.getMessage());
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Writes the flag as a quoted text literal on matching rows; errors are logged and the
	 * connection is closed in finally.
	 */
	public void updateGeofenceRegisterationStatus(String registerationFlag,
			int pointId) {
		try {
			openDBConnection();
			// WHERE 1=1 lets the point filter be appended with AND or left off: pointId 3 updates
			// only point 3, while 0 or below sets the flag on every row.
			String query = "UPDATE " + TABLE_NAME
					+ " SET IS_REGISTERED = '" + registerationFlag
					+ "' WHERE 1=1 ";
			if (pointId > 0) {
				query = query + "AND POINT_ID = " + pointId;
			}
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			db.execSQL(query);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e,
					CLASS_ID + ": Error occurred updateGeofenceStatus " + e.getMessage());
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Selects POINT_ID values with the given status and a transition time after the given one,
	 * newest first, and joins them with commas; LIMIT 1 keeps at most one row, so the result is a
	 * single id such as "7", or null when nothing matches.
	 */
	public String getLastGeofencePointsWith(int transitionStatus,
			long transitionTime) {
		Cursor cur = null;
		String selectedPoints = null;
		try{
			SQLiteDatabase db = null;
			openDBConnection();
			String selectQuery = "SELECT  POINT_ID FROM " + TABLE_NAME
					+ " WHERE TRANSITION_STATUS =" + transitionStatus
					+ " AND TRANSITION_TIME > " + transitionTime
					+ " ORDER BY TRANSITION_TIME DESC LIMIT 1";
			db = PMLAppDBUtil.getInstance(context).getDabase();
			cur = db.rawQuery(selectQuery, null);
			boolean hasRecord = cur.moveToFirst();
			if (hasRecord) {
				do {
					selectedPoints = (selectedPoints == null) ?""+cur.getInt(cur.getColumnIndex("POINT_ID")):selectedPoints+","+cur.getInt(cur.getColumnIndex("POINT_ID"));
					hasRecord = cur.moveToNext();
				} while (hasRecord);
			}
		} finally {
			releaseResources(cur);
		}
		return selectedPoints;
	}

	/**
	 * Deletes every row whose POINT_ID is absent from the comma-separated list and returns the
	 * count removed; "3,7" keeps points 3 and 7 and removes the rest. The text is placed into the
	 * SQL unchanged, so it must be a list of numbers.
	 */
	public int deleteExcludedPoints(String geofencePointSeq) {
		SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
		String whereClause = "POINT_ID" + " NOT IN ("+geofencePointSeq+")";
		return db.delete(TABLE_NAME, whereClause, null);
	}
	
	/**
	 * Returns true once the table has at least one row, checked only through moveToFirst() on a
	 * full select; failures are reported to Crashlytics and logged, and false is returned.
	 */
	public boolean isGeofencePointSetupExists(){
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		boolean exists = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = null;
		    openDBConnection();
			db = PMLAppDBUtil.getInstance(context).getDabase();
			cursor = db.rawQuery(selectQuery, null);
		    exists = cursor.moveToFirst();
		} catch (Throwable e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			AppLoggingUtility.logError(context, CLASS_ID +": "+"isGeofencePointSetupExists - " + e.getMessage());
		} finally {
			releaseResources(cursor);
		}
		return exists;
	}
}
