/*
 * Sends signed requests to remote endpoints and hands each reply to a callback supplied by the
 * caller. Each post method asks the shared WaldNDK instance for a parameter map, stores it in the
 * static request field and copies it. On a new thread it then posts the copy as a UTF-8 form to a
 * URL that WaldNDK also supplies. The reply body, or the text error on any failure, is written to
 * the static result field and then passed to the callback on that worker thread. getLicenseKey
 * instead reads a license URL with a plain GET.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimerex.stamp.WaldNDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerUtil {

	/** 하나의 매장에 붙은Record들을 가져온다 */
	public static final int RETRIEVE_SHOP = 0;
	/** 네트워크 결과값 */
	public static String result = "";
	
	/** key-value 형태로 이루어진 Map 형태의 SIG(Signature)값 테이블 */
	private static HashMap<String, Object> request = new HashMap<String, Object>();
	/**
	 * One instance builds every parameter map and supplies every endpoint URL.
	 */
	private static WaldNDK waldNdk = new WaldNDK();
	
	/**
	 * Receives the raw reply body, or the literal error when the request threw.
	 */
	public interface ResultInterface{
		public void callbackResult(String str);
	}
	
	
	/**
	 * Returns as soon as the worker thread starts; the reply arrives later through callback on
	 * that thread, so a caller must move to the main thread before touching views.
	 */
	public static void doStamp(final ResultInterface callback, String shopCode, String userID, String strMonth, String strDate) throws IOException{
		request.clear();
		// The WaldNDK map replaces the field outright, so the clear above empties the previous map
		// object, including one handed in through setRequest.
		request = waldNdk.getSig(shopCode, userID, strMonth, strDate);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getURL());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				// Each entry becomes one form field, and values become text by string
				// concatenation: a null value is sent as the four letters null, and the Integer 5
				// is sent as 5.
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					// The whole entity is read into a string using the charset the response
					// declares, or ISO-8859-1 when it declares none.
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					// Any exception lands here, not only I/O errors, so the callback below runs
					// exactly once per call whether or not the post succeeded.
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}
	
	/**
	 * Same flow as doStamp, with strDndNo added to the signed parameters and getURL2 as the
	 * target.
	 */
	public static void doStamp2(final ResultInterface callback, String shopCode, String userID, String strMonth, String strDate, String strDndNo) throws IOException{
		request.clear();
		request = waldNdk.getSig2(shopCode, userID, strMonth, strDate, strDndNo);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getURL2());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}

	/**
	 * Signs only the guid and the request time and posts them to the init code URL; unlike the
	 * stamp calls, it declares no checked exception.
	 */
	public static void getAppInfo(final ResultInterface callback, String guid, String requestTime){
		request.clear();
		request = waldNdk.getSigForAppInfo(guid, requestTime);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getInitCodeUrl());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}

	/**
	 * Performs a GET with no parameters or signature and passes the reply lines, joined without
	 * separators, to the callback.
	 */
	public static void getLicenseKey(final ResultInterface callback){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(waldNdk.getLicenseURL());
					URLConnection connection = url.openConnection();

					BufferedReader in = new BufferedReader(
							new InputStreamReader(
									connection.getInputStream()));

					StringBuffer buf = new StringBuffer();
					String temp = null;
					while ((temp = in.readLine()) != null) {
						buf.append(temp);
					}

					in.close();
					
					callback.callbackResult(buf.toString());

				} catch (IOException e) {
					// On an I/O failure the stack trace is only logged and the callback is never
					// invoked, whereas the post methods report error.
					e.printStackTrace();
				}
			}
		});
		// Calling run() executes the body on the current thread, so this method returns only after
		// the fetch and the callback have finished.
		thread.run();
	}

	/**
	 * Returns the live map from the latest signing call, not a copy, so the next request method
	 * clears it.
	 */
	public static HashMap<String, Object> getRequest() {
		return request;
	}

	/**
	 * Same check as in ServerDBUtil: true while the active network is connected or still
	 * connecting.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Forwards all nine values to getSigForOrderHistoryAddr in the order they are declared, so
	 * adding or reordering a parameter must match that call; the reply comes from the order
	 * history address URL.
	 */
	public static void registerOrderAddrHistory(
			final ResultInterface callback, String shopCode,
			String uid, String y, String m, String d,
			String notPayCheck, String addr, String startRow, String endRow
	) {
		request.clear();
		request = waldNdk.getSigForOrderHistoryAddr(
				shopCode, uid, y, m, d,
				notPayCheck, addr, startRow, endRow
		);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getOrderHistoryAddrUrl());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}

	/**
	 * Signs the shop, user, month, date and time values and posts them to the order history URL.
	 */
	public static void registerOrderHistory(final ResultInterface callback, String shopCode, String userID, String strMonth, String strDate, String strTime) {
		request.clear();
		request = waldNdk.getSigForOrderHistory(shopCode, userID, strMonth, strDate, strTime);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getOrderHistoryUrl());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}

	/**
	 * Signs the user, company and store ids together with the token and posts them to the register
	 * URL; the reply is passed on unparsed.
	 */
	public static void registerToken(
			final ResultInterface callback, String userId,
			String companyId, String storeId, String token
	) {
		request.clear();
		request = waldNdk.getSigForRegisterToken(
				userId, companyId, storeId, token
		);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getRegisterUrl());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}

	/**
	 * The next request method clears whatever map is stored here before swapping in its own, so a
	 * map set here does not survive any request call.
	 */
	public static void setRequest(HashMap<String, Object> request) {
		ServerUtil.request = request;
	}
	
	/**
	 * Signs the shop, user, order number, item and the over18 text, and posts them to the use URL.
	 */
	public static void useCoupon(final ResultInterface callback, String shopCode, String userID, String orderNum, String itemId, String over18) throws IOException {
		request.clear();
		request = waldNdk.getSigForUse(shopCode, userID, orderNum, itemId, over18);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getUseURL());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}
	
	/**
	 * Same as useCoupon with posNum inserted after the order number, posted to the second use URL.
	 */
	public static void useCoupon2(final ResultInterface callback, String shopCode, String userID, String orderNum, String posNum, String itemId, String over18) throws IOException {
		request.clear();
		request = waldNdk.getSigForUse2(shopCode, userID, orderNum, posNum, itemId, over18);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getUseURL2());
				List<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (String key:sig.keySet()) {
					pair.add(new BasicNameValuePair(key, sig.get(key)+""));
				}
				
				try {
					post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					HttpResponse hp = client.execute(post);
					HttpEntity he = hp.getEntity();
					result = EntityUtils.toString(he);
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				
				callback.callbackResult(result);
			}
		});
		thread.start();
	}
	
}
