// Stand-in for the SDK's pay server: signs WeChat orders on 127.0.0.1 at the settings' URL.
package com.ct108.sdk.server;

import android.net.Uri;

import com.ct108.sdk.common.ConfigReader;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;

import org.json.JSONObject;

public class PayServer {
	public static HttpServer start() throws IOException {
		Uri url = Uri.parse(ConfigReader.getInstance().getPayServerUrl());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply(Uri.parse("?" + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next())).getBytes("UTF-8"));
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		server.start();
		return server;
	}

	static String reply(Uri order) throws Exception {
		String appId = order.getQueryParameter("partner_app_id");
		if (appId == null || appId.isEmpty() || order.getQueryParameter("way_op_name") == null) {
			return new JSONObject().put("result", -1).put("msg", "way_op_name and partner_app_id are required").toString();
		}
		Map<String, String> data = new TreeMap<>();
		data.put("res_client_app_id", appId);
		data.put("res_client_partner_id", "1000000001");
		data.put("res_client_prepay_id", UUID.randomUUID().toString());
		data.put("res_client_nonce_str", UUID.randomUUID().toString());
		data.put("res_client_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		data.put("res_client_package", "Sign=WXPay");
		byte[] md5 = MessageDigest.getInstance("MD5").digest((data + "key=stand-in-key").getBytes("UTF-8"));
		data.put("res_client_sign", String.format("%032x", new BigInteger(1, md5)));
		data.put("order_no", UUID.randomUUID().toString());
		return new JSONObject().put("result", 0).put("data", new JSONObject(data)).toString();
	}
}
