package com.alrilix.phonegap.haierfwb;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example launcher, left out of the test run: starts the app under Robolectric as Android does
 * (mvn test -Dtest=FwbLauncher) and prints the page and the plugin registry.
 */
@RunWith(RobolectricTestRunner.class)
public class FwbLauncher {

	@Test
	public void launch() {
		FwbActivity activity = Robolectric.buildActivity(FwbActivity.class).setup().get();
		System.out.println("page: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
		System.out.println("plugins: " + activity.getPluginEntries());
	}
}
