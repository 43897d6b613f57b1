/*
 * Base class for one way of paying: subclasses take the activity's lifecycle calls and build the
 * request, and doPay sends it. doPay builds the form on the caller's thread, posts it to the
 * configured pay server on a new worker thread and parses the JSON reply. Result, message and data
 * then go through the main looper to onPayedCallback(), which can report to the game through
 * onPayed and the PayResponse given at construction.
 */
package com.ct108.sdk.pay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ct108.sdk.common.ConfigReader;
import com.ct108.sdk.user.MCallBack;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

public abstract class PayMethod {
	protected Context context;
	private final PayCenter.PayResponse payResponse;

	public PayMethod(Context context, PayCenter.PayResponse payed) {
		this.context = context;
		this.payResponse = payed;
	}

	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onStart();
	public abstract void onRestart();
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStop();
	public abstract void onDestroy();
	public abstract void onConfigurationChanged(Configuration newConfig);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void InitInActivity(Context context);
	public abstract void InitInApplication(Context context);
	public abstract String getWayOpName();
	public abstract PayArgumentInfo getPayArgumentInfo(Hashtable<String, String> mapData);
	/** Gets the pay server's reply, on the main thread. */
	public abstract MCallBack onPayedCallback();

	public boolean IsSupportPay(Context context) {
		return true;
	}

	public void onPayed(int result, String msg, HashMap<String, Object> data) {
		payResponse.onPayed(result, msg, data);
	}

	public void doPay(Hashtable<String, String> mapData) {
		// getPayArgumentInfo runs here, on the caller's thread, before any network work starts.
		final String form = getPayArgumentInfo(mapData).toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				try {
					URLConnection http = new URL(ConfigReader.getInstance().getPayServerUrl()).openConnection();
					http.setDoOutput(true);
					http.getOutputStream().write(form.getBytes("UTF-8"));
					JSONObject reply = new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					// Only the reply's data object is copied into the map; without it the map
					// stays empty.
					JSONObject json = reply.optJSONObject("data");
					if (json != null) {
						for (Iterator<String> keys = json.keys(); keys.hasNext();) {
							String key = keys.next();
							data.put(key, json.get(key));
						}
					}
					// getInt throws if result is absent or not numeric, which lands in the catch
					// below.
					onServerReply(reply.getInt("result"), reply.optString("msg"), data);
				} catch (Exception e) {
					// Any failure, such as a refused connection, reaches the callback as -1 with
					// the exception's text, e.g. "-1 java.net.ConnectException: …".
					onServerReply(-1, e.toString(), data);
				}
			}
		}).start();
	}

	private void onServerReply(final int result, final String msg, final HashMap<String, Object> data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// onPayedCallback() is asked for again on every reply.
				onPayedCallback().onCompleted(result, msg, data);
			}
		});
	}
}
