/*
 * Holds the one SQLiteDatabase all handlers share, opened writable through PMLAppDataBase when the
 * instance is first built; that open is what runs the helper's onCreate or onUpgrade.
 */
package com.elvania.geoattendance.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PMLAppDBUtil {
	private Context context;
	private static PMLAppDBUtil instance;
	private SQLiteDatabase database;

	private PMLAppDBUtil(Context context) {
		super();
		this.context = context;
		initializeDB();
	}

	private void initializeDB() {
			PMLAppDataBase helper = new PMLAppDataBase(context);
			this.database = helper.getWritableDatabase();
	}
	
	public synchronized static PMLAppDBUtil getInstance(Context context){
		if(instance == null){
			instance = new PMLAppDBUtil(context);
		}
		return instance;
	}

	public SQLiteDatabase getDabase() {
		return database;
	}
	
}
