/*
 * Two static helpers: kSort rebuilds a string-keyed map in sorted key order, and setMaxTouchNum
 * writes the device's touch limits into the static fields of Constants.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class CommonUtil {
	/**
	 * The result is a LinkedHashMap, so it keeps the sorted key order from the TreeMap. Null keys
	 * make the TreeMap copy throw.
	 */
	public static HashMap<String, Object> kSort(HashMap<String, Object> map) {
		HashMap<String, Object> sorted_map = new LinkedHashMap<String, Object>();

		TreeMap<String, Object> treeHashMap = new TreeMap<String, Object>(map);
		Iterator<String> iterator = treeHashMap.keySet().iterator();

		while (iterator.hasNext()) {
			Object obj_key = iterator.next();
			Object obj_value = treeHashMap.get(obj_key);

			sorted_map.put(obj_key.toString(), obj_value);
		}
		return sorted_map;
	}

	/**
	 * Models matched by name skip the feature checks. Otherwise features are tried from the widest
	 * multitouch claim down, as each implies the narrower ones; multiTouchCount is set only where
	 * 2 is assigned and otherwise keeps its prior value. Platforms before ECLAIR_MR1 get 5.
	 */
	public static void setMaxTouchNum(Context con) {
		if (Build.MODEL.startsWith("SM-J")
				|| Build.MODEL.equalsIgnoreCase("5010D")||Build.MODEL.startsWith("SM-N920")) {
			Log.d("test", "SM-J");
			Constants.multiTouchCount = 2;
			Constants.maxTouchNum = 2;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				PackageManager pm = con.getPackageManager();
				if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)) {
					Log.d("test", "touch 5");
					Constants.maxTouchNum = 5;
				} else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
					Log.d("test", "touch 4");
					Constants.maxTouchNum = 4;					
				} else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
					Log.d("test", "touch 2");
					Constants.multiTouchCount = 2;
					Constants.maxTouchNum = 2;
				} else {
					// No multitouch feature at all gives 0.
					Constants.maxTouchNum = 0;
				}
			} else {
				Constants.maxTouchNum = 5;
			}
		}
	}
}
