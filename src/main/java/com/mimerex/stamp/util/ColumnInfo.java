/*
 * Pairs column names with type codes; count is the shorter array's length, so extra entries in
 * either array are ignored.
 */
package com.mimerex.stamp.util;

public class ColumnInfo {
	String[] names;
	int[] types; // define value(String : 0, double : 1, int : 2)
	int count;

	public ColumnInfo(String[] _names, int[] _types) {
		names = _names;
		types = _types;
		count = Math.min(names.length, types.length);
	}
};
