/*
 * Pulls newer table rows from a remote server over an HTTP POST and turns the XML reply into one
 * map per record. getServerDB reads the local table version from DeviceDB and sends it, with the
 * configured table name, through getServerDBString. It then hands the reply text to parse along
 * with DRAW_PROPERTIES. parse yields null when the server reports nothing new, so callers treat
 * null as nothing to apply.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerDBUtil {

	/** 하나의 매장에 붙은Record들을 가져온다 */
	public static final int RETRIEVE_SHOP = 0;
	/** 네트워크 결과값 */
	public static String result = "";
	/** 시리얼 키 */
	public static String serial = "";
	/** 매장 아이디 */
	public static String storeID = "";
	
	public static double line1 = 0;
	public static double angle1 = 0;
	public static double line2 = 0;
	public static double angle2 = 0;
	public static double line3 = 0;
	public static double angle3 = 0;
	public static double line4 = 0;
	public static double angle4 = 0;
	public static double line5 = 0;
	public static double angle5 = 0;
	
	public static int diff = 0;
	public static int andiff = 0;
	
	public interface ResultInterface{
		public void callbackResult(String str, boolean done);
	}
	

	/**
	 * Element names that parse looks for inside each message; index 0 is skipped there because the
	 * record id comes from the message's id attribute instead.
	 */
	public static String[] DRAW_PROPERTIES = {
		"id", "count", "serialkey", "storeid",
		"bombe0", "bombe1", "bombe2", "bombe3", "bombe4",
		"bombe5", "bombe6", "bombe7", "bombe8", "bombe9",
		"createtime"
	};
	

	/**
	 * Opens and closes the given DeviceDB itself, so a caller that held it open finds it closed on
	 * return. Example: local version 12 sends the body id=12&table= followed by
	 * Constants.TABLE_NAME.
	 */
	public static HashMap<String, Object>[] getServerDB(DeviceDB deviceDB) throws IOException {
		
		int tableVersion = 0;
		
		deviceDB.open();
		tableVersion = deviceDB.getTableVersion(DBInfo.BOMBEINFOT);
		deviceDB.close();
		
		String reqParam = String.format("id=%d&table=%s", tableVersion, Constants.TABLE_NAME);
		String result = getServerDBString(Constants.DB_UPDATE_URL, reqParam);
		
		return parse(result, DRAW_PROPERTIES);
	}
	
	/**
	 * Response lines are joined with no separator and the whole is trimmed, so line breaks in the
	 * reply are lost; connecting and reading each fail with an IOException after 5000 ms.
	 */
	public static String getServerDBString(String reqUrl, String reqParam) throws IOException {
		HttpURLConnection urlConn;

		urlConn = (HttpURLConnection) new URL(reqUrl).openConnection();
		urlConn.setConnectTimeout(5000);
		urlConn.setReadTimeout(5000);
		urlConn.setRequestMethod("POST");
		urlConn.setDoOutput(true);
		
		OutputStream output = urlConn.getOutputStream();
		
		// setDoOutput(true) above makes this the request body; the parameters go out as UTF-8
		// bytes, and no content type is set here.
		output.write(reqParam.getBytes("UTF-8"));
		
		output.flush();
		output.close();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		StringBuffer buffer = new StringBuffer();
		String line;
		
		while((line = reader.readLine()) != null) {
			buffer.append(line);
		}
		
		reader.close();
		
		return buffer.toString().trim();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		
		return false;
	}
	
	
	/** XML 파싱을 수행(Http가져와 문자열을 던져줌) */
	
	public static HashMap<String, Object>[] parse(String dom, String[] properties) {
		// Three replies mean there is no data, and each gives null: a null string, any text
		// containing latestversion, and noresult in any letter case.
		if (dom == null) {
			return null;
		}
		
		if (dom.contains("latestversion")) {
			return null;
		}		
		
		if (dom.equalsIgnoreCase("noresult")) {
			return null;
		}
		
		HashMap<String, Object>[] result = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(new ByteArrayInputStream(dom.getBytes()));
			xmlDoc.getDocumentElement().normalize();
			NodeList messageList = xmlDoc.getElementsByTagName("message");
			
			// One slot per message element, in document order.
			result = new HashMap[messageList.getLength()];
			
			for (int i = 0; i < messageList.getLength(); i++) {
				Node message = messageList.item(i);
				result[i] = new HashMap<String, Object>();
				
				if (message.getNodeType() == Node.ELEMENT_NODE) {
					Element messageElement = (Element)message;
					// A missing id attribute gives an empty string from getAttribute, not null.
					result[i].put("id", messageElement.getAttribute("id"));
					
					String added = messageElement.getAttribute("added");
					if (added != null) {
						result[i].put("uptime", added);
					}
					
					Element elem = null;
					// Starts at 1 because properties[0] is the id already taken from the
					// attribute; a property whose element is missing or empty is left out of the
					// map rather than stored as null.
					for (int j = 1; j < properties.length; j++) {
						elem = (Element)(messageElement.getElementsByTagName(properties[j]).item(0));
						if (elem != null) {
							Node textNode = elem.getFirstChild();
							
							if (textNode != null) {
								result[i].put(properties[j], textNode.getNodeValue());
							}
						}
					}			
				}
			}
		} catch (Exception e) {
			// A malformed reply is only logged. The method then returns null if the failure came
			// before the array was built, or otherwise a partly filled array whose later slots are
			// still null.
			e.printStackTrace();
		}

		return result;
	}
	
}
