/*
 * Builds FwbActivity through Robolectric and checks three things: that onCreate loaded the bundled
 * index page, that the SetMsg plugin name maps to its class, and that a known action answers OK
 * while an unknown action answers INVALID_ACTION.
 */
package com.alrilix.phonegap.haierfwb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FwbActivityTest {

	@Test
	public void startLoadsThePageAndAPluginAnswers() {
		// setup() runs the activity through create, start and resume, so the loadUrl call in
		// onCreate has already happened.
		FwbActivity activity = Robolectric.buildActivity(FwbActivity.class).setup().get();
		assertEquals("file:///android_asset/www/index.html",
				shadowOf(activity.getWebView()).getLastLoadedUrl());
		assertEquals("com.renvovia.plugins.haier.SetMsg", activity.getPluginEntries().get("SetMsg"));

		// Each call uses its own callback id, so the results for cb1 and cb2 are read back
		// separately.
		activity.exec("SetMsg", "getqiangdan", "cb1", "[]");
		List<PluginResult> results = activity.getWebView().getResults("cb1");
		assertEquals(1, results.size());
		assertEquals(PluginResult.Status.OK, results.get(0).getStatus());

		activity.exec("SetMsg", "nosuchaction", "cb2", "[]");
		assertEquals(PluginResult.Status.INVALID_ACTION, activity.getWebView().getResults("cb2").get(0).getStatus());
	}
}
