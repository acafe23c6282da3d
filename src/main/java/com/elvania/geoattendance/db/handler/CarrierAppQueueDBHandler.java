/*
 * Stores messages in CARRIER_APP_QUEUE, each tagged with a caller-supplied CARRIER_APP_QUEUE_ID
 * and a PROCESSED_STATUS flag. createAppQueueMessageInDB adds a message,
 * updateQueueProcessedStatusState sets its status, and deleteProcessedMessagesPoints removes rows
 * whose status is 'Y'. An entry therefore moves from insert, to marking, to cleanup. Each data
 * method opens the connection and, in a finally block, closes it or releases the cursor.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.CarrierAppQueueData;
import com.elvania.geoattendance.utility.AppLoggingUtility;

public class CarrierAppQueueDBHandler   extends CommonDBHandler {
	
	private static final String CLASS_ID = CarrierAppQueueDBHandler.class.getSimpleName();
	public static final String TABLE_NAME = "CARRIER_APP_QUEUE";
	

	/**
	 * There is no primary key or unique constraint. Inserting the same id twice keeps both rows,
	 * and a lookup by that id then sees whichever row the cursor returns first.
	 */
	private static final String TABLE_DDL = "CREATE TABLE "+TABLE_NAME+
											" (" +
											"CARRIER_APP_QUEUE_ID INTEGER,"+ 
											"PROCESSED_STATUS TEXT,"+
											"MESSAGE TEXT"+
											")";

	public CarrierAppQueueDBHandler(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_DDL);
	}

	/**
	 * Upgrades leave this table as created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	} 

	public void deleteProcessedMessagesPoints() {
		try {
			openDBConnection();
			// Only the exact text 'Y' counts as processed. Rows with any other status, including
			// the text "null", are kept.
			String sql = "DELETE FROM "+TABLE_NAME+" WHERE PROCESSED_STATUS = 'Y';";
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql);				
		} catch (Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error in delete processed message");
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * @param queueId
	 * @param status
	 */
	public void updateQueueProcessedStatusState(int queueId, String status) {
		try {
			openDBConnection();
			// queueId is joined into the SQL and status is bound, so every row with that id is
			// updated.
			String sql = "UPDATE "+TABLE_NAME
						+" SET PROCESSED_STATUS = ? WHERE CARRIER_APP_QUEUE_ID="+queueId;
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql, new Object[]{String.valueOf(status)});				
		} catch (Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error in updating queue status");
		} finally {
			closeDBConnection();
		}
	}	
	
	/**
	 * @param queueData
	 */
	public void createAppQueueMessageInDB(CarrierAppQueueData queueData) {
		try {
			openDBConnection();
			
			// The id goes in as a literal number while status and message are bound.
			// String.valueOf stores a null status or message as the text "null".
			String sql = "INSERT INTO "
					+ TABLE_NAME
					+ "(CARRIER_APP_QUEUE_ID, "
							+"PROCESSED_STATUS, "
							+"MESSAGE"
					+")"+ "VALUES("
					+ queueData.getCarrierAppQueueId()
					+ ",?"
					+ ",?"
					+ ")" + ";";
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql,
						new Object[]{String.valueOf(queueData.getStatus()), String.valueOf(queueData.getMessage())});
		} catch (Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error saving queue record");
		} finally {
			closeDBConnection();
		}
	}	

	/** 
	 * @param queueId
	 * @return
	 * @throws SQLException
	 */
	public CarrierAppQueueData getCarrierAppQueueRecord(int queueId) throws SQLException {
		Cursor c = null;
		CarrierAppQueueData queueData = null;
		try {
			 openDBConnection();
			 String sql = "SELECT * FROM "+TABLE_NAME+" WHERE CARRIER_APP_QUEUE_ID= "+queueId ;
			 c = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(sql, null);
			 // Returns null when no row matches. If the query fails, the error is only logged and
			 // null is returned as well.
			 if(c != null && c.getCount() > 0){
				 queueData = new CarrierAppQueueData();
				 c.moveToFirst();
				 queueData.setMessage(c.getString(c.getColumnIndex("MESSAGE")));
				 queueData.setStatus(c.getString(c.getColumnIndex("PROCESSED_STATUS")));
				 queueData.setCarrierAppQueueId(c.getInt(c.getColumnIndex("CARRIER_APP_QUEUE_ID")));
		     }
		} catch (Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": Error reading carrier app properties");
		} finally {
			releaseResources(c);
		}		
		return queueData;
	}

	public void deleteCarrierAppQueueDatabase() {
		try {
			openDBConnection();
			// Clears every row, processed or not. There is no catch, so failures propagate after
			// the connection is closed.
			PMLAppDBUtil.getInstance(context).getDabase().delete(TABLE_NAME,
					null,
					null);
		} finally {
			closeDBConnection();
		}
	}
}
