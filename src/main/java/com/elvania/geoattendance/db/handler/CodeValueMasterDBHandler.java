/*
 * Holds type, name and value lookup rows in SUB_CODE_VALUE_MASTER. Rows are added one at a time by
 * createCodeValueDataInAppDB, read back per type as CodeValueData lists, and cleared either per
 * type or all at once by deleteAllCodeValueData. Each data method opens the connection and, in a
 * finally block, closes it or releases the cursor.
 */
package com.elvania.geoattendance.db.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.db.CommonDBHandler;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.pojo.CodeValueData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;

public class CodeValueMasterDBHandler extends CommonDBHandler {
	private static final String CLASS_ID = CodeValueMasterDBHandler.class.getSimpleName();
	public static final String TABLE_NAME = "SUB_CODE_VALUE_MASTER";

	/**
	 * ID is assigned automatically, so rows carry no caller key, and duplicates of the same type
	 * and name are kept.
	 */
	private static final String TABLE_DDL = "CREATE TABLE "+TABLE_NAME+
											" ("
											+ "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
											+ "TYPE TEXT,"
											+ "NAME TEXT,"
											+ "VALUE TEXT"
											+ ")";
	
	public CodeValueMasterDBHandler(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_DDL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creates the table when upgrading from any version below DB_VERSION_04, since those
		// databases were built without it. New databases get the table from onCreate.
		if(oldVersion < DB_VERSION_04) {
			db.execSQL(TABLE_DDL);
		}
	}	


	/**
	 * @param type
	 * @param name
	 * @param value
	 */
	public void createCodeValueDataInAppDB(String type, String name, String value) {
		try {
			openDBConnection();

			String sql = "INSERT INTO "+TABLE_NAME+" (TYPE,NAME,VALUE)"
					+ " VALUES (?,?,?);";
				// All three values are bound. A null argument is stored as the text "null".
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql,
						new Object[]{String.valueOf(type), String.valueOf(name), String.valueOf(value)});
		} catch (Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": "
					+ AndroidAppUtil.getString(context, R.string.errorAddCodeValueDataInAppDb));
		} finally {
			closeDBConnection();
		}
	}

	/**
	 * Returns code value data of the given type from db
	 * @return
	 */
	public ArrayList<CodeValueData> getCodeValueDataFromAppDB(String type) {
		Cursor c = null;
		ArrayList<CodeValueData> codeValueDataList = new ArrayList<CodeValueData>();
		try {
			openDBConnection();
			String sql = "SELECT * FROM "+TABLE_NAME+" WHERE TYPE = ?";
			c = PMLAppDBUtil.getInstance(context).getDabase().rawQuery(sql, new String[]{String.valueOf(type)});
			// An unknown type or an empty table gives an empty list rather than null, because the
			// list is created before the query runs.
			if (c.moveToFirst()) {
				do {
					CodeValueData codeValueData = new CodeValueData();
					codeValueData.setType(String.valueOf(c.getString(c.getColumnIndex("TYPE"))));
					// NAME is exposed as the code. String.valueOf turns a NULL column into the
					// text "null".
					codeValueData.setCode(String.valueOf(c.getString(c.getColumnIndex("NAME"))));
					codeValueData.setValue(String.valueOf(c.getString(c.getColumnIndex("VALUE"))));
					codeValueDataList.add(codeValueData);
				} while (c.moveToNext());
			}
		} finally {
			releaseResources(c);
		}	
		return codeValueDataList; 
	}

	/**
	 * @param type
	 * Deletes code value data of the given type, or all of it when type is blank
	 */
	public void deleteAllCodeValueData(String type) {
		try{
			openDBConnection();
			// A type that passes AppUtil.isNotBlank, for example "REASON", deletes only that
			// type's rows. Any other type falls to the else branch and empties the table, because
			// WHERE 1=1 matches every row.
			if(AppUtil.isNotBlank(type)) {
				String sql = "DELETE FROM "+TABLE_NAME+" WHERE 1=1  AND TYPE = ?";
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql, new Object[]{type});
			} else {
				String sql = "DELETE FROM "+TABLE_NAME+" WHERE 1=1 ";
				PMLAppDBUtil.getInstance(context).getDabase().execSQL(sql);
			}
		}catch(Exception ex) {
			AppLoggingUtility.logError(context, ex, CLASS_ID + ": "
					+ AndroidAppUtil.getString(context, R.string.errorDeleteCodeValueDataFromAppDb));
		} finally {
			closeDBConnection();
		}
	}
}
