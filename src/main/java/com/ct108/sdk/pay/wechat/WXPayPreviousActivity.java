/*
 * Receives the WeChat SDK's callbacks for a pay. On creation and on each new intent it builds an
 * IWXAPI with the app ID that WeChatPayMethod stored for the current order, then hands it the
 * intent so the SDK calls onResp. A pay response becomes a result code and message. These are
 * broadcast, limited to this package, under the action packageName + ".WeChatPay", and the
 * activity then finishes.
 */
package com.ct108.sdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayPreviousActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	public String weChatAppID;
	public String TAG = "WXPayPreviousActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is null until WeChatPayMethod's callback has handled an order's server data.
		weChatAppID = WeChatPayMethod.getWeChatAppID();
		Log.d(TAG, " msg == " + weChatAppID);
		api = WXAPIFactory.createWXAPI(this, weChatAppID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: pay response type
		if (resp.getType() == 5) {
			Log.d(TAG, "errStr=" + resp.errStr + ";code=" + resp.errCode);
			String msg = "支付失败";
			// These defaults hold for any errCode other than 0, -1 or -2: result -1 with the
			// failure message.
			int result = -1;
			try {
				if (resp.errCode == 0) {
					result = 0;
					msg = "支付成功";
				} else if (resp.errCode == -1) {
					result = -1;
					msg = "支付失败";
				} else if (resp.errCode == -2) {
					// A user cancel (-2) is sent as -4 rather than -1, so the receiver can tell it
					// from a failure.
					result = -4;
					msg = "支付取消";
				}
			} catch (Exception e) {
				result = -4;
				Log.e(TAG, "return payresult failed", e);
			}

			Intent i = new Intent();
			i.setAction(getPackageName() + ".WeChatPay");
			i.setPackage(getPackageName());
			i.putExtra("result", result);
			i.putExtra("msg", msg);
			sendBroadcast(i);
		}
		// Finishes after every response, including ones that are not pay responses.
		finish();
	}
}
