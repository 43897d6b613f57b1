/*
 * Shows the whole flow under Robolectric. It registers WeChat and starts the pay server, then pays
 * an order through WeChatPayMethod and waits until WeChat is launched.
 */
package com.ct108.sdk.pay.wechat;

import static com.ct108.sdk.pay.wechat.WeChatPayMethodTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's example: a game pays an order by WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeChatPayExample {
	@Test
	public void pay() throws Exception {
		Application game = RuntimeEnvironment.getApplication();
		start(game);
		new WeChatPayMethod(game, (result, msg, data) -> System.out.println(result + " " + msg + ", order_no " + data.get("order_no"))).doPay(order());
		// WeChat opens, and its user pays.
		waitFor(() -> shadowOf(game).getNextStartedActivity());
		// It answers through WXPayPreviousActivity with errCode 0, which leads to result 0 being
		// printed with the order number.
		answer(response(5, 0));
	}
}
