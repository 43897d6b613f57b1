// Stand-in for the WeChat SDK.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.lang.reflect.Field;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				try {
					return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				// Checks only that WeChat is installed, not that its version supports the API as
				// the WeChat SDK does.
				return isWXAppInstalled();
			}

			@Override
			public boolean registerApp(String id) {
				// Always true, ignoring the id; the WeChat SDK can report failure.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent("com.tencent.mm.pay").setPackage("com.tencent.mm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					for (Field f : req.getClass().getFields()) {
						intent.putExtra(f.getName(), (String) f.get(req));
					}
				} catch (IllegalAccessException e) {
					return false;
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("type")) {
					return false;
				}
				handler.onResp(new BaseResp(intent.getIntExtra("type", 0), intent.getIntExtra("errCode", 0), intent.getStringExtra("errStr")));
				return true;
			}
		};
	}
}
