/*
 * Holds shared static settings: the update URL built from a host and a path when the class loads,
 * the table name, response code strings, and mutable touch limits that CommonUtil.setMaxTouchNum
 * overwrites.
 */
package com.mimerex.stamp.util;

public final class Constants {
	public final static int COMPANY_CODE = 10;
	
	public final static String SERVER_IP = "http://203.0.113.10";
	public final static String DB_UPDATE = "/serialstorage/bombecontrol.php";

	public static String DB_UPDATE_URL = SERVER_IP + DB_UPDATE; // dbupdate

	public static String TABLE_NAME = "sample_storage";
	public final static String RESPONSE_NETWORK_ERROR_CODE = "Code06";
	public final static String RESPONSE_NONRESULT = "Code04";
	public final static String RESPONSE_TIMEOUT = "Code05";
	public final static String RESPONSE_LENGTH_ERROR_CODE = "Code07";

	public static int multiTouchCount = 3;
	public static int maxTouchNum = 5;
}
