/*
 * Holds the callback through which the game learns a payment's result, message and data.
 */
package com.ct108.sdk.pay;

import java.util.HashMap;

public class PayCenter {
	public interface PayResponse {
		void onPayed(int result, String msg, HashMap<String, Object> data);
	}
}
