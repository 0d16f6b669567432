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
	private static WaldNDK waldNdk = new WaldNDK();
	
	public interface ResultInterface{
		public void callbackResult(String str);
	}
	
	
	public static void doStamp(final ResultInterface callback, String serial, String storeID, String purchase, String cem) throws IOException{
		request.clear();
		request = waldNdk.getSig(serial, storeID, purchase, cem);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(waldNdk.getURL());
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
	
	public static void doStamp2(final ResultInterface callback, String serial, String storeID, String purchase, String cem, String key) throws IOException{
		request.clear();
		request = waldNdk.getSig2(serial, storeID, purchase, cem, key);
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

	public static void getAppInfo(final ResultInterface callback, String serial, String storeID){
		request.clear();
		request = waldNdk.getSigForAppInfo(serial, storeID);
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
					e.printStackTrace();
				}
			}
		});
		thread.run();
	}

	public static HashMap<String, Object> getRequest() {
		return request;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		
		return false;
	}

	public static void registerOrderAddrHistory(
			final ResultInterface callback, String serial,
			String storeID, String purchase, String pm, String pmt,
			String name, String addr, String phone, String email
	) {
		request.clear();
		request = waldNdk.getSigForOrderHistoryAddr(
				serial, storeID, purchase, pm, pmt,
				name, addr, phone, email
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

	public static void registerOrderHistory(final ResultInterface callback, String serial, String storeID, String purchase, String pm, String pmt) {
		request.clear();
		request = waldNdk.getSigForOrderHistory(serial, storeID, purchase, pm, pmt);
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

	public static void registerToken(
			final ResultInterface callback, String serial,
			String storeID, String purchase, String token
	) {
		request.clear();
		request = waldNdk.getSigForRegisterToken(
				serial, storeID, purchase, token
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

	public static void setRequest(HashMap<String, Object> request) {
		ServerUtil.request = request;
	}
	
	public static void useCoupon(ResultInterface callback, String serial, String storeID, String purchase, String coupon, String store_id) throws IOException {
		request.clear();
		request = waldNdk.getSigForUse(serial, storeID, purchase, coupon, store_id);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		final ResultInterface fCallback = callback;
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
				
				fCallback.callbackResult(result);
			}
		});
		thread.start();
	}
	
	public static void useCoupon2(ResultInterface callback, String serial, String storeID, String purchase, String coupon, String store_id, String key) throws IOException {
		request.clear();
		request = waldNdk.getSigForUse2(serial, storeID, purchase, coupon, store_id, key);
		// Each thread sends its own copy, since the next call clears the shared map.
		final HashMap<String, Object> sig = new HashMap<String, Object>(request);
		final ResultInterface fCallback = callback;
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
				
				fCallback.callbackResult(result);
			}
		});
		thread.start();
	}
	
}
