/*
 * Drives the NewlandPos plugin's deal, which hands a payment to an outside app through an activity
 * intent and answers the page once that app returns a result. The deal helper plays the app by
 * feeding a result code and data back. The tests check the intent a sale starts, and how result
 * codes, the app's error extras and bad arguments become a JSON code and message.
 */
package com.renvovia.plugins.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrilix.phonegap.haierfwb.FwbActivity;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewlandPosTest {
	private final FwbActivity a = Robolectric.buildActivity(FwbActivity.class).setup().get();

	/** Calls deal; the payment app, when started, answers resultCode with data. */
	private PluginResult deal(String cb, String args, int resultCode, Intent data) {
		a.exec("NewlandPos", "deal", cb, args);
		Intent started = shadowOf(a).getNextStartedActivity();
		// A call refused before starting an activity gets no fed result, so its own immediate
		// error is the last result.
		if (started != null)
			shadowOf(a).receiveResult(started, resultCode, data);
		List<PluginResult> r = a.getWebView().getResults(cb);
		return r.get(r.size() - 1);
	}

	@Test
	public void saleHandsThePaymentToTheAppAndReportsSuccess() {
		a.exec("NewlandPos", "deal", "cb", "[\"SALE\",{\"orderno\":\"A1\",\"amount\":\"12.00\"}]");
		Intent started = shadowOf(a).getNextStartedActivity();
		// The sale maps to the app's Consumption action, with the amount and order number passed
		// as extras exactly as given.
		assertEquals("com.newland.chinaumspayapp.Consumption", started.getAction());
		assertEquals("12.00", started.getStringExtra("AMOUNT"));
		assertEquals("A1", started.getStringExtra("ORDER_NO"));
		// Until the app answers, the page holds a NO_RESULT.
		assertEquals(PluginResult.Status.NO_RESULT, a.getWebView().getResults("cb").get(0).getStatus());

		// Result code 1 answers OK.
		shadowOf(a).receiveResult(started, 1, null);
		assertEquals(PluginResult.Status.OK, a.getWebView().getResults("cb").get(1).getStatus());
	}

	@Test
	public void failuresAnswerCodeAndMessage() {
		String sale = "[\"sale\",{\"orderno\":\"A1\",\"amount\":\"1\"}]";
		// Result code 0 with no data answers -10 with the message shown.
		PluginResult r = deal("c0", sale, 0, null);
		assertEquals(PluginResult.Status.ERROR, r.getStatus());
		assertEquals("{\"code\":\"-10\",\"message\":\"请安装新大陆公司交易软件\"}", r.getMessage());

		// Result code 2 answers the app's NATIVE_CODE and ERR_MSG extras as code and message.
		Intent err = new Intent().putExtra("NATIVE_CODE", "E5").putExtra("ERR_MSG", "declined");
		assertEquals("{\"code\":\"E5\",\"message\":\"declined\"}", deal("c2", sale, 2, err).getMessage());

		// A refund without transdate answers -10 naming it. Only one result exists, so no
		// NO_RESULT came first.
		r = deal("c3", "[\"refund\",{\"orderno\":\"A1\",\"amount\":\"1\",\"refferno\":\"9\"}]", 1, null);
		assertEquals("{\"code\":\"-10\",\"message\":\"transdate参数不存在\"}", r.getMessage());
		assertEquals(1, a.getWebView().getResults("c3").size());
		// an unknown method, or no object of parameters, starts no payment and answers -10
		assertEquals("{\"code\":\"-10\",\"message\":\"交易类型[sael]不合法\"}", deal("c4", "[\"sael\",{}]", 1, null).getMessage());
		assertEquals(PluginResult.Status.ERROR, deal("c5", "[\"sale\",\"A1\"]", 1, null).getStatus());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
