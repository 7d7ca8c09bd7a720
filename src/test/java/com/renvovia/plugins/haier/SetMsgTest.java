/*
 * Drives the SetMsg plugin through the activity's exec. setmessage and setmessage1 store a host
 * and a JSON object as system settings, which GetSystemSetting reads back. getqiangdan and
 * clearqiangdan read and empty the qddata setting.
 */
package com.renvovia.plugins.haier;

import static org.junit.Assert.assertEquals;

import com.alrilix.phonegap.haierfwb.FwbActivity;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetMsgTest {
	private final FwbActivity a = Robolectric.buildActivity(FwbActivity.class).setup().get();

	/**
	 * The callback id is the action plus its arguments, so each distinct call has its own result
	 * list, and get(0) is that call's first answer.
	 */
	private PluginResult exec(String action, String args) {
		a.exec("SetMsg", action, action + args, args);
		return a.getWebView().getResults(action + args).get(0);
	}

	@Test
	public void storesSettingsAndServesGrabOrderData() {
		assertEquals(PluginResult.Status.OK, exec("setmessage", "[\"http://h1\",{\"uid\":\"7\"}]").getStatus());
		// An empty object leaves sendjson as the first call set it, while setmessage1 replaces the
		// host and writes sendjson1.
		exec("setmessage", "[\"http://h2\",{}]");
		exec("setmessage1", "[\"http://h3\",{\"uid\":\"8\"}]");
		assertEquals("http://h3", SetMsg.GetSystemSetting(a, "host"));
		assertEquals("{\"uid\":\"7\"}", SetMsg.GetSystemSetting(a, "sendjson"));
		assertEquals("{\"uid\":\"8\"}", SetMsg.GetSystemSetting(a, "sendjson1"));

		SetMsg.PutSystemSetting(a, "qddata", "[{\"apply_id\":\"5\"}]");
		assertEquals("[{\"apply_id\":\"5\"}]", exec("getqiangdan", "[]").getMessage());
		exec("clearqiangdan", "[]");
		// "[ ]" differs from "[]" only to give this call a fresh callback id; with "[]", get(0)
		// would return the earlier answer.
		assertEquals("", exec("getqiangdan", "[ ]").getMessage());
	}

	@Test
	public void argumentsOfTheWrongShapeAnswerJsonException() {
		// A missing second element, or a string in its place, is a JSON error, and host stays at
		// the empty string it reads as when nothing was stored.
		assertEquals(PluginResult.Status.JSON_EXCEPTION, exec("setmessage", "[\"http://h1\"]").getStatus());
		assertEquals(PluginResult.Status.JSON_EXCEPTION, exec("setmessage1", "[\"http://h1\",\"x\"]").getStatus());
		assertEquals("", SetMsg.GetSystemSetting(a, "host"));
	}
}
