/*
 * Collects a pay request's fields, way_op_name first and then the order's entries, and renders
 * them as URL-encoded key=value pairs joined by &.
 */
package com.ct108.sdk.pay;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/** The arguments of one pay request; toString() is the form sent to the pay server. */
public class PayArgumentInfo {
	private final Uri.Builder form = new Uri.Builder();

	public PayArgumentInfo(Context context, String wayOpName, Map<String, String> order) {
		AddExtArg("way_op_name", wayOpName);
		for (Map.Entry<String, String> e : order.entrySet()) {
			AddExtArg(e.getKey(), e.getValue());
		}
	}

	public void AddExtArg(String key, String value) {
		// A repeated key is appended again, not replaced.
		form.appendQueryParameter(key, value);
	}

	@Override
	public String toString() {
		return form.build().getEncodedQuery();
	}
}
