/*
 * Pays through the installed WeChat client. doPay checks that WeChat is installed and supported,
 * otherwise it reports -1 at once. The callback returned by onPayedCallback takes the server's
 * order data. On result 0 it stores the order number and app ID, registers a receiver, and sends a
 * PayReq to WeChat. The outcome arrives as WXPayPreviousActivity's broadcast or, if the host
 * resumes while still paying, as a failure. Both paths go through onPayCallback, which unregisters
 * the receiver and passes the result with the order number to onPayed. The static weChatAppID is
 * shared with that activity.
 */
package com.ct108.sdk.pay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ct108.sdk.common.ConfigReader;
import com.ct108.sdk.common.JSONHelper;
import com.ct108.sdk.pay.PayArgumentInfo;
import com.ct108.sdk.pay.PayCenter;
import com.ct108.sdk.pay.PayMethod;
import com.ct108.sdk.user.MCallBack;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class WeChatPayMethod extends PayMethod {
	/**
	 * True from beginWeChatPay until finishWeChatPay; wechatPayFinished reads it to see whether a
	 * pay is still open.
	 */
	private boolean isWeChatPaying = false;

	/**
	 * Created once with a null app ID and shared by all instances; here it serves only the install
	 * and support checks.
	 */
	private static IWXAPI api;
	private String clientWeChatAppID;
	private static String weChatAppID; 
	/**
	 * Order number of the latest order, attached as order_no to each result passed on by
	 * onPayCallback.
	 */
	public static String unionOrderNo;

	public WeChatPayMethod(Context context, PayCenter.PayResponse payed) {
		super(context, payed);
	}

	@Override
	public void doPay(Hashtable<String, String> mapData) {
		if (!isWXAppInstalledAndSupported(context)) {
			onPayed(-1, "未安装微信或微信版本不支持", null);
		} else {
			super.doPay(mapData);
		}
	}

	public boolean isWXAppInstalledAndSupported(Context context) {
		boolean supported = false;
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, null);
		}
		try {
			// An exception from either check leaves supported false, so a failed query counts as
			// unsupported.
			supported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return supported;
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState){
		
	}
	
	@Override
	public void onStart() {
	}
	@Override
	public void onRestart() {
		
	}
	
	
	@Override
	public void onResume(){
		new Handler().post(this::wechatPayFinished);
	}
	
	@Override
	public void onPause(){
	
	}
	
	@Override
	public void onStop() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}

	@Override
	public boolean IsSupportPay(Context context) {
		// The base class's answer is ignored; only the WeChat check decides.
		super.IsSupportPay(context);
		return isWXAppInstalledAndSupported(context);
	}
	
	@Override
	public void InitInActivity(Context context) {
		
	}

	@Override
	public void InitInApplication(Context context) {

	}


	MCallBack wechatPayCallback = new MCallBack() {

		@Override
		public void onCompleted(int result, String msg, HashMap<String, Object> data) {
			// A non-zero server result ends the pay with -1 and the server's message, without
			// contacting WeChat.
			if (result == 0) {
				
				unionOrderNo = (String) data.get("order_no");
				
				// do native weChat pay
				IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
				// Registration and the request's appId both use the server's res_client_app_id,
				// not the manifest value from getClientWechatAppid.
				msgApi.registerApp((String)data.get("res_client_app_id"));
				weChatAppID = (String)data.get("res_client_app_id");
				PayReq request = new PayReq();
				request.appId = weChatAppID;
				request.partnerId = (String)data.get("res_client_partner_id");
				request.prepayId = (String)data.get("res_client_prepay_id");
				request.packageValue = (String)data.get("res_client_package");
				request.nonceStr = (String)data.get("res_client_nonce_str");
				request.timeStamp = (String)data.get( "res_client_timestamp");
				request.sign = (String)data.get("res_client_sign");
				// The receiver is registered and the flag set before sendReq, so a result that
				// arrives soon after the request is caught.
				beginWeChatPay();
				msgApi.sendReq(request);
				
			} else {
				onPayed(-1, msg, data);
			}
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -3 is what the callback gets when the broadcast has no result extra.
			int result = intent.getIntExtra("result", -3);
			String msg = intent.getStringExtra("msg");
			onPayCallback(result, msg, new HashMap<String, Object>());
		}
	};

	private void beginWeChatPay() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(context.getPackageName() + ".WeChatPay");
		// Not exported on API 33 and up, and below it needs the manifest's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(broadcastReceiver, intentFilter, intentFilter.getAction(0), null);
		}
		isWeChatPaying = true;
	}

	public void onPayCallback(int result, String msg, HashMap<String, Object> data) {

		// Clearing the flag before reporting means a later onResume's wechatPayFinished does
		// nothing.
		finishWeChatPay();

		// Callers pass a new empty map; only order_no is added here.
		data.put("order_no", unionOrderNo);
		onPayed(result, msg, data);
	}

	private void finishWeChatPay() {
		isWeChatPaying = false;
		context.unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Posted by onResume after queued results: a pay still in progress is reported as failure (-1).
	 */
	public void wechatPayFinished() {
		if (isWeChatPaying) {
			onPayCallback(-1, "支付失败", new HashMap<String, Object>());
		}
	}

	

	@Override
	public String getWayOpName() {
		return "way_wap_weixin_secure";
	}

	public PayArgumentInfo getPayArgumentInfo(Hashtable<String, String> mapData) {
		PayArgumentInfo args = new PayArgumentInfo(context, getWayOpName(), mapData);
		String pay_channel_id = getWeChatPayChannelId();
		String partner_app_id = getClientWechatAppid();
		args.AddExtArg("pay_channel_id", pay_channel_id);
		// partner_app_id is added only when the manifest value is non-null, non-empty and not the
		// text "null" in any case; pay_channel_id is always added, possibly as an empty string.
		if ((partner_app_id != null) && (!partner_app_id.equalsIgnoreCase("null") && !partner_app_id.equals(""))) {
			args.AddExtArg("partner_app_id", partner_app_id);
		}
		return args;
	}

	public String getClientWechatAppid() {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data block or key gives null. On NameNotFoundException the field
			// keeps its earlier value and a toast asks for the appid.
			clientWeChatAppID = appInfo.metaData == null ? null : appInfo.metaData.getString("wechatappid");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, "please set the appid in manifest", Toast.LENGTH_LONG).show();
		}
		Log.i("phenix", "ID:" + clientWeChatAppID);

		return clientWeChatAppID;
	}

	private String getWeChatPayChannelId() {

		JSONObject wechat = getwechatJson();
		// Without a wechat config the channel ID is an empty string, not null.
		if (wechat == null) {
			return "";
		}
		return JSONHelper.getJSONString(wechat, "pay_channel_id");
	}

	private JSONObject getwechatJson() {
		JSONObject result = null;
		// The wechat block is read only when the SDK name is TCY, ignoring case, and userSDK holds
		// a non-null wechat entry; otherwise null is returned.
		if (ConfigReader.getInstance().getUsingSDKName().equalsIgnoreCase("TCY")) {
			JSONObject userSDK = ConfigReader.getInstance().getUserSDK();
			if (null != userSDK && userSDK.has("wechat") && !userSDK.isNull("wechat")) {
				result = JSONHelper.getJSONObject(userSDK, "wechat");
			}
		}

		return result;
	}

	@Override
	public MCallBack onPayedCallback() {
		return wechatPayCallback;
	}

	/**
	 * Returns null until an order's server response has been handled by wechatPayCallback.
	 */
	public static String getWeChatAppID() {
		return weChatAppID;
	}

}
