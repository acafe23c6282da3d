/*
 * Contract letting the open helper create and migrate each handler's table.
 */
package com.elvania.geoattendance.db;

import android.database.sqlite.SQLiteDatabase;

public interface IAppDBHandler {
	public void onCreate(SQLiteDatabase dbObj);
	public void onUpgrade(SQLiteDatabase dbObj, int oldVersion, int newVersion);
}
