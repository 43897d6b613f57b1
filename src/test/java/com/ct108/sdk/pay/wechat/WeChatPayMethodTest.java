/*
 * Tests WeChatPayMethod under Robolectric, with a PayServer started in setUp and stopped in
 * tearDown and with the WeChat package registered. The game callback records each result as "code
 * message" and keeps the last order number, so assertions compare the whole list. Replies come
 * back from a worker thread by way of the main looper, so waitFor polls while idling that looper.
 * answer() plays WeChat's reply by launching WXPayPreviousActivity with the reply as its intent.
 */
package com.ct108.sdk.pay.wechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ct108.sdk.pay.PayCenter;
import com.ct108.sdk.server.PayServer;
import com.sun.net.httpserver.HttpServer;

import java.util.*;
import java.util.function.Supplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayMethodTest {
	private final List<String> results = new ArrayList<>();
	private String orderNo;
	/**
	 * Each call overwrites orderNo, setting it to null when no data comes.
	 */
	private final PayCenter.PayResponse game = (result, msg, data) -> {
		results.add(result + " " + msg);
		orderNo = data == null ? null : (String) data.get("order_no");
	};
	private final Application app = RuntimeEnvironment.getApplication();
	private final WeChatPayMethod pay = new WeChatPayMethod(app, game);
	private HttpServer server;

	/**
	 * Shared with WeChatPayExample: registering com.tencent.mm makes WeChat count as installed,
	 * and the pay server then listens at the configured URL.
	 */
	static HttpServer start(Application app) throws Exception {
		shadowOf(app.getPackageManager()).addPackage("com.tencent.mm");
		return PayServer.start();
	}

	@Before
	public void setUp() throws Exception {
		server = start(app);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so posted
	 * callbacks run. It returns the first non-null value or fails.
	 */
	static <T> T waitFor(Supplier<T> done) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = done.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static Hashtable<String, String> order() {
		Hashtable<String, String> order = new Hashtable<>();
		order.put("goods", "60 gems");
		return order;
	}

	/**
	 * Returns the next activity intent started after doPay, which waits out the server round trip.
	 */
	private Intent payOrder() throws InterruptedException {
		pay.doPay(order());
		return waitFor(() -> shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Overrides only the app id, so tests can make partner_app_id missing or malformed.
	 */
	private WeChatPayMethod withAppId(String id) {
		return new WeChatPayMethod(app, game) {
			@Override
			public String getClientWechatAppid() {
				return id;
			}
		};
	}

	/**
	 * The extras that the WeChat API's handleIntent reads into a response.
	 */
	static Intent response(int type, int errCode) {
		return new Intent().putExtra("type", type).putExtra("errCode", errCode);
	}

	/**
	 * Runs the activity up to resumed, then drains the main looper so any resulting callback has
	 * fired.
	 */
	static ActivityController<WXPayPreviousActivity> answer(Intent response) {
		ActivityController<WXPayPreviousActivity> c = Robolectric.buildActivity(WXPayPreviousActivity.class, response).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void paysByWeChatAndMapsItsAnswer() throws Exception {
		// One full payment per code; results accumulate, so 0, -1 and -2 are expected to arrive as
		// 0, -1 and -4 in that order.
		for (int errCode : new int[] {0, -1, -2}) {
			Intent toWeChat = payOrder();
			// The WeChat API's sendReq copies every public PayReq field into extras, so each one
			// must have been set.
			assertEquals("wx00000000000000", toWeChat.getStringExtra("appId"));
			for (String field : "partnerId prepayId packageValue nonceStr timeStamp sign".split(" ")) {
				assertNotNull(field, toWeChat.getStringExtra(field));
			}
			answer(response(5, errCode));
			assertNotNull(orderNo);
		}
		assertEquals(Arrays.asList("0 支付成功", "-1 支付失败", "-4 支付取消"), results);
	}

	@Test
	public void refusesWithoutWeChat() {
		// Once WeChat is removed, doPay must report -1 at once, since results is checked straight
		// after the call with no waiting.
		shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
		assertFalse(pay.IsSupportPay(app));
		pay.doPay(order());
		assertEquals(Arrays.asList("-1 未安装微信或微信版本不支持"), results);
	}

	@Test
	public void reportsServerRefusalAndUnreachableServer() throws Exception {
		// An app id of "null" is expected to leave out partner_app_id, which PayServer requires,
		// so the first result is the server's refusal.
		withAppId("null").doPay(order());
		waitFor(() -> results.isEmpty() ? null : results);
		// Once the server is stopped, the connection is refused and doPay's catch reports -1 with
		// the exception's text.
		server.stop(0);
		pay.doPay(order());
		waitFor(() -> results.size() < 2 ? null : results);
		assertEquals("-1 way_op_name and partner_app_id are required", results.get(0));
		assertTrue(results.get(1), results.get(1).startsWith("-1 java.net.ConnectException"));
	}

	@Test
	public void resumeWhilePayingReportsFailureOnce() throws Exception {
		payOrder();
		// A resume while a payment is pending, with no answer yet, is expected to report failure.
		pay.onResume();
		payOrder();
		// create() alone delivers the answer, and the following resume must not report the payment
		// a second time.
		Robolectric.buildActivity(WXPayPreviousActivity.class, response(5, 0)).create();
		pay.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("-1 支付失败", "0 支付成功"), results);
	}

	@Test
	public void activityOnlyFinishesOnOtherResponsesAndAnswersOnNewIntent() throws Exception {
		payOrder();
		// A reply of another type only closes the activity and reports nothing. The same activity
		// then takes a pay reply through onNewIntent.
		ActivityController<WXPayPreviousActivity> c = answer(response(1, 0));
		assertTrue(c.get().isFinishing() && results.isEmpty());
		c.newIntent(response(5, -2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("-4 支付取消"), results);
	}

	@Test
	public void buildsPayArguments() {
		String args = pay.getPayArgumentInfo(order()).toString();
		// Uri encoding writes the space in "60 gems" as %20, while pay_channel_id and
		// partner_app_id are added by WeChatPayMethod.
		for (String arg : new String[] {"way_op_name=way_wap_weixin_secure", "goods=60%20gems", "pay_channel_id=7", "partner_app_id=wx00000000000000"}) {
			assertTrue(args, args.contains(arg));
		}
		// Empty and "NULL" app ids must leave partner_app_id out.
		for (String id : new String[] {"", "NULL"}) {
			assertFalse(withAppId(id).getPayArgumentInfo(order()).toString().contains("partner_app_id"));
		}
		// Clearing the app's meta-data must leave it out as well.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		assertFalse(pay.getPayArgumentInfo(order()).toString().contains("partner_app_id"));
	}
}
