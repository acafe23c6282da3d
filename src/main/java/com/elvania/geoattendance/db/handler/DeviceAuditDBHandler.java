/*
 * Keeps an audit log in APP_AUDIT_DATA whose rows go through a status cycle.
 * createDeviceAuditEntry stores a record with the caller's status, getDeviceAuditList reads rows
 * whose STATUS is 'c', updateDeviceAuditStatus sets one row to 's', and rows are removed either by
 * a list of ids or by creation time. POST_TO_CLOUD, which defaults to 'Y', lets reads leave out
 * rows not meant for upload, and onUpgrade adds that column to databases older than DB_VERSION_07.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.DeviceAuditData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceAuditDBHandler extends CommonDBHandler {
	
	private static final String CLASS_ID = DeviceAuditDBHandler.class.getSimpleName();
	
	public static final String TABLE_NAME 	= "APP_AUDIT_DATA";
	
	/**
	 * AUDIT_INFO_ID is the generated key that updateDeviceAuditStatus and deleteAuditRecords use;
	 * CREATED_DATE holds epoch milliseconds taken from Date.getTime.
	 */
	private static final String TABLE_DDL =	"CREATE TABLE "+TABLE_NAME+" (AUDIT_INFO_ID INTEGER PRIMARY KEY AUTOINCREMENT" +
											",CARRIER_ID INTEGER" +
											",AUDIT_INFO TEXT" +
											",CREATED_DATE LONG" +
                                            ",AUDIT_TYPE TEXT" +
                                            ",DEBUG_MSG TEXT"+
                                            ",SEND_NOTIFICATION TEXT"+
                                            ",POST_TO_CLOUD TEXT DEFAULT 'Y'"+
											",STATUS TEXT)";
	
	/** Will be used for DML operations like Insert, Update, Delete and Select */
	public DeviceAuditDBHandler(Context context){
		super(context);
	}
	
	/** This method is called in super's constructor */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DDL);
	}
	
	/** This method is called in super's constructor */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables created before DB_VERSION_07 lack POST_TO_CLOUD. Adding it with the default 'Y'
		// makes existing rows count as uploadable when getDeviceAuditList(false) filters on it.
		if (oldVersion < DB_VERSION_07) {
			String sqlCommand = "ALTER TABLE " + TABLE_NAME + " ADD POST_TO_CLOUD TEXT DEFAULT 'Y'";
			execSQL(db, sqlCommand);
		}
	}
	
	/**
	 * Will create an audit entry in application's managed DB.
	 * @param deviceAuditData audit data to store
	 */
	public void createDeviceAuditEntry(DeviceAuditData deviceAuditData){
		try{
			openDBConnection();
			StringBuilder sql = new StringBuilder();
			// Carrier id and creation time are appended as numeric literals, and the six text
			// columns are bound as placeholders. A null created time throws here; the exception is
			// caught and logged, and no row is written.
			sql.append("INSERT INTO ").append(TABLE_NAME)
	    	.append("(CARRIER_ID,AUDIT_INFO,CREATED_DATE,AUDIT_TYPE,DEBUG_MSG,SEND_NOTIFICATION,POST_TO_CLOUD,STATUS)")
	    	.append(" VALUES ( ")
	    	.append(deviceAuditData.getCarrierId() ).append(",")
	    	.append("?,")
	    	.append(deviceAuditData.getCreatedTime().getTime()).append(",")
	    	.append("?,")
	    	.append("?,")
	    	.append("?,")
	    	.append("?,")
	    	.append("?);");

	    	// The bound values must stay in the column order AUDIT_INFO, AUDIT_TYPE, DEBUG_MSG,
	    	// SEND_NOTIFICATION, POST_TO_CLOUD, STATUS to match the six placeholders.
	    	PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString(), new Object[]{
	    			String.valueOf(deviceAuditData.getDeviceauditinfo()),
	    			String.valueOf(deviceAuditData.getAuditType()),
	    			String.valueOf(deviceAuditData.getDebugMsg()),
	    			String.valueOf(deviceAuditData.getSendNotification()),
	    			String.valueOf(deviceAuditData.getPost2Cloud()),
	    			String.valueOf(deviceAuditData.getStatus())});
		}catch (Exception e) {
			// Failures are only logged, so the caller is not told whether the entry was stored.
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorAddAuditInfoInApp));
		}finally{
			closeDBConnection();
		}
	}

	/* This method fetches the audit information which will be uploaded to server*/
	public ArrayList<DeviceAuditData> getDeviceAuditList(boolean includeSyncedToCloudRecords){
		ArrayList<DeviceAuditData> deviceAuditOuputList =  new ArrayList<DeviceAuditData>();
		Cursor cursor = null;
		try{
			openDBConnection();
			
			StringBuilder query = new StringBuilder();
			// Only rows still in status 'c' are returned; after updateDeviceAuditStatus sets a row
			// to 's', it no longer appears here.
			query.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE STATUS = 'c'");
			
			// When this is false, a 'c' row with POST_TO_CLOUD 'N' is left out; when it is true,
			// the same row is included.
			if (!includeSyncedToCloudRecords) {
		         query.append(" AND POST_TO_CLOUD='").append("Y").append("'");
			}
			cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query.toString(), null);

			if(cursor.moveToFirst()){
		    	do{
		    		// STATUS and POST_TO_CLOUD are not copied into the returned objects, so those
		    		// fields keep whatever DeviceAuditData starts with.
		    		DeviceAuditData deviceAuditData = new DeviceAuditData();
		    		deviceAuditData.setDeviceauditId(cursor.getInt(cursor.getColumnIndex("AUDIT_INFO_ID")));
		    		deviceAuditData.setCarrierId(cursor.getInt(cursor.getColumnIndex("CARRIER_ID")));
		    		deviceAuditData.setDeviceauditinfo(cursor.getString(cursor.getColumnIndex("AUDIT_INFO")));
		    		deviceAuditData.setAuditType(cursor.getString(cursor.getColumnIndex("AUDIT_TYPE")));
		    		deviceAuditData.setDebugMsg(cursor.getString(cursor.getColumnIndex("DEBUG_MSG")));
		    		deviceAuditData.setSendNotification(cursor.getString(cursor.getColumnIndex("SEND_NOTIFICATION")));
		    		deviceAuditData.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE"))));
		    		deviceAuditOuputList.add(deviceAuditData);
		    	}while(cursor.moveToNext());
			}
		}finally{
			// There is no catch block, so read errors propagate to the caller after the cursor is
			// released.
			releaseResources(cursor);
		} 
		return deviceAuditOuputList;
	}
	
	public void updateDeviceAuditStatus(int auditId){
		try {
			openDBConnection();
			
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append(TABLE_NAME).append(" SET STATUS ='s'")
					   .append(" WHERE AUDIT_INFO_ID =").append(auditId).append(";");

			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString());
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorUpdateAuditInAppDB));
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Joins the ids into a comma list, so ids 3, 7 and 9 give "IN (3,7,9)". An empty list leaves
	 * ids null and produces "IN (null)", which matches no rows, and a null list throws before the
	 * try block.
	 */
	public void deleteAuditRecords(List<DeviceAuditData> auditList){

		String ids = null;
		for (int i=0; i < auditList.size(); i++) {
			if (i == 0) {
				ids = String.valueOf(auditList.get(i).getDeviceauditId());
			} else {
				ids = ids + "," + String.valueOf(auditList.get(i).getDeviceauditId());
			}
		}

		try {
			openDBConnection();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(TABLE_NAME)
					.append(" WHERE AUDIT_INFO_ID IN (").append(ids).append(");");

			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString());
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorUpdateAuditInAppDB));
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Removes every row whose CREATED_DATE is at or before maxTime, in epoch milliseconds: maxTime
	 * 1000 deletes rows stamped 1000 and earlier. This method calls no openDBConnection; it uses
	 * the database PMLAppDBUtil returns and then calls closeDBConnection.
	 */
	public void deleteAuditsByTime(long maxTime){
		try {
			PMLAppDBUtil.getInstance(context).getDabase().delete(DeviceAuditDBHandler.TABLE_NAME, "CREATED_DATE <= " + maxTime, null);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorUpdateAuditInAppDB));

		}
		finally {
			closeDBConnection();
		}
	}
}
