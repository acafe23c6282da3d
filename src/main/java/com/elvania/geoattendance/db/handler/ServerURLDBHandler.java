/*
 * Stores one server URL with its manual flag in a SQLite table managed through CommonDBHandler.
 * Each save deletes every row before inserting, so one row remains after a successful save, and
 * the reader copies that row into a two-element array. Methods without a database argument use the
 * shared database from PMLAppDBUtil between openDBConnection and closeDBConnection. Errors are
 * logged, not thrown, so callers receive null or 0 instead of an exception.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

public class ServerURLDBHandler extends CommonDBHandler {
	
	private static final String CLASS_ID = "ServerURLDBHandler";

	public static final String TABLE_NAME = "SERVER_URL_DATA"; 
	
	/**
	 * No key column; the single-row rule comes only from the delete-then-insert order of the save
	 * methods.
	 */
	private static final String TABLE_DDL = "CREATE TABLE "+
			TABLE_NAME + " (" +
			"IS_MANUAL TEXT," +
			"SERVER_URL TEXT)";
			
	
	public ServerURLDBHandler(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void saveServerURLTokens(String url, String isManual) {
		try {
			openDBConnection();
			// Clearing first keeps just the newest URL; if the insert then fails, the table is
			// left empty.
			PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
			ContentValues values = new ContentValues();
			values.put("SERVER_URL", url);
			values.put("IS_MANUAL", isManual);
			PMLAppDBUtil.getInstance(context).getDabase().insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, 
					CLASS_ID+": " + AndroidAppUtil.getString(context, R.string.errorAddServerUrlInAppDB));
		} finally {
			closeDBConnection();
		}
	}
	
	public void saveServerURLTokens(SQLiteDatabase db, String url, String isManual) {
		try {
			//delete old rows
			db.delete(TABLE_NAME, null, null);
			ContentValues values = new ContentValues();
			values.put("SERVER_URL", url);
			values.put("IS_MANUAL", isManual);
			db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, 
					CLASS_ID+" db: " + AndroidAppUtil.getString(context, R.string.errorAddServerUrlInAppDB));
		} finally {
			closeDBConnection();
		}
	}
	
	public String[] getServerUrlTokens(SQLiteDatabase db) {
		Cursor cursor = null;
		// Stays null when the table is empty or the read fails, so callers must check before
		// indexing.
		String[] serverUrlTokens = null;
		try {
			openDBConnection();
			// A null db falls back to the shared database.
			if (db != null) {
				cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME, null);
			} else {
				cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery("SELECT * FROM "+TABLE_NAME, null);
			}
			if (cursor!=null && cursor.getCount()>0) {
				cursor.moveToFirst();
				// Slot 0 is SERVER_URL and slot 1 is IS_MANUAL, the reverse of the column order in
				// the DDL.
				serverUrlTokens = new String[2];
				serverUrlTokens[0] =  cursor.getString(cursor.getColumnIndex("SERVER_URL"));
				serverUrlTokens[1] = cursor.getString(cursor.getColumnIndex("IS_MANUAL"));
			}
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, 
					CLASS_ID+": " + AndroidAppUtil.getString(context, R.string.errorReadingServerUrl));
		} finally {
			releaseResources(cursor); 
		}
		return serverUrlTokens;
	}
	
	public long deleteUrlData() {
		long rows =0;
		try {
			openDBConnection();
			// Returns the rows removed, normally 0 or 1; stays 0 if the delete throws.
			rows = PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, 
					CLASS_ID+": " + e.getMessage());
		} finally {
			closeDBConnection();
		}
		return rows;
	}
	
}
