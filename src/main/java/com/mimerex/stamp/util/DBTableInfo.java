/*
 * Describes one table: its name, create statement, column names and types, the key columns that
 * insertColumn matches on, and the column getTableVersion takes the max of.
 */
package com.mimerex.stamp.util;

public class DBTableInfo { // Table
	public String mName;
	public String mCreationSQL;
	public ColumnInfo mTypes;
	public String[] mSuperKeys;
	public int[] mSuperKeyTypes;
	public String mVersion;

	public DBTableInfo(String _name, String _creationSQL, ColumnInfo _types,
			String[] _superKeys, int[] _superKeyTypes, String _version) {
		mName = _name;
		mCreationSQL = _creationSQL;
		mTypes = _types;
		mVersion = _version;
		// Both key arrays are copied, so later edits to the caller's arrays don't reach this
		// object.
		mSuperKeys = new String[_superKeys.length];
		mSuperKeyTypes = new int[_superKeyTypes.length];
		for (int i = 0; i < mSuperKeys.length; i++) {
			mSuperKeys[i] = new String(_superKeys[i]);
		}
		for (int i = 0; i < mSuperKeyTypes.length; i++) {
			mSuperKeyTypes[i] = _superKeyTypes[i];
		}
	}
};
