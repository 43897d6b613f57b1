/*
 * Callback that receives the pay server's result code, message and data fields.
 */
package com.ct108.sdk.user;

import java.util.HashMap;

public interface MCallBack {
	void onCompleted(int result, String msg, HashMap<String, Object> data);
}
