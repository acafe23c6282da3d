/*
 * Keeps a timestamped message log in APP_LIFECYCLE: createAppLifecycleEntry appends a row stamped
 * with the current time, getAppLifecycleData returns all rows as DeviceAuditData objects, and
 * deleteAppLifeCycleData empties the table. onUpgrade makes no change for any version range.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.DeviceAuditData;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;

public class AppLifeCycleDBHandler extends CommonDBHandler {
	private static final String CLASS_ID = AppLifeCycleDBHandler.class.getSimpleName();
	public static final String TABLE_NAME = "APP_LIFECYCLE";


	/**
	 * getAppLifecycleData reads these columns by position (0 ID, 1 MESSAGE, 2 CREATED_TIME), so
	 * their order here must stay.
	 */
	private static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + "MESSAGE TEXT" + ","
            + "CREATED_TIME LONG" 
            + ")";

	public AppLifeCycleDBHandler(Context context) {
		super(context);
	}


	public void onCreate(SQLiteDatabase dbObj) {	
		dbObj.execSQL(TABLE_DDL);
	}

	public void onUpgrade(SQLiteDatabase dbObj, int oldVersion, int newVersion) {

	}

	public void deleteAppLifeCycleData() {
		try {
			openDBConnection();
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			String deleteTable = "DELETE FROM "+ TABLE_NAME +  ";";
			db.execSQL(deleteTable); 
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID+": Error while deleting app lifecycle data from app");
		} finally {
			closeDBConnection();
		}
	}
	

	/**
	 * Quotes and ampersands become spaces before the text is put inside a SQL string literal,
	 * where a quote would end the literal; e.g. "user's" is stored as "user s". Any exception,
	 * including one from a null message, is dropped without logging.
	 */
	public void createAppLifecycleEntry(String message) {
		try {
			message = message.replace("'", " ");
			message = message.replace("&", " ");
	
			openDBConnection();
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();

			String insTable = "INSERT INTO "+ TABLE_NAME 
                    + "(MESSAGE,CREATED_TIME) VALUES ( "
                    + "'" + message + "',"
                    + new Date().getTime() + ");";
			db.execSQL(insTable);
		} catch (Exception e) {
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * No catch here, so a query error reaches the caller after the cursor is released.
	 * CREATED_TIME milliseconds become a Date; with no ORDER BY, row order is not guaranteed.
	 */
	public ArrayList<DeviceAuditData> getAppLifecycleData() {
        ArrayList<DeviceAuditData> respLst = new ArrayList<DeviceAuditData>();
        Cursor cursor = null;
        try {
            openDBConnection();
            String selectQuery = "SELECT * FROM " + TABLE_NAME;
            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    DeviceAuditData deviceAuditData = new DeviceAuditData();
                    deviceAuditData.setDeviceauditId(cursor.getInt(0));
                    deviceAuditData.setDeviceauditinfo(cursor.getString(1));
                    deviceAuditData.setCreatedTime(new Date(cursor.getLong(2)));
                    respLst.add(deviceAuditData);
                } while (cursor.moveToNext());
            }
        }  finally {
            releaseResources(cursor);
        }
        return respLst;
	}

}
