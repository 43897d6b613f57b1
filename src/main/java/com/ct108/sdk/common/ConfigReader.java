/*
 * Loads the settings JSON into one shared object when the class is first used. Its getters each
 * read a single key, and PayMethod takes the pay server URL from here.
 */
package com.ct108.sdk.common;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's settings, read once from the resource ct108sdk.json. */
public class ConfigReader {
	private static final ConfigReader instance = new ConfigReader();
	private final JSONObject config;

	private ConfigReader() {
		try {
			// The \A delimiter makes next() return the whole stream at once. Later, a missing key
			// gives an empty string from optString or null from optJSONObject, not an exception.
			config = new JSONObject(new Scanner(ConfigReader.class.getResourceAsStream("/ct108sdk.json"), "UTF-8").useDelimiter("\\A").next());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ConfigReader getInstance() {
		return instance;
	}

	public String getUsingSDKName() {
		return config.optString("sdk");
	}

	public JSONObject getUserSDK() {
		return config.optJSONObject("userSDK");
	}

	public String getPayServerUrl() {
		return config.optString("payServer");
	}
}
