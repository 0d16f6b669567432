/*
 * Defines column type codes and the BombeInfoT descriptor; DeviceDB creates, and on upgrade drops,
 * every table in tablesInfos.
 */
package com.mimerex.stamp.util;

public final class DBInfo {
	public static final int _TYPE_TEXT = 0;
	public static final int _TYPE_REAL = 1;
	public static final int _TYPE_INTEGER = 2;
	
	public static final int _STRING = 0;
	public static final int _DOUBLE = 1;
	public static final int _INT = 2;
	/**
	 * Because values repeat, insertColumn treats _DATE, _TIMESTAMP, _VARCHAR and _TEXT exactly as
	 * _STRING; _NUMERIC matches no case and reaches the default, which also stores text.
	 */
	public static final int _DATE = 0;
	public static final int _TIMESTAMP = 0;
	
	public static final int _VARCHAR = 0;
	public static final int _TEXT = 0;
	
	public static final int _INTEGER = 2;
	public static final int _FLOAT = 1;
	public static final int _BIGINT = 2;
	public static final int _NUMERIC = 4;
	
	/**
	 * getStoreIDFromDB reads rows by position in this create statement: storeid at 2, bombe0 to
	 * bombe9 at 3 to 12. id is both the only key and the version column.
	 */
	public static DBTableInfo BOMBEINFOT = new DBTableInfo(
			"BombeInfoT",
			"create table BombeInfoT (id integer, serialkey TEXT, storeid TEXT, bombe0 double, bombe1 double, bombe2 double, bombe3 double, bombe4 double, bombe5 double, bombe6 double, bombe7 double, bombe8 double, bombe9 double, createtime date); ",
			new ColumnInfo(new String[] { "id", "serialkey", "storeid", "bombe0", "bombe1",
					"bombe2","bombe3","bombe4","bombe5","bombe6","bombe7","bombe8","bombe9",
					"createtime" }, new int[] {
					_INTEGER, _TEXT, _TEXT, _FLOAT, _FLOAT, _FLOAT,_FLOAT,_FLOAT, _FLOAT, _FLOAT, _FLOAT,_FLOAT,_FLOAT,
					_TIMESTAMP }), new String[] { "id" },
			new int[] { _TYPE_TEXT }, "id");

	
	public static DBTableInfo[] tablesInfos = { BOMBEINFOT };
}
