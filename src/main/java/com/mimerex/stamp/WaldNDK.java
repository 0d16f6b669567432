/*
 * Gives Java access to the native library WaldNDK. A static block loads the library when the class
 * is first initialised, and every method here is implemented in that library. The methods judge
 * touch measurements, return URL strings, and build signature maps from request fields. The
 * results and map contents are defined on the native side.
 */
package com.mimerex.stamp;

import java.util.HashMap;

public class WaldNDK
{
	
	static {
		// Runs once per class load. If the library cannot be found, loadLibrary throws
		// UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary("WaldNDK");
	}
	
	/**
	 * Returns a native yes or no for the given time, distance and pressure. checkPattern does the
	 * same for a stroke's endpoints and motion values.
	 */
	public native boolean check(double time, double distance, double pressure);
	public native boolean checkPattern(double startX, double startY, double endX, double endY, double pressure, double velocity, double acceleration, double angle);

	public native String getURL();
	public native String getURL2();
	public native String getUseURL();
	public native String getUseURL2();
	public native String getUrlFromUrl(String url, String filename, String query);

	public native String getCertURL(String companyId);
	public native String getMainURL(String companyId, String storeId, String userId);
	public native String getLicenseURL();
	public native String getOrderHistoryUrl();
	public native String getOrderHistoryAddrUrl();
	public native String getRegisterUrl();
	public native String getInitCodeUrl();
	public native String getUserSMSCertUrl(String companyId);
	public native String getUserInitUrl(String companyId);
	public native String getUserAgreeUrl(String companyId);
	public native String getUserLoginUrl(String companyId);

	/**
	 * Each signature method returns a map whose keys and value types are fixed by the native code,
	 * so callers must cast its Object values.
	 */
	public native HashMap<String, Object> getSigForRegisterToken(String userId, String companyId, String storeId, String token);
	public native HashMap<String, Object> getSig(String shopCode, String userID, String strMonth, String strDate);
	public native HashMap<String, Object> getSig2(String shopCode, String userID, String strMonth, String strDate, String strDndNo);
	public native HashMap<String, Object> getSigForOrderHistory(String shopCode, String userID, String strMonth, String strDate, String strTime);
	public native HashMap<String, Object> getSigForOrderHistoryAddr(String shopCode, String uid, String y, String m, String d, String notPayCheck, String addr, String startRow, String endRow);
	public native HashMap<String, Object> getSigForUse(String shopCode, String userID, String orderNum, String itemId, String over18);
	public native HashMap<String, Object> getSigForUse2(String shopCode, String userID, String orderNum, String posNum, String itemId, String over18);
	public native HashMap<String, Object> getSigForAppInfo(String guid, String requestTime);
}
