/*
 * Stores announcement records in ANNOUNCEMENT_MASTER and reads them back as AnnouncementData
 * objects. Each query and update method fetches the shared SQLiteDatabase from PMLAppDBUtil,
 * catches and logs any exception, and returns 0, null, false or the rows read so far instead of
 * throwing. Reads look up each column by name, so column order in the table does not matter here.
 * Acknowledgement lives in the ACK text column, which updateAnnouncementReadStatus writes for all
 * rows and isUnacknowledgedDataAvailable checks.
 */
package com.elvania.geoattendance.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.AnnouncementData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Date;

public class AnnouncementsDBHandler extends CommonDBHandler {

    private static final String CLASS_ID = AnnouncementsDBHandler.class.getSimpleName();

    public static final String TABLE_NAME = "ANNOUNCEMENT_MASTER";

    /**
     * APP_ID is the local key; ANNOUNCEMENT_ID has no unique constraint, so the same id can be
     * stored twice and lookups by it take or change every match. Times are epoch milliseconds; the
     * LONG type gets NUMERIC affinity in SQLite, which keeps such values as integers.
     */
    private static final String TABLE_DDL = "CREATE TABLE "+TABLE_NAME+" ("
            + "APP_ID INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + "ANNOUNCEMENT_ID INTEGER" + ","
            + "TYPE TEXT" + ","
            + "BODY TEXT" + ","
            + "CREATED_TIME LONG" + ","
            + "ACTION_TIME LONG" + ","
            + "ACK TEXT" + ","
            + "CUSTOMER_NAME TEXT" + ","
            + "SENDER TEXT" + ","
            + "SUBJECT TEXT" + ","
            + "VISIT_REF_ID INTEGER" + ","
            + "CUSTOMER_ID INTEGER"
            + ")";

    public AnnouncementsDBHandler(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase dbObj) {
        dbObj.execSQL(TABLE_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase dbObj, int oldVersion, int newVersion) {
        // Tables created before version 2 lack SENDER and SUBJECT. These go through the
        // error-swallowing execSQL, so a column that already exists only logs and the other step
        // still runs.
        if (oldVersion < DB_VERSION_02){
            execSQL(dbObj, "ALTER TABLE "+TABLE_NAME+" ADD SENDER TEXT");
            execSQL(dbObj, "ALTER TABLE "+TABLE_NAME+" ADD SUBJECT TEXT");
        }
    }

    /**
     * Returns the new APP_ID from insert, -1 when insert fails, or 0 when an exception is thrown
     * first; createdTime must be non-null because getTime() is called on it.
     */
    public long createAnnouncementData(AnnouncementData announcementData){
        long id = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("ANNOUNCEMENT_ID", announcementData.getAnnouncementId());
            values.put("TYPE", announcementData.getType());
            values.put("BODY", announcementData.getMessageBody());
            values.put("CREATED_TIME", announcementData.getCreatedTime().getTime());
            values.put("ACTION_TIME", announcementData.getActionTime());
            values.put("ACK", announcementData.getAckFlag());
            values.put("CUSTOMER_ID", announcementData.getCustomerId());
            values.put("CUSTOMER_NAME", announcementData.getCustomerName());
            values.put("VISIT_REF_ID", announcementData.getVisitRefId());
            values.put("SENDER", announcementData.getSender());
            values.put("SUBJECT", announcementData.getSubject());

            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            id = db.insert(TABLE_NAME, null, values);
        }catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": "+ AndroidAppUtil.getString(context, R.string.errorCreatingAppState));
        }finally{
            closeDBConnection();
        }
        return id;
    }

    /**
     * Sets VISIT_REF_ID on every row with the given ANNOUNCEMENT_ID; no match changes nothing.
     */
    public void updateVisitRefId(int visitRefId, int announcementId) {
        try {
            openDBConnection();
            String updateQuery = "UPDATE "+TABLE_NAME+" SET VISIT_REF_ID = "+visitRefId +" WHERE ANNOUNCEMENT_ID = " +announcementId;

            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            db.execSQL(updateQuery);
        } catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in updateAnnouncementReadStatus");
        }finally {
            closeDBConnection();
        }
    }


    /**
     * Each optional filter adds one condition: createOn > 0 keeps rows created strictly earlier,
     * announcementId > 0 keeps that id, and a non-blank searchText matches BODY. E.g. sortBy
     * "DESC", createOn 5000, searchText "leave" gives WHERE 1 = 1 AND CREATED_TIME < 5000 AND BODY
     * LIKE ? ORDER BY CREATED_TIME DESC LIMIT 20 with argument %leave%. Passing the oldest
     * CREATED_TIME of one page as createOn gives the next 20 older rows.
     */
    public ArrayList<AnnouncementData> getAnnouncementList(String sortBy, long createOn, String searchText, int announcementId) {
        ArrayList<AnnouncementData> annList = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDBConnection();

            // 1 = 1 lets every filter start with AND whether or not an earlier one was added.
            String selectQuery = "SELECT * FROM "+TABLE_NAME +" WHERE 1 = 1";
            if(createOn > 0){
                selectQuery = selectQuery +" AND CREATED_TIME < "+createOn;
            }

            if(announcementId > 0){
                selectQuery = selectQuery +" AND ANNOUNCEMENT_ID = "+announcementId;
            }

            String[] selectionArgs = null;
            // searchText is passed as a bound argument wrapped in %...%, so it matches anywhere in
            // BODY; % and _ inside it still act as wildcards, and SQLite's LIKE ignores ASCII
            // case.
            if(AppUtil.isNotBlank(searchText)){
                selectQuery = selectQuery +" AND BODY LIKE ?";
                selectionArgs = new String[]{"%"+searchText+"%"};
            }

            // The 20-row limit applies only when a sort direction is given; without sortBy every
            // matching row comes back in no guaranteed order.
            if (!AppUtil.isBlank(sortBy)) {
                selectQuery = selectQuery +" ORDER BY CREATED_TIME "+sortBy;
                selectQuery = selectQuery +" LIMIT 20";
            }

            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            cursor = db.rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do{
                    AnnouncementData listData = new AnnouncementData();
                    listData.setAnnouncementId(cursor.getInt(cursor.getColumnIndex("ANNOUNCEMENT_ID")));
                    listData.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                    listData.setMessageBody(cursor.getString(cursor.getColumnIndex("BODY")));
                    listData.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_TIME"))));
                    listData.setActionTime(cursor.getLong(cursor.getColumnIndex("ACTION_TIME")));
                    listData.setAckFlag(cursor.getString(cursor.getColumnIndex("ACK")));
                    listData.setCustomerId(cursor.getInt(cursor.getColumnIndex("CUSTOMER_ID")));
                    listData.setCustomerName(cursor.getString(cursor.getColumnIndex("CUSTOMER_NAME")));
                    listData.setVisitRefId(cursor.getInt(cursor.getColumnIndex("VISIT_REF_ID")));
                    listData.setSender(cursor.getString(cursor.getColumnIndex("SENDER")));
                    listData.setSubject(cursor.getString(cursor.getColumnIndex("SUBJECT")));
                    annList.add(listData);
                }while(cursor.moveToNext());
            }

        }catch (Exception e){
            // On a failure mid-loop the rows already added are still returned.
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in getAnnouncementList");
        }finally {
            releaseResources(cursor);
        }
        return annList;
    }

    /**
     * Returns the first row whose ANNOUNCEMENT_ID equals messageId, or null when none exists or
     * the query fails.
     */
    public AnnouncementData isDataAvailable(int messageId) {
        AnnouncementData appData = null;
        Cursor cursor = null;
        try {
            openDBConnection();
            String selectQuery = "SELECT * FROM "+TABLE_NAME +" WHERE ANNOUNCEMENT_ID = "+messageId;
            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();

            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                appData = new AnnouncementData();
                appData.setAnnouncementId(cursor.getInt(cursor.getColumnIndex("ANNOUNCEMENT_ID")));
                appData.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                appData.setMessageBody(cursor.getString(cursor.getColumnIndex("BODY")));
                appData.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_TIME"))));
                appData.setActionTime(cursor.getLong(cursor.getColumnIndex("ACTION_TIME")));
                appData.setAckFlag(cursor.getString(cursor.getColumnIndex("ACK")));
                appData.setCustomerId(cursor.getInt(cursor.getColumnIndex("CUSTOMER_ID")));
                appData.setCustomerName(cursor.getString(cursor.getColumnIndex("CUSTOMER_NAME")));
                appData.setVisitRefId(cursor.getInt(cursor.getColumnIndex("VISIT_REF_ID")));
                appData.setSender(cursor.getString(cursor.getColumnIndex("SENDER")));
                appData.setSubject(cursor.getString(cursor.getColumnIndex("SUBJECT")));
            }
        }catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in isDataAvailable");
        }finally {
            releaseResources(cursor);
        }
        return appData;
    }

    /**
     * True when at least one row has an ACK other than 'Y'. A row with NULL ACK does not count,
     * since NULL != 'Y' is not true in SQL.
     */
    public boolean isUnacknowledgedDataAvailable() {
        boolean isAvl = false;
        Cursor cursor = null;
        try {
            openDBConnection();
            String selectQuery = "SELECT * FROM "+TABLE_NAME +" WHERE ACK != 'Y'";
            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();

            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                isAvl = true;
            }
        }catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in isUnacknowledgedDataAvailable");
        }finally {
            releaseResources(cursor);
        }
        return isAvl;
    }

    /**
     * No WHERE clause: every row gets the same ACK; e.g. ack "Y" makes
     * isUnacknowledgedDataAvailable return false until a row with another non-null ACK is
     * inserted.
     */
    public void updateAnnouncementReadStatus(String ack) {
        try {
            openDBConnection();
            String updateQuery = "UPDATE "+TABLE_NAME+" SET ACK = ?";

            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            db.execSQL(updateQuery, new Object[]{ack});
        } catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in updateAnnouncementReadStatus");
        }finally {
            closeDBConnection();
        }
    }

    /**
     * Removes every row; with AUTOINCREMENT, SQLite keeps the sequence, so new APP_ID values
     * continue above the old highest.
     */
    public void deleteAnnouncementDb() {
        try {
            openDBConnection();
            SQLiteDatabase db = PMLAppDBUtil.getInstance(context).getDabase();
            db.execSQL("DELETE FROM "+TABLE_NAME);
        } catch (Exception e){
            AppLoggingUtility.logError(context,e,CLASS_ID+": Error in deleteAnnouncementDb");
        }finally {
            closeDBConnection();
        }
    }
}
