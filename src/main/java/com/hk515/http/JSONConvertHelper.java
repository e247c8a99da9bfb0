/*
 * Turns each object of a JSONArray into a map of its keys to string values, keeping array order;
 * an empty array gives an empty list.
 */
package com.hk515.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON转换
 */
public class JSONConvertHelper {

	/**
	 * JSON数组转为列表，每个对象的键值都转为字符串
	 */
	public static List<Map<String, String>> getList(JSONArray array) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			// A non-object element makes getJSONObject throw, and that JSONException ends the
			// whole conversion.
			JSONObject obj = array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.getString(key));
			}
			list.add(map);
		}
		return list;
	}
}
