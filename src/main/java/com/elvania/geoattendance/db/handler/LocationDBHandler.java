/*
 * Stores location fixes in a local SQLite table keyed by an autoincrement LOCATION_ID with a
 * STATUS text column, and hands them back as LocationData lists. Fixes are inserted one at a time
 * and read either by status or from an id-or-time starting point with accuracy and passive
 * filters. Their status is then changed in bulk, or they are deleted by id. Each method that
 * reaches the database opens a connection, takes the shared database from PMLAppDBUtil and closes
 * the connection or releases the cursor in finally. Database errors are logged or silently dropped
 * rather than thrown.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationDBHandler extends CommonDBHandler {

	private static final String CLASS_ID = "LocationDBHandler";
	public static final String TABLE_NAME = "LOCATION_DATA";
	
	/**
	 * SQLite assigns LOCATION_ID on insert and it grows with each new row, which both readers use
	 * for ordering and the id-based reader uses as its starting point.
	 */
	private static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (" + "LOCATION_ID "
			+ "INTEGER PRIMARY KEY AUTOINCREMENT," + "LONGITUDE DOUBLE," + 
			"LATTITUDE DOUBLE," + "ALTITUDE DOUBLE,CREATED_DATE LONG,"+
			"SPEED FLOAT,ACCURACY FLOAT,PROVIDER TEXT,PASSIVE_LOC TEXT,NO_OF_SAT_USED INTEGER,STATUS TEXT)";

	public LocationDBHandler(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
		
	/**
	 * Builds a literal INSERT from the fix, wrapping text values in single quotes and storing the
	 * creation Date as epoch milliseconds in CREATED_DATE; errors are logged with a
	 * resource-string message and not rethrown.
	 */
	public void createLocationInAppDB(LocationData locData)
	{
		try{
			openDBConnection();
			long createdTime = locData.getCreatedTime().getTime();
			String createLocatinQuery = "INSERT INTO "+TABLE_NAME+"(LONGITUDE,LATTITUDE,ALTITUDE,CREATED_DATE,SPEED,ACCURACY,PROVIDER,PASSIVE_LOC,NO_OF_SAT_USED,STATUS)"+"VALUES("+locData.getLongitude()+","+locData.getLattitude()+","+locData.getAltitude()+", '"+createdTime +"',"+locData.getSpeed()+","+locData.getAccuracy()+", '"+locData.getProvider()+"', '"+locData.getPassiveLoc()+"',"+locData.getNoOfSatUsed()+", '"+locData.getStatus()+"');";
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			db.execSQL(createLocatinQuery);
		}catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": "+AndroidAppUtil.getString(context,R.string.errorAddLocInAppDb));
		}
		finally{
			closeDBConnection();
		}
		
	}
	
	/**
	 * Returns rows whose STATUS equals the given text, or every row when status is null, in
	 * ascending LOCATION_ID order. The carrier id is read from PMLAppCache once and set on every
	 * record. Exceptions are swallowed, leaving the rows added before the failure.
	 */
	public ArrayList<LocationData> getLocationListFromAppDB(String status)
	{
		ArrayList<LocationData> locationList = new ArrayList<LocationData>();
		Cursor c = null;
		try{
			int carrierId = PMLAppCache.getCarrierConfig(context).getCarrierId();
			openDBConnection();
			String query = null;
			if(status!=null){
				query = "SELECT * FROM " + TABLE_NAME+" WHERE STATUS = '"+status+"'";
			}else{
				query = "SELECT * FROM " + TABLE_NAME;
			}
			query = query + " ORDER BY LOCATION_ID ";
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
			    do {
			    	
			    	LocationData locData = new LocationData();
			    	// LOCATION_ID is read as text and parsed back to an int.
			    	locData.setLocationId(Integer.parseInt(c.getString(c.getColumnIndex("LOCATION_ID"))));
			    	locData.setLongitude(c.getDouble(c.getColumnIndex("LONGITUDE")));
			    	locData.setLattitude(c.getDouble(c.getColumnIndex("LATTITUDE")));
			    	locData.setAltitude(c.getDouble(c.getColumnIndex("ALTITUDE")));		
			    	// CREATED_DATE holds epoch milliseconds and is turned back into a Date.
			    	locData.setCreatedTime(new Date(c.getLong(c.getColumnIndex("CREATED_DATE"))));
			    	locData.setCarrierId(carrierId);
			    	locData.setSpeed(c.getFloat(c.getColumnIndex("SPEED")));
			    	locData.setAccuracy(c.getFloat(c.getColumnIndex("ACCURACY")));
			    	locData.setProvider(c.getString(c.getColumnIndex("PROVIDER")));
			    	locData.setStatus(c.getString(c.getColumnIndex("STATUS")));
			    	locData.setNoOfSatUsed(c.getInt(c.getColumnIndex("NO_OF_SAT_USED")));
			    	locData.setPassiveLoc(c.getString(c.getColumnIndex("PASSIVE_LOC")));
			    	locationList.add(locData);			    	
			    } while (c.moveToNext());
			}
		}catch (Exception e) {
				
		} finally {
			releaseResources(c);
		}
		return locationList;
	}
	
	
	/**
	 * Joins the list's ids into one IN clause; ids 4 and 9 give DELETE FROM LOCATION_DATA WHERE
	 * LOCATION_ID in (4,9);. An empty list leaves idSequence null, so the method returns without
	 * opening a connection.
	 */
	public void deleteLocations(List<LocationData> locList)
	{
		int count = locList.size();
		String deleteLocation = "DELETE FROM "+TABLE_NAME+" WHERE LOCATION_ID in (";
		
		String idSequence = null;
		
		for(int i=0;i<count;i++)
		{
			if(i==0)
			{
				idSequence = String.valueOf(locList.get(i).getLocationId());
			}
			else
			{
				idSequence = idSequence+","+locList.get(i).getLocationId();
			}
		}
		
		if(idSequence==null)
			return;
		
		try
		{
			openDBConnection();
			deleteLocation= deleteLocation + idSequence+");";
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			db.execSQL(deleteLocation);
		}catch(Exception e)
		{
			AppLoggingUtility.logError(context, e, CLASS_ID + ": "+"Error in delete location data from app database");
		}finally{
			closeDBConnection();
		}
	}
		
	/**
	 * Runs one UPDATE per element, placing each inside IN (...), so an element may be one id or a
	 * comma-separated run such as "4,9". The first failing statement skips the remaining elements
	 * and the error is logged.
	 */
	public void updateLocation(ArrayList<String> locationIds, String status) {

		try {
			openDBConnection();
			for(int i=0;i< locationIds.size();i++){
				String updateLocationStatus = "UPDATE "+TABLE_NAME+" SET STATUS = '"+status+"' WHERE LOCATION_ID in ("+locationIds.get(i)+");";
				SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
				db.execSQL(updateLocationStatus);
			}
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": "+"Error in location status update");
		} finally {
			closeDBConnection();
		}

	}
	
	/**
	 * Sets STATUS to 'c' on every row, with no filter.
	 */
	public void unlockAllLocations() {

		try {
			openDBConnection();
			String updateLocationStatus = "UPDATE "+TABLE_NAME+" SET STATUS = 'c'";
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			db.execSQL(updateLocationStatus);
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": "+"Error in location status update");
		} finally {
			closeDBConnection();
		}

	}
	
	/**
	 * A positive preLocationId selects rows with a larger id; otherwise rows created after
	 * preLocTime in epoch milliseconds are selected. Rows marked PASSIVE_LOC 'Y' and rows with
	 * ACCURACY above 30 are dropped. For example, (0, 1000) gives WHERE CREATED_DATE >1000 AND
	 * PASSIVE_LOC != 'Y' AND ACCURACY <= 30 ORDER BY LOCATION_ID ASC. Unlike the status overload,
	 * this one leaves created time and carrier id unset and drops exceptions silently.
	 */
	public ArrayList<LocationData> getLocationListFromAppDB(long preLocationId, long preLocTime)
	{
		
		ArrayList<LocationData> locationList = new ArrayList<LocationData>();
		Cursor c = null;
		try{

			openDBConnection();
			String query=null;
			if(preLocationId>0) {
				query = "SELECT * FROM " + TABLE_NAME+" WHERE LOCATION_ID >"+preLocationId;
			}
			else {
				query = "SELECT * FROM " + TABLE_NAME+" WHERE CREATED_DATE >"+preLocTime;
			}
			query = query + " AND PASSIVE_LOC != 'Y'";
			query = query + " AND ACCURACY <= 30";
			query = query + " ORDER BY LOCATION_ID ASC";
			SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
			c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
			    do {
			    	
			    	LocationData locData = new LocationData();
			    	locData.setLocationId(Integer.parseInt(c.getString(c.getColumnIndex("LOCATION_ID"))));
			    	locData.setLongitude(c.getDouble(c.getColumnIndex("LONGITUDE")));
			    	locData.setLattitude(c.getDouble(c.getColumnIndex("LATTITUDE")));
			    	locData.setAltitude(c.getDouble(c.getColumnIndex("ALTITUDE")));
			    	
			    	locData.setSpeed(c.getFloat(c.getColumnIndex("SPEED")));
			    	locData.setAccuracy(c.getFloat(c.getColumnIndex("ACCURACY")));
			    	locData.setProvider(c.getString(c.getColumnIndex("PROVIDER")));
			    	locData.setStatus(c.getString(c.getColumnIndex("STATUS")));
			    	locData.setNoOfSatUsed(c.getInt(c.getColumnIndex("NO_OF_SAT_USED")));
			    	locData.setPassiveLoc(c.getString(c.getColumnIndex("PASSIVE_LOC")));
			    	
			    	locationList.add(locData);
			    	
			    } while (c.moveToNext());
			}
		}catch (Exception e) {
		}finally{
			releaseResources(c);
		}
		
		return locationList;
	}
	


}
