/*
 * Keeps a CONTACTS_TABLE of names and numbers for dialing, and creates that table through the
 * onCreate hook of CommonDBHandler. Each public method calls openDBConnection, runs SQL on the
 * database returned by PMLAppDBUtil, and ends with closeDBConnection or releaseResources in a
 * finally block. Names are upper-cased when inserted, so a lookup by name has to pass the
 * upper-case form to match. When nothing is found, the read methods return an empty list, an empty
 * ContactData or false rather than null.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.ContactData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;

/**
 * Helper class for populating contacts for dialing purpose.
 *
 */
public class ContactDBHandler extends CommonDBHandler {

	private static final String CLASS_ID = ContactDBHandler.class.getSimpleName();
	
	public static final String TABLE_NAME = "CONTACTS_TABLE";
	/**
	 * There is no key or unique constraint, so the same contact can be stored many times;
	 * deleteAllContacts is the only method here that removes rows.
	 */
	private static final String TABLE_DDL ="CREATE TABLE " + TABLE_NAME + " (CONTACT_NAME TEXT," +
											"CONTACT_NUMBER TEXT)";
	
	/** Will be used for DML operations like Insert, Update, Delete and Select */
	public ContactDBHandler(Context context){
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
	 * Inserts the given contacts in application's managed DB, one record per contact. The contact name is stored
	 * in upper case.
	 */
	public void createContactRecords(ArrayList<ContactData> contacts) {
		// The connection is opened and closed once per contact, and a failure on one contact is
		// logged before the loop moves on to the next. An empty list inserts nothing, and a null
		// list throws before any connection is opened.
		for(ContactData contact : contacts){
			try{
				openDBConnection();
				StringBuilder sql = new StringBuilder();
				sql.append("INSERT INTO ").append(TABLE_NAME)
				.append("(CONTACT_NAME,CONTACT_NUMBER)").append("VALUES(")
				.append("?,")
				.append("?);");
				
				// A null contact name makes toUpperCase throw; the exception is caught and logged,
				// and that contact is skipped.
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString(),
						new Object[]{contact.getContactName().toUpperCase(), String.valueOf(contact.getContactNumber())});
				
			}catch (Exception e) {
				AppLoggingUtility.logError(context, e, "Error inserting customer data");
			}finally{
				closeDBConnection();
			}			
		}
	}

	public ArrayList<ContactData> getContactListFromAppDB() {
		ArrayList<ContactData> contactList = new ArrayList<ContactData>();
		Cursor cursor = null;
		try {
			openDBConnection();
			StringBuilder query = new StringBuilder();
			// Sorting uses the stored upper-case names, so mixed-case input still comes back in
			// one alphabetical order.
			query.append("SELECT * FROM ").append(TABLE_NAME).append(" ORDER BY CONTACT_NAME");

			// There is no catch block, so a query failure reaches the caller after
			// releaseResources has run in the finally block.
			cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query.toString(), null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					ContactData contact = new ContactData();
					contact.setContactName(cursor.getString(cursor.getColumnIndex("CONTACT_NAME")));
					contact.setContactNumber(cursor.getString(cursor.getColumnIndex("CONTACT_NUMBER")));
					contactList.add(contact);
				} while (cursor.moveToNext());
			}
		} finally {
			releaseResources(cursor);
		}
		return contactList;
	}
	
	/* This method deletes all contacts. */
	public void deleteAllContacts(){
		try {
			openDBConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(TABLE_NAME);
			
			PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql.toString());
			
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorDeleteCaptureFileInfo));
		} finally {
			closeDBConnection();
		}
	}
	
	/**
	 * The match is exact and case-sensitive against the upper-case stored names: a contact
	 * inserted as "abc" is found only with "ABC".
	 */
	public ContactData getContactByName(String contactNameToFetch){
		ContactData contact = new ContactData();
		try{
			openDBConnection();
			
			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ").append(TABLE_NAME);
			query.append(" WHERE CONTACT_NAME = ?");

			// String.valueOf turns a null argument into the text "null", so a null name searches
			// for that literal text instead of failing.
			Cursor cursor = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(query.toString(),
					new String[]{String.valueOf(contactNameToFetch)});
			// only the first matching row is used
			if (cursor.moveToFirst()) {
				contact.setContactName(cursor.getString(cursor.getColumnIndex("CONTACT_NAME")));
				contact.setContactNumber(cursor.getString(cursor.getColumnIndex("CONTACT_NUMBER")));
			}
			cursor.close();
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e, CLASS_ID + ": " + AndroidAppUtil.getString(context, R.string.errorDeleteCaptureFileInfo));
		} finally {
			closeDBConnection();
		}
		// Returns a ContactData with unset fields when no row matches or the query fails, so
		// callers must check its fields rather than test for null.
		return contact;	
	}

	/**
	 * Returns true exactly when the table holds at least one row; the loop sets the flag on every
	 * row, so its final value depends only on whether the first moveToFirst succeeded.
	 */
	public boolean isContactsPresent_App() {
		
		boolean hasContacts = false;
		
		Cursor c = null;
		try {
			openDBConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ").append(TABLE_NAME);
			
			c = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(sql.toString(),null);
			if (c.moveToFirst()) {
				do {
					hasContacts= true;
				} while (c.moveToNext());
			}
		} finally {
			releaseResources(c);
		}
		return hasContacts;
	}
}
