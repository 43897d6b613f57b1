/*
 * Static wrappers of org.json's opt getters, which return an empty string or null for a missing
 * key.
 */
package com.ct108.sdk.common;

import org.json.JSONObject;

public class JSONHelper {
	public static String getJSONString(JSONObject json, String key) {
		return json.optString(key);
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}
}
