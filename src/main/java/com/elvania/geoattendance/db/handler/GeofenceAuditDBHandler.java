/*
 * Stores and reads geofence audit rows in the GEOFENCE_AUDIT SQLite table. Each row holds a
 * geofence point, a creation time, coordinates, route, duration, status text fields and a selfie
 * file name. Every data method calls openDBConnection from the base handler, works on the database
 * that PMLAppDBUtil returns for the same context, and closes or releases in a finally block.
 * Inserts and status updates log errors and swallow them, while deletes and queries let exceptions
 * reach the caller. getGeofenceData maps rows from plain table reads, and getData maps rows from
 * reads joined with GEOFENCE_POINT.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;

public class GeofenceAuditDBHandler extends CommonDBHandler {

	/**
	 * Tag put in front of every error message this handler logs.
	 */
	private static final String CLASS_ID = "GeofenceAuditDBHandler";

	public static final String TABLE_NAME = "GEOFENCE_AUDIT";
	/**
	 * Full schema for new installs, which already includes SELFIE_FILE_NAME. CREATED_TIME holds
	 * epoch milliseconds from Date.getTime(), and the END_POINT and GEOFENCE_SUBACTION columns
	 * carry the object's status and geofenceDesc fields.
	 */
	private static final String TABLE_DDL = "CREATE TABLE GEOFENCE_AUDIT (POINT_ID INTEGER,CREATED_TIME LONG,LAT DOUBLE,LNG DOUBLE,ROUTE_ID INTEGER,DURATION INTEGER,END_POINT TEXT,SENT_STATUS TEXT,COMMENT TEXT,SOURCE TEXT,GEOFENCE_SUBACTION TEXT,SELFIE_FILE_NAME TEXT)";

    public GeofenceAuditDBHandler(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_DDL);
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases created before DB_VERSION_04 lack SELFIE_FILE_NAME, so only they get the
		// column added. Fresh installs already have it from TABLE_DDL, and adding it a second time
		// would fail.
		if(oldVersion < DB_VERSION_04) {
			String alterDDL = "ALTER TABLE GEOFENCE_AUDIT ADD SELFIE_FILE_NAME TEXT";
			execSQL(db, alterDDL);
		}
	}

    /**
     * Removes rows that match both the sub-action and the point id. Exceptions propagate to the
     * caller, but the finally block still closes the connection.
     */
    public void deleteProcessedGeofenceAuditByPointId(int pointId, String geofenceSubAction) {
        try {
            openDBConnection();
            PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, "GEOFENCE_SUBACTION = ? AND POINT_ID  = ?", new String[]{ geofenceSubAction, ""+ pointId });
        } finally {
            closeDBConnection();
        }
    }

    public void deleteProcessedGeofenceAudit(long createdTime) {
        try {
            openDBConnection();
            // Removes every row created at exactly this millisecond, which can be more than one
            // row if two events share a timestamp.
            PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, "CREATED_TIME=" + createdTime, null);
        } finally {
            closeDBConnection();
        }
    }

    public void deleteGeofenceAuditDatabase() {
        try {
            openDBConnection();
            // A null where clause deletes all rows but keeps the table and its schema.
            PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
        } finally {
            closeDBConnection();
        }
    }
    
    /**
     * Errors are logged and not rethrown, so a failed update leaves the row unchanged and the
     * caller gets no signal. Both bound values pass through String.valueOf, so a null becomes the
     * text 'null', the same form createGeofenceAuditInDB stores for missing values.
     */
    public void updateGeofenceAuditSentStatusByPointId(int pointId, String geofenceSubAction, String newStatus) {
		try {
				openDBConnection();
				String updatSql = "UPDATE "+TABLE_NAME+" SET SENT_STATUS = ? WHERE GEOFENCE_SUBACTION = ? AND POINT_ID = "+pointId;
		        PMLAppDBUtil.getInstance(context).getDabase().execSQL(updatSql, new Object[]{ String.valueOf(newStatus), String.valueOf(geofenceSubAction) });

		} catch(Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID+": Error occurred updateGeofenceStatus "+e.getMessage());
		} finally {
			closeDBConnection();
		}
	}
    
	/**
	 * Updates every row with exactly this CREATED_TIME and, like the point-id variant, only logs
	 * failures.
	 */
	public void updateGeofenceAuditSentStatusByCreatedTime(long createdTime, String newStatus) {
		try {
			openDBConnection();
			ContentValues updateValues = new ContentValues();
	        updateValues.put("SENT_STATUS", newStatus);
	        PMLAppDBUtil.getInstance(context).getDabase().update(TABLE_NAME, updateValues, "CREATED_TIME="+createdTime, null);
		} catch(Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID+": Error occurred updateGeofenceStatus "+e.getMessage());
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * The numeric fields are concatenated into the statement, and the six text fields are bound to
	 * the placeholders in column order. A null getCreatedTime() throws inside the try, and the
	 * exception is logged, so no row is written.
	 */
	public void createGeofenceAuditInDB(GeofenceAuditData geofenceData) {
        try {
            openDBConnection();
            // text columns are bound as their string form, so missing values are stored as 'null'
            String insertQuery = "INSERT INTO " + TABLE_NAME
                    + "(POINT_ID, CREATED_TIME, LAT,LNG,ROUTE_ID,DURATION,END_POINT,SENT_STATUS,COMMENT,SOURCE,GEOFENCE_SUBACTION,SELFIE_FILE_NAME )"
                    + "VALUES(" + geofenceData.getPointId()
                    + "," + geofenceData.getCreatedTime().getTime()
                    + "," + geofenceData.getLattitude()
                    + "," + geofenceData.getLongitude()
                    + "," + geofenceData.getRouteId()
                    + "," + geofenceData.getDuration()
                    + ",?,?,?,?,?,?)";

            // The argument order must match END_POINT through SELFIE_FILE_NAME. status goes to
            // END_POINT and geofenceDesc to GEOFENCE_SUBACTION, and both mappers read them back
            // into the same fields.
            PMLAppDBUtil.getInstance(context).getDabase().execSQL(insertQuery, new Object[]{
                    String.valueOf(geofenceData.getStatus()),
                    String.valueOf(geofenceData.getSentStatus()),
                    String.valueOf(geofenceData.getComment()),
                    String.valueOf(geofenceData.getSource()),
                    String.valueOf(geofenceData.getGeofenceDesc()),
                    String.valueOf(geofenceData.getSelfieFileName()) });

        } catch (Exception e) {
            AppLoggingUtility.logError(context, e, CLASS_ID + ": Error creating geofence audit entry in db");
        } finally {
            closeDBConnection();
        }
	}

    /**
     * Returns every row whose SENT_STATUS equals status. A null status is searched as the text
     * 'null', which matches rows inserted with a missing sent status. No matches gives an empty
     * list, never null.
     */
    public ArrayList<GeofenceAuditData> getGeofenceAuditFromDB(String status) {

        ArrayList<GeofenceAuditData> dataList = new ArrayList<GeofenceAuditData>();
        Cursor cursor = null;
        try {
            openDBConnection();
            String query  = "SELECT * FROM "+TABLE_NAME+" WHERE SENT_STATUS = ?";

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, new String[]{ String.valueOf(status) });

            // moveToFirst is false on an empty result, which skips the do-while that would
            // otherwise read a row before checking.
            if (cursor.moveToFirst()) {
                do {
                    GeofenceAuditData dataItem = getGeofenceData(cursor);
                    dataList.add(dataItem);
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs even when the query throws; cursor is still null if rawQuery never returned.
            releaseResources(cursor);
        }
        return dataList;

    }

    /**
     * Returns all rows regardless of status, mapped with getGeofenceData because this cursor has
     * no GEOFENCE_NAME column.
     */
    public ArrayList<GeofenceAuditData> getGeofenceAuditFrom() {

        ArrayList<GeofenceAuditData> dataList = new ArrayList<GeofenceAuditData>();
        Cursor cursor = null;
        try {
            openDBConnection();
            String query  = "SELECT * FROM "+TABLE_NAME;

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    GeofenceAuditData dataItem = getGeofenceData(cursor);
                    dataList.add(dataItem);
                } while (cursor.moveToNext());
            }
        } finally {
            releaseResources(cursor);
        }
        return dataList;

    }
    
    /**
     * Both time bounds are exclusive. With startTime 1000 and endTime 2000, rows at 1001 to 1999
     * are returned, but rows at exactly 1000 or 2000 are not. The LEFT JOIN keeps audit rows with
     * no matching GEOFENCE_POINT, and leaves their GEOFENCE_NAME null.
     */
    public ArrayList<GeofenceAuditData> getGeofenceAuditFromDB(String status, long startTime, long endTime) {

        ArrayList<GeofenceAuditData> dataList = new ArrayList<GeofenceAuditData>();
        Cursor cursor = null;
        try {
            openDBConnection();
            String query  = "SELECT GA.*, G.GEOFENCE_NAME FROM "+TABLE_NAME+" GA LEFT JOIN GEOFENCE_POINT G ON GA.POINT_ID = G.POINT_ID "
            		+ "WHERE  GA.SENT_STATUS = ? AND GA.CREATED_TIME > "+startTime+" AND GA.CREATED_TIME < "+endTime;

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, new String[]{ String.valueOf(status) });

            if (cursor.moveToFirst()) {
                do {
                    GeofenceAuditData dataItem = getData(cursor);
                    dataList.add(dataItem);
                } while (cursor.moveToNext());
            }
        } finally {
            releaseResources(cursor);
        }
        return dataList;

    }
	
	/**
	 * Returns the oldest row after startTime whose sub-action is exactly 's1108', or null when
	 * none exists. Ascending order with LIMIT 1 picks the earliest row.
	 */
	public GeofenceAuditData getFirstInGeofenceAuditFromDB(long startTime) {

		GeofenceAuditData data = null;
        Cursor cursor = null;
        try {
            openDBConnection();
            String query  = "SELECT GA.*, G.GEOFENCE_NAME FROM "+TABLE_NAME+" GA LEFT JOIN GEOFENCE_POINT G ON GA.POINT_ID = G.POINT_ID "
            		+ "WHERE  GA.GEOFENCE_SUBACTION = 's1108' AND GA.CREATED_TIME > "+startTime+" ORDER BY GA.CREATED_TIME ASC LIMIT 1";
            

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                data = getData(cursor);
            }
        } finally {
            releaseResources(cursor);
        }
        return data;

    }
	
	public GeofenceAuditData getLatestVisitData(long startTime) {

		GeofenceAuditData data = null;
        Cursor cursor = null;
        try {
            openDBConnection();
            
            // WHERE 1=1 lets each condition start with AND. The result is the newest row after
            // startTime with SOURCE 'VS', or null.
            String query  = "SELECT GA.*, G.GEOFENCE_NAME FROM "+TABLE_NAME+" GA LEFT JOIN GEOFENCE_POINT G ON GA.POINT_ID = G.POINT_ID "
            		+ "WHERE 1=1 "
            		+ " AND GA.SOURCE = 'VS'"
            		+" AND GA.CREATED_TIME > "+startTime+" ORDER BY GA.CREATED_TIME DESC LIMIT 1";
            

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                data = getData(cursor);
            }
        } finally {
            releaseResources(cursor);
        }
        return data;

    }
	
	/**
	 * Only the newest row after startTime is examined, and it is kept only if its sub-action
	 * equals 's1107', ignoring case. For example, suppose startTime is 1000 and rows follow at
	 * 1500 ('s1107') and 1800 (another sub-action). The 1800 row is picked and null is returned,
	 * not the 1500 row.
	 */
	public GeofenceAuditData getLastOutGeofenceAuditFromDB(long startTime) {

		GeofenceAuditData data = null;
        Cursor cursor = null;
        try {
            openDBConnection();
            String query  = "SELECT GA.*, G.GEOFENCE_NAME FROM "+TABLE_NAME+" GA LEFT JOIN GEOFENCE_POINT G ON GA.POINT_ID = G.POINT_ID "
            		+ "WHERE GA.CREATED_TIME > "+startTime+" ORDER BY GA.CREATED_TIME DESC LIMIT 1";
            

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                data = getData(cursor);
                if(!"s1107".equalsIgnoreCase(data.getGeofenceDesc())) {
                	data = null;
                }
            }
        } finally {
            releaseResources(cursor);
        }
        return data;

    }
	
	/**
	 * Returns the newest row of any sub-action after startTime, or null. It matches
	 * getLastOutGeofenceAuditFromDB without the sub-action check.
	 */
	public GeofenceAuditData getLastGeofenceTransition(long startTime) {

		GeofenceAuditData data = null;
        Cursor cursor = null;
        try {
            openDBConnection();
            
            String query  = "SELECT GA.*, G.GEOFENCE_NAME FROM "+TABLE_NAME+" GA LEFT JOIN GEOFENCE_POINT G ON GA.POINT_ID = G.POINT_ID "
            		+ "WHERE  GA.CREATED_TIME > "+startTime+" ORDER BY GA.CREATED_TIME DESC LIMIT 1";
            

            cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                data = getData(cursor);
            }
        } finally {
            releaseResources(cursor);
        }
        return data;

    }

	/**
	 * Maps a row from a plain GEOFENCE_AUDIT query and reads no GEOFENCE_NAME, so it works on
	 * cursors without the join. Columns are looked up by name, so their order in the SELECT does
	 * not matter.
	 */
	public GeofenceAuditData getGeofenceData(Cursor cursor) {
		GeofenceAuditData gdata = new GeofenceAuditData();
		gdata.setPointId(cursor.getInt(cursor.getColumnIndex("POINT_ID")));
		// Rebuilds the Date from the stored epoch milliseconds.
		gdata.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_TIME"))));// Date
		gdata.setGeofenceDesc(cursor.getString(cursor.getColumnIndex("GEOFENCE_SUBACTION")));
		gdata.setLattitude(cursor.getDouble(cursor.getColumnIndex("LAT")));
		gdata.setLongitude(cursor.getDouble(cursor.getColumnIndex("LNG")));
		gdata.setStatus(cursor.getString(cursor.getColumnIndex("END_POINT")));
		gdata.setRouteId(cursor.getInt(cursor.getColumnIndex("ROUTE_ID")));
		gdata.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
		gdata.setSentStatus(cursor.getString(cursor.getColumnIndex("SENT_STATUS")));
		gdata.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
		gdata.setSource(cursor.getString(cursor.getColumnIndex("SOURCE")));
		gdata.setSelfieFileName(cursor.getString(cursor.getColumnIndex("SELFIE_FILE_NAME")));
		return gdata;
	}
	
	/**
	 * Works like getGeofenceData but also reads GEOFENCE_NAME. getColumnIndex returns -1 when that
	 * column is absent, so this method needs a cursor from the joined queries.
	 */
	public GeofenceAuditData getData(Cursor cursor) {
		GeofenceAuditData gdata = new GeofenceAuditData();
		gdata.setPointId(cursor.getInt(cursor.getColumnIndex("POINT_ID")));
		gdata.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_TIME"))));// Date
		gdata.setGeofenceDesc(cursor.getString(cursor.getColumnIndex("GEOFENCE_SUBACTION")));
		gdata.setLattitude(cursor.getDouble(cursor.getColumnIndex("LAT")));
		gdata.setLongitude(cursor.getDouble(cursor.getColumnIndex("LNG")));
		gdata.setStatus(cursor.getString(cursor.getColumnIndex("END_POINT")));
		gdata.setRouteId(cursor.getInt(cursor.getColumnIndex("ROUTE_ID")));
		gdata.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
		gdata.setSentStatus(cursor.getString(cursor.getColumnIndex("SENT_STATUS")));
		gdata.setSource(cursor.getString(cursor.getColumnIndex("SOURCE")));
		gdata.setGeofenceName(cursor.getString(cursor.getColumnIndex("GEOFENCE_NAME")));
		gdata.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
		// A point missing from GEOFENCE_POINT gives a null name through the LEFT JOIN, and the
		// literal 'null' covers names stored as text. In either case COMMENT is used as the name.
		if(AppUtil.isBlank(gdata.getGeofenceName()) || "null".equals(gdata.getGeofenceName())) {
			gdata.setGeofenceName(gdata.getComment());
		}
		// Databases upgraded from before DB_VERSION_04 have this column through onUpgrade, so the
		// lookup finds it on every schema.
		gdata.setSelfieFileName(cursor.getString(cursor.getColumnIndex("SELFIE_FILE_NAME")));
		return gdata;
	}
}
