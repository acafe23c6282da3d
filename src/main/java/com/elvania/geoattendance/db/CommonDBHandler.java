/*
 * Base for the table handlers: it keeps the Context used to reach the single shared database
 * through PMLAppDBUtil and offers insert, delete-all, migration and cursor-cleanup helpers.
 * Subclasses call releaseResources from finally blocks, which closes the cursor and then calls
 * closeDBConnection.
 */
package com.elvania.geoattendance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CommonDBHandler implements IAppDBHandler, AndroidAppConstants {
	protected Context context;

    /**
     * Versions that onUpgrade branches compare with oldVersion; e.g. oldVersion 1 is below
     * DB_VERSION_02, so the version-2 steps run.
     */
    public static final int DB_VERSION_01 = 1;
    public static final int DB_VERSION_02 = 2;
    public static final int DB_VERSION_03 = 3;
    public static final int DB_VERSION_04 = 4;
    public static final int DB_VERSION_05 = 5;
    public static final int DB_VERSION_06 = 6;
    public static final int DB_VERSION_07 = 7;


	public CommonDBHandler(Context context) {
		super();
		synchronized (this) {
			this.context = context;
		}
	}
	
	protected void releaseResources(Cursor cursor){
		if(cursor != null){
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		closeDBConnection();
	}
	
	/**
	 * Errors are printed and recorded, not thrown, so one failing ALTER does not stop the later
	 * migration steps.
	 */
	protected void execSQL(SQLiteDatabase dbObj,String dml) {
		try {
			dbObj.execSQL(dml);
		} catch (Throwable e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	protected int createRecord(String tableName, ContentValues values){
		long id = 0;
		SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
		id = db.insert(tableName, null, values);
		return (int) id;
	}

	protected void deleteRecord( String tableName){
		SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
		db.delete(tableName, null, null);
	}

	protected void closeDBConnection() {
	}

	protected void openDBConnection() {
	}
}
