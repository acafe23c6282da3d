/*
 * Opens the database named onfielddbs at schema version 7 and hands each table handler its part of
 * creation and migration. SQLiteOpenHelper calls onCreate when no database file exists and
 * onUpgrade when the stored version is below 7; both run during the first getWritableDatabase
 * call, which PMLAppDBUtil makes. The handlers are created fresh in each callback and hold only
 * the Context, so no state carries between them.
 */
package com.elvania.geoattendance.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvania.geoattendance.db.handler.AnnouncementsDBHandler;
import com.elvania.geoattendance.db.handler.AppLifeCycleDBHandler;
import com.elvania.geoattendance.db.handler.AppStateDBHandler;
import com.elvania.geoattendance.db.handler.CarrierAppQueueDBHandler;
import com.elvania.geoattendance.db.handler.CarrierConfigDBHandler;
import com.elvania.geoattendance.db.handler.CodeValueMasterDBHandler;
import com.elvania.geoattendance.db.handler.ContactDBHandler;
import com.elvania.geoattendance.db.handler.DeviceAuditDBHandler;
import com.elvania.geoattendance.db.handler.FileDBHandler;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.db.handler.GeofencePointDBHandler;
import com.elvania.geoattendance.db.handler.LocationDBHandler;
import com.elvania.geoattendance.db.handler.ServerURLDBHandler;

public class PMLAppDataBase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "onfielddbs";
	/**
	 * Stored in the database file and compared on each open; raising it makes an existing install
	 * at version 1 get onUpgrade(db, 1, newValue), so each new step needs an oldVersion check in
	 * the handler.
	 */
	private static final int DATABASE_VERSION = 7;
	Context context;

	public PMLAppDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only for a new database, so each handler's DDL must already hold the latest columns;
	 * the upgrade steps are not applied on top. The shown handlers call dbObj.execSQL directly
	 * here, so a failing statement throws and the open fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		new LocationDBHandler(context).onCreate(db);
		new CarrierConfigDBHandler(context).onCreate(db);
		new AppStateDBHandler(context).onCreate(db);
		new AppLifeCycleDBHandler(context).onCreate(db);
		new DeviceAuditDBHandler(context).onCreate(db);
		new FileDBHandler(context).onCreate(db);
		new ServerURLDBHandler(context).onCreate(db);
		new GeofencePointDBHandler(context).onCreate(db);
		new GeofenceAuditDBHandler(context).onCreate(db);
		new CarrierAppQueueDBHandler(context).onCreate(db);
		new ContactDBHandler(context).onCreate(db);
		new AnnouncementsDBHandler(context).onCreate(db);
		new CodeValueMasterDBHandler(context).onCreate(db);
	}

	/**
	 * Each handler receives the whole version range and decides for itself which steps apply; e.g.
	 * from 3 to 7, AnnouncementsDBHandler's oldVersion < 2 check is false and it changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		AppLifeCycleDBHandler appLifeCycledbh = new AppLifeCycleDBHandler(context);
		appLifeCycledbh.onUpgrade(db, oldVersion, newVersion);

		AppStateDBHandler appStateDBHandler = new AppStateDBHandler(context);
		appStateDBHandler.onUpgrade(db, oldVersion, newVersion);

		CarrierConfigDBHandler carrierConfigDBHandler = new CarrierConfigDBHandler(context);
		carrierConfigDBHandler.onUpgrade(db, oldVersion, newVersion);

		LocationDBHandler locationDBHandler = new LocationDBHandler(context);
		locationDBHandler.onUpgrade(db, oldVersion, newVersion);

		DeviceAuditDBHandler deviceAuditDBHandler = new DeviceAuditDBHandler(context);
		deviceAuditDBHandler.onUpgrade(db, oldVersion, newVersion);

		FileDBHandler fileDBHandler = new FileDBHandler(context);
		fileDBHandler.onUpgrade(db, oldVersion, newVersion);

		ServerURLDBHandler serverURLDBHandler = new ServerURLDBHandler(context);
		serverURLDBHandler.onUpgrade(db, oldVersion, newVersion);

		GeofencePointDBHandler geofencePointDBHandler = new GeofencePointDBHandler(context);
		geofencePointDBHandler.onUpgrade(db, oldVersion, newVersion);

		GeofenceAuditDBHandler geofenceAuditDBHandler = new GeofenceAuditDBHandler(context);
		geofenceAuditDBHandler.onUpgrade(db, oldVersion, newVersion);

		CarrierAppQueueDBHandler carrierAppQueueDBHandler = new CarrierAppQueueDBHandler(context);
		carrierAppQueueDBHandler.onUpgrade(db, oldVersion, newVersion);

		ContactDBHandler contactDBHandler = new ContactDBHandler(context);
		contactDBHandler.onUpgrade(db, oldVersion, newVersion);

		AnnouncementsDBHandler announcementsDBHandler = new AnnouncementsDBHandler(context);
		announcementsDBHandler.onUpgrade(db, oldVersion, newVersion);

		CodeValueMasterDBHandler codeValueMasterDBHandler = new CodeValueMasterDBHandler(context);
		codeValueMasterDBHandler.onUpgrade(db, oldVersion, newVersion);
	}
}
