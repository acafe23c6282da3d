/*
 * Stores metadata for captured files that are waiting to be uploaded: location, speed, file name,
 * type token, creation time, owning object id and type, and status. createCapturedImageInfo adds a
 * row, getCapturedImages reads rows with optional filters and sorting, deleteSentFileRecord
 * removes rows by file name, and deleteFileDatabase empties the table. Each method calls
 * openDBConnection before using the database from PMLAppDBUtil and releases the connection in a
 * finally block.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.FileUploadData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class for populating the metadata information (INSERT, SELECT, UPDATE, DELETE) related to captured files. 
 *
 */
public class FileDBHandler extends CommonDBHandler {
	
	private static final String CLASS_ID = FileDBHandler.class.getSimpleName();
    
	public static final String TABLE_NAME 	= "CAPTURE_FILE_INFO";
	
	/**
	 * FILE_ID grows with each insert, so its maximum is the newest row, which the latestImageOnly
	 * filter depends on. FILE_TYPE holds the file's purpose token, and the column name LATTITUDE
	 * must be spelled this way in every query.
	 */
	private static final String TABLE_DDL =	"CREATE TABLE "+TABLE_NAME+" (FILE_ID INTEGER PRIMARY KEY AUTOINCREMENT" +
											",LONGITUDE DOUBLE" +
											",LATTITUDE DOUBLE" +
											",SPEED FLOAT" +
											",FILE_TYPE TEXT" +
											",FILE_NAME TEXT" +
											",CREATED_DATE LONG" +
											",OBJECT_ID INTEGER" +
											",OBJECT_TYPE TEXT" +
											",STATUS TEXT"+")";	
  
	
   	/** Will be used for DML operations like Insert, Update, Delete and Select */
   	public FileDBHandler(Context context){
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

	}
	
	/**
	 * Will create an entry in application's managed DB for capturing the path of the captured image. This will be used
	 * by application to send the file to webservice.
	 */
	public void createCapturedImageInfo(FileUploadData fileData) {
		try{
			openDBConnection();
			StringBuilder sql = new StringBuilder();
			// Longitude, latitude, speed, created time and object id go in as literals. Only the
			// four text columns use placeholders, in the column-list order FILE_NAME, FILE_TYPE,
			// STATUS, OBJECT_TYPE.
			sql.append("INSERT INTO ").append(TABLE_NAME).append("(")
			.append("LONGITUDE, ").append("LATTITUDE, ").append("SPEED, ").append("FILE_NAME, ")
			.append("FILE_TYPE, ").append("CREATED_DATE, ").append("STATUS, ")
			.append("OBJECT_ID, ").append("OBJECT_TYPE ")
			.append(")VALUES( ").append(fileData.getLongitude()).append(",")
			.append(fileData.getLattitude()).append(",")
			.append(fileData.getSpeed()).append(",")
			.append("?,")
			.append("?,")
			.append(fileData.getCreatedTime().getTime()).append(",")
			.append("?,")
			.append(fileData.getObjectId()).append(",")
			.append("?);");
			
			// These four values must keep the same order as the placeholders above, with the
			// purpose token going into FILE_TYPE.
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString(), new Object[]{
					String.valueOf(fileData.getFileName()),
					String.valueOf(fileData.getPurposeToken()),
					String.valueOf(fileData.getStatus()),
					String.valueOf(fileData.getObjectType())});
			
		}catch (Exception e) {
			// Insert failures are only logged, so the caller cannot tell whether the row exists.
			AppLoggingUtility.logError(context, e, AndroidAppUtil.getString(context, R.string.errorCreateCapFileInfo));
		}finally{
			closeDBConnection();
		}
		
     }
	
	/* This method fetches the file information which will be uploaded to server*/
	public ArrayList<FileUploadData> getCapturedImages(boolean latestImageOnly, String sortOrder, String objectType,
			int objectId) {
		ArrayList<FileUploadData> fileData = new ArrayList<FileUploadData>();
		Cursor cursor = null;
		try {
			openDBConnection();

			StringBuilder query = new StringBuilder();
			// "1=1" lets each optional filter below begin with AND, whichever of them are present.
			query.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE 1=1 ");
			String[] queryArgs = null;

			if (latestImageOnly) {
				// The MAX is taken over the whole table rather than over the other filters. If the
				// newest row belongs to object 5, asking for object 3 with latestImageOnly returns
				// an empty list.
				query.append(" AND FILE_ID = (SELECT MAX(FILE_ID) FROM ").append(TABLE_NAME).append(" )");
			}
			// This is the only placeholder, so queryArgs holds at most one value; any new filter
			// that uses "?" has to extend this array in the same order.
			if (!AppUtil.isBlank(objectType)) {
				query.append(" AND OBJECT_TYPE = ?");
				queryArgs = new String[]{objectType};
			}
			// An objectId of zero or less turns off the object filter.
			if (objectId > 0) {
				query.append(" AND OBJECT_ID = ").append(objectId);
			}
			
			if(!AppUtil.isBlank(sortOrder)){
				// sortOrder is appended as written, so it must be a valid SQL direction such as
				// ASC or DESC; when it is blank, no ORDER BY is added and row order is not
				// specified.
				query.append(" ORDER BY CREATED_DATE ").append(sortOrder);
			}

			cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query.toString(), queryArgs);

			if (cursor.moveToFirst()) {
				do {
					FileUploadData file = new FileUploadData();
					file.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
					file.setLattitude(cursor.getDouble(cursor.getColumnIndex("LATTITUDE")));
					file.setSpeed(cursor.getFloat(cursor.getColumnIndex("SPEED")));
					file.setFileName(cursor.getString(cursor.getColumnIndex("FILE_NAME")));
					file.setPurposeToken(cursor.getString(cursor.getColumnIndex("FILE_TYPE")));
					file.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
					file.setObjectType(cursor.getString(cursor.getColumnIndex("OBJECT_TYPE")));
					file.setObjectId(cursor.getInt(cursor.getColumnIndex("OBJECT_ID")));
					file.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE"))));
					fileData.add(file);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged and whatever rows were read before the failure are still returned.
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorReadCaptureFileInfo));
		} finally {
			releaseResources(cursor);
		}
		return fileData;
	}
	
	/* This method deletes the metadata of the given file from application's managed DB, e.g. after the file has
	 * been transferred to Server. */
	public void deleteSentFileRecord(String fileName){
		try {
			openDBConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(TABLE_NAME).append(" WHERE FILE_NAME ")
			.append("= ? ;");
			
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString(), new Object[]{String.valueOf(fileName)});
			
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorDeleteCaptureFileInfo));
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * Deleting with a null where clause removes every row. With no catch block, errors reach the
	 * caller after the connection is closed.
	 */
	public void deleteFileDatabase() {
		try {
			openDBConnection();
			PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME, null, null);
		} finally {
			closeDBConnection();
		}
	}
	
}
