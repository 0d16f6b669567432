/*
 * Wraps one writable SQLite database built from DBInfo.tablesInfos. The constructor opens it, so
 * mDB is set before any other call; the helper creates the tables on first open and drops and
 * recreates them when DB_VER rises. insertColumn updates rows whose key values match or inserts a
 * new one, and getStoreIDFromDB matches ten input values against BombeInfoT rows to pick a
 * storeid; checkPattern scores eight values without the database.
 */
package com.mimerex.stamp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DeviceDB {
	private DatabaseHelper helper;
	private Context _cont;
	public SQLiteDatabase mDB;

	/**
	 * Raising this makes the helper run onUpgrade on the next open, which drops every listed table
	 * with its rows.
	 */
	final static int DB_VER = 1;

	final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context con, String dbName) {
			super(con, dbName, null, DB_VER);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// Runs each stored create statement in tablesInfos order.
			for (int i = 0; i < DBInfo.tablesInfos.length; i++) {
				db.execSQL(DBInfo.tablesInfos[i].mCreationSQL);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// Only listed tables are dropped, then all are rebuilt empty, so an upgrade keeps no
			// data.
			for (int i = 0; i < DBInfo.tablesInfos.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS "
						+ DBInfo.tablesInfos[i].mName);
			}
			onCreate(db);
		}
	}

	public DeviceDB(Context con) {
		this._cont = con;
		open();
	}

	/**
	 * Counts passes among eight tests: b0 to b3 near 90, and four neighbour ratios near fixed
	 * targets; six or more give 001001, fewer give RESPONSE_NONRESULT. With b0 to b3 at 88 and b4
	 * to b7 all 2, every ratio is 1, so the four near-90 tests plus ratio5 and ratio7 pass: six.
	 */
	public String checkPattern(double b0, double b1, double b2, double b3,
			double b4, double b5, double b6, double b7) {
		int countCheck = 0;
		String strCode = Constants.RESPONSE_NONRESULT;
		// A zero divisor yields an infinite or NaN ratio, and that test then fails, since neither
		// compares below 0.15.
		double ratio4 = b4 / b7;
		double ratio5 = b5 / b4;
		double ratio6 = b6 / b5;
		double ratio7 = b7 / b6;
		if (Math.abs(90 - b0) < 6)
			countCheck++;
		if (Math.abs(90 - b1) < 6)
			countCheck++;
		if (Math.abs(90 - b2) < 6)
			countCheck++;
		if (Math.abs(90 - b3) < 6)
			countCheck++;
		if (Math.abs(0.57735 - ratio4) < 0.15)
			countCheck++;
		if (Math.abs(1 - ratio5) < 0.15)
			countCheck++;
		if (Math.abs(1.73205 - ratio6) < 0.15)
			countCheck++;
		if (Math.abs(1 - ratio7) < 0.15)
			countCheck++;

		if (countCheck >= 6)
			strCode = "001001";
		return strCode;
	}

	public void close() {
		if (mDB.isOpen())
			mDB.close();
	}

	/**
	 * Returns null for null, empty or unequal arrays; superKeyTypes only sets the loop bound. Keys
	 * {id, storeid} with values {7, S1} run delete from tableName where id = ? and storeid = ?,
	 * binding 7 and S1. The caller owns the returned cursor.
	 */
	public Cursor deleteColumn(String tableName, String[] superKeys,
			String[] superKeyValues, int[] superKeyTypes) {
		// superKeys is not null
		// superKeyValues is not null
		// superKeyTypes is not null
		// superKeys.length == superKeyValues.length
		// superKeyValues.length == superKeyTypes.length
		// 0 < superKeys.length
		// 0 < superKeyValues.length
		// 0 < superKeyTypes.length

		String exeStr = "";

		if (superKeys == null || superKeyValues == null || superKeyTypes == null)
			return null;
		if (superKeys.length != superKeyValues.length)
			return null;
		if (superKeyValues.length != superKeyTypes.length)
			return null;
		if (superKeys.length <= 0 || superKeyValues.length <= 0
				|| superKeyTypes.length <= 0)
			return null;

		String[] whereArgs = new String[superKeyValues.length];
		exeStr += " where " + superKeys[0] + " = ?";
		whereArgs[0] = String.valueOf(superKeyValues[0]);

		for (int i = 1; i < superKeyTypes.length; i++) {
			exeStr += " and " + superKeys[i] + " = ?";
			whereArgs[i] = String.valueOf(superKeyValues[i]);
		}

		// Table and key names are joined into the SQL text as given; only the values are bound.
		// SQLite runs the statement only when the cursor is read, so it is read once here.
		Cursor cursor = mDB.rawQuery("delete from " + tableName + exeStr, whereArgs);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * A null where clause deletes every row; the count of deleted rows is returned.
	 */
	public int deleteTable(DBTableInfo tableInfo) {
		return mDB.delete(tableInfo.mName, null, null);
	}

	/**
	 * No arguments are bound, so whereClause must hold literal values, not ? placeholders.
	 */
	public int deleteTable(DBTableInfo tableInfo, String whereClause) {
		return mDB.delete(tableInfo.mName, whereClause, null);
	}

	public void execQuery(String query) {
		mDB.execSQL(query);
	}

	/**
	 * Builds the same key filter as deleteColumn and returns null on the same bad input; the
	 * caller must close the cursor.
	 */
	public Cursor getColumn(String tableName, String[] superKeys,
			String[] superKeyValues, int[] superKeyTypes) {
		// superKeys is not null
		// superKeyValues is not null
		// superKeyTypes is not null
		// superKeys.length == superKeyValues.length
		// superKeyValues.length == superKeyTypes.length
		// 0 < superKeys.length
		// 0 < superKeyValues.length
		// 0 < superKeyTypes.length

		String exeStr = "";
		if (superKeys == null || superKeyValues == null || superKeyTypes == null)
			return null;
		if (superKeys.length != superKeyValues.length)
			return null;
		if (superKeyValues.length != superKeyTypes.length)
			return null;
		if (superKeys.length <= 0 || superKeyValues.length <= 0
				|| superKeyTypes.length <= 0)
			return null;

		String[] whereArgs = new String[superKeyValues.length];
		exeStr += " where " + superKeys[0] + " = ?";
		whereArgs[0] = String.valueOf(superKeyValues[0]);

		for (int i = 1; i < superKeyTypes.length; i++) {
			exeStr += " and " + superKeys[i] + " = ?";
			whereArgs[i] = String.valueOf(superKeyValues[i]);
		}

		return mDB.rawQuery("select * from " + tableName + exeStr, whereArgs);
	}

	public Cursor getQueryResult(String query) {
		return mDB.rawQuery(query, null);
	}

	/**
	 * Returns the storeid of the best-matching BombeInfoT row, or RESPONSE_NONRESULT. b0 to b4 are
	 * compared directly and b6 to b9 as ratios to the previous value, so b5 enters only through n,
	 * and bombe5 is compared with 1.
	 */
	public String getStoreIDFromDB(double b0, double b1, double b2, double b3,
			double b4, double b5, double b6, double b7, double b8, double b9) {
		double n = b6 / b5;
		double p = b7 / b6;
		double q = b8 / b7;
		double r = b9 / b8;
		// A loose SQL filter comes first: ±10 on bombe0 to bombe4 and ±0.18 on the ratio columns,
		// with the bounds written into the text rather than bound.
		String query = "select * from " + DBInfo.BOMBEINFOT.mName
				+ " WHERE bombe0 BETWEEN " + (b0 - 10) + " AND " + (b0 + 10)+ " AND bombe1 BETWEEN " + (b1 - 10)
				+ " AND " + (b1 + 10) + " AND bombe2 BETWEEN " + (b2 - 10) + " AND " + (b2 + 10)
				+ " AND bombe3 BETWEEN " + (b3 - 10) + " AND " + (b3 + 10)
				+ " AND bombe4 BETWEEN " + (b4 - 10) + " AND " + (b4 + 10) + " AND bombe5 BETWEEN "
				+ (1 - 0.18) + " AND " + (1 + 0.18) 
				+ " AND bombe6 BETWEEN " + (n - 0.18) + " AND " + (n + 0.18) + " AND bombe7 BETWEEN "
				+ (p - 0.18) + " AND " + (p + 0.18) + " AND bombe8 BETWEEN " + (q - 0.18)
				+ " AND " + (q + 0.18) + " AND bombe9 BETWEEN " + (r - 0.18) + " AND "
				+ (r + 0.18);
		
		Cursor cursor = mDB.rawQuery(query, null);

		String strStoreID = Constants.RESPONSE_NONRESULT;

		if (cursor.getCount() > 0) {
			double minValue = -1;
			int maxCount = -1;
			cursor.moveToFirst();
			// Column indices follow the create statement: 2 is storeid, 3 to 12 are bombe0 to
			// bombe9.
			do {
				// The sum of absolute deviations, so deviations in opposite directions don't cancel.
				double offsetInch = Math.abs(cursor.getDouble(3) - b0)
						+ Math.abs(cursor.getDouble(4) - b1) + Math.abs(cursor.getDouble(5) - b2)
						+ Math.abs(cursor.getDouble(6) - b3) + Math.abs(cursor.getDouble(7) - b4)
						+ Math.abs(cursor.getDouble(8) - 1) + Math.abs(cursor.getDouble(9) - n)
						+ Math.abs(cursor.getDouble(10) - p) + Math.abs(cursor.getDouble(11) - q)
						+ Math.abs(cursor.getDouble(12) - r);

				// Tighter tolerances, 5 and 0.13, count how many of the ten values agree closely.
				int matchCount = 0;
				if (Math.abs(cursor.getDouble(3) - b0) < 5)
					matchCount++;
				if (Math.abs(cursor.getDouble(4) - b1) < 5)
					matchCount++;
				if (Math.abs(cursor.getDouble(5) - b2) < 5)
					matchCount++;
				if (Math.abs(cursor.getDouble(6) - b3) < 5)
					matchCount++;
				if (Math.abs(cursor.getDouble(7) - b4) < 5)
					matchCount++;
				if (Math.abs(cursor.getDouble(8) - 1) < 0.13)
					matchCount++;
				if (Math.abs(cursor.getDouble(9) - n) < 0.13)
					matchCount++;
				if (Math.abs(cursor.getDouble(10) - p) < 0.13)
					matchCount++;
				if (Math.abs(cursor.getDouble(11) - q) < 0.13)
					matchCount++;
				if (Math.abs(cursor.getDouble(12) - r) < 0.13)
					matchCount++;

				// Only rows with nine or ten close values qualify; a higher count wins, and an
				// equal count wins only with a smaller summed deviation. Rows scoring 9 with sum
				// 3, then 10 with 5, then 10 with 4, end on the third.
				if (matchCount > 8) {
					if (minValue == -1 || maxCount < matchCount) {
						strStoreID = cursor.getString(2);
						maxCount = matchCount;
						minValue = offsetInch;
					} else if (maxCount == matchCount && offsetInch < minValue) {
						strStoreID = cursor.getString(2);
						minValue = offsetInch;
					}
				}
			} while (cursor.moveToNext());

		} else {
			Log.d("getStoreIDFromDB", "count 0");
		}
		cursor.close();
		return strStoreID;
	}

	/**
	 * Returns the named column's largest value as a double, or 0 when the cursor has no rows.
	 */
	public double getTableVersion(DBTableInfo tableInfo, String maxValueName) {
		Cursor cursor = mDB.rawQuery(
				"select max(" + maxValueName + ") from " + tableInfo.mName,
				null);
		double ret = 0.0f;

		if (cursor.getCount() <= 0)
			ret = 0.0f;
		else {
			cursor.moveToFirst();
			System.out.println(cursor.getDouble(0));
			ret = cursor.getDouble(0);
		}

		if (cursor != null)
			cursor.close();

		return ret;
	}

	/**
	 * Takes the max of mVersion; for BombeInfoT that is id, so this is the largest id, or -1 when
	 * the cursor has no rows.
	 */
	public int getTableVersion(DBTableInfo tableInfo) {
		Cursor cursor = mDB.rawQuery("select max(" + tableInfo.mVersion
				+ ") from " + tableInfo.mName, null);
		int ret = 0;

		if (cursor.getCount() <= 0)
			ret = -1;
		else {
			cursor.moveToFirst();
			ret = cursor.getInt(0);
		}

		if (cursor != null)
			cursor.close();

		return ret;
	}

	/**
	 * Upserts one row: key values come from map by the table's key names; if any row has them,
	 * every such row is updated, else a row is inserted. All ColumnInfo columns are written either
	 * way, so one absent from map becomes 0, 0.0 or a single space. Returns the updated count or
	 * the new row id, -1 on a failed insert.
	 */
	public long insertColumn(DBTableInfo tableInfo, // DBTableInfo
			HashMap<String, Object> map)
	// HashMap
	{
		// GET Default
		ColumnInfo columns = tableInfo.mTypes;

		// GET SuperKey Info
		int[] superKeyTypes = tableInfo.mSuperKeyTypes;
		Object[] superKeyTables = new Object[superKeyTypes.length];
		String tableName = tableInfo.mName;
		String[] keys = tableInfo.mSuperKeys;
		String exeStr = "";

		for (int i = 0; i < superKeyTables.length; i++) {
			// An absent key becomes the text null in whereArgs, through String.valueOf.
			superKeyTables[i] = map.get(keys[i]);
		}
		// SuperKey
		String[] whereArgs = new String[superKeyTables.length];
		// Needs at least one key, and mSuperKeys at least as long as mSuperKeyTypes, which bounds
		// the loop.
		exeStr += " " + keys[0] + " = ?";
		whereArgs[0] = String.valueOf(superKeyTables[0]);

		for (int i = 1; i < superKeyTypes.length; i++) {
			exeStr += " and " + keys[i] + " = ?";
			whereArgs[i] = String.valueOf(superKeyTables[i]);
		}

		Cursor cursor = mDB.rawQuery("select * from " + tableName + " where "
				+ exeStr, whereArgs);
		// 업데이트

		if (cursor.getCount() > 0) {
			System.out.println("update!");
			ContentValues cv = new ContentValues();
			for (int i = 0; i < columns.count; i++) {
				Object value = map.get(columns.names[i]);
				switch (columns.types[i]) {
				case DBInfo._INT:
					// Text such as 3.5 makes parseInt throw NumberFormatException out of this
					// method.
					value = (value != null ? Integer.parseInt(value.toString())
							: 0);
					cv.put(columns.names[i], (Integer) value);
					break;

				case DBInfo._DOUBLE:
					value = (value != null ? Double
							.parseDouble(value.toString()) : 0.0);
					cv.put(columns.names[i], (Double) value);
					break;

				case DBInfo._STRING:
					if (value != null)
						cv.put(columns.names[i], value.toString());
					else
						cv.put(columns.names[i], " ");
					break;

				default:
					if (value != null)
						cv.put(columns.names[i], value.toString());
					else
						cv.put(columns.names[i], " ");
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// The cursor is closed before writing; exeStr has no where keyword, which update adds
			// itself.
			return mDB.update(tableName, cv, exeStr, whereArgs);
		} else {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < columns.count; i++) {
				Object value = map.get(columns.names[i]);
				switch (columns.types[i]) {
				case DBInfo._INT:
					value = (value != null ? Integer.parseInt(value.toString())
							: 0);
					cv.put(columns.names[i], (Integer) value);
					break;

				case DBInfo._DOUBLE:
					value = (value != null ? Double
							.parseDouble(value.toString()) : 0.0);
					cv.put(columns.names[i], (Double) value);
					break;

				case DBInfo._STRING:
					if (value != null)
						cv.put(columns.names[i], value.toString());
					else
						cv.put(columns.names[i], " ");
					break;

				default:
					if (value != null)
						cv.put(columns.names[i], value.toString());
					else
						cv.put(columns.names[i], " ");
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return mDB.insert(tableInfo.mName, null, cv);

		}

	}

	/**
	 * Stops at the first failed insert and returns -1; earlier rows stay written, as no
	 * transaction wraps the loop. An update of 0 rows counts as success, and an empty array
	 * returns 0.
	 */
	public long insertColumns(DBTableInfo tableInfo, // DBTableInfo
			HashMap<String, Object>[] maps) {
		System.out.println(tableInfo.mName);
		for (int i = 0; i < maps.length; i++)
			if (insertColumn(tableInfo, maps[i]) < 0) {
				return -1; // ERROR
			}
		return 0; // OK
	}

	public boolean isOpen() {
		return mDB.isOpen();
	}

	public void open() {
		helper = new DatabaseHelper(_cont, "MimerexStamp.db"); // DB NAME
		mDB = helper.getWritableDatabase();
	}

	/**
	 * No arguments are bound to whereClause, and a null clause updates every row; returns the
	 * changed row count.
	 */
	public long updateColumn(DBTableInfo tableInfo, // DBTableInfo
			ContentValues cv, String whereClause) {

		return mDB.update(tableInfo.mName, cv, whereClause, null);
	}
}
