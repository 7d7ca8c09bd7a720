/*
 * Drives the BaiduLocation plugin's getlocation against the LocationClient class, which answers
 * from LocationManager's last known fix. simulateLocation sets that fix, and idling the main
 * looper runs the client's posted deliveries. The tests cover a GPS fix (61), a network fix (161),
 * no fix yet (62) and location off (167). They also check the cell details answered when the
 * network provider is off, and which options keep the client running after a fix.
 */
package com.renvovia.plugins.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.alrilix.phonegap.haierfwb.FwbActivity;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocationTest {

	private ActivityController<FwbActivity> controller;
	private FwbActivity activity;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(FwbActivity.class).setup();
		activity = controller.get();
		// The shadow lets tests set fixes and provider states and see which providers still have
		// update requests.
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		// Runs what the activity's startup posted before any test acts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The options are wrapped in an array as the plugin's single argument. Idling runs the
	 * client's posted delivery, so the fix is among the returned results.
	 */
	private List<PluginResult> getlocation(String callbackId, String options) {
		activity.exec("BaiduLocation", "getlocation", callbackId, "[" + options + "]");
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWebView().getResults(callbackId);
	}

	/**
	 * A fix at the given latitude, with longitude 120.38 and accuracy 30, stamped now.
	 */
	private static Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(120.38);
		location.setAccuracy(30);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static JSONObject json(PluginResult result) throws Exception {
		return new JSONObject(result.getMessage());
	}

	@Test
	public void gpsFixWithAlwaysKeepsReachingTheCallback() throws Exception {
		Location gps = fix(GPS_PROVIDER, 36.07);
		gps.setSpeed(2.5f);
		Bundle extras = new Bundle();
		// The client reads satellites from the extras into its satellite count, which is answered
		// as satellite.
		extras.putInt("satellites", 7);
		gps.setExtras(extras);
		locations.simulateLocation(gps);
		List<PluginResult> results = getlocation("g", "{\"isOpenGps\":true,\"Always\":true,\"ScanSpan\":2000}");
		// The first result is NO_RESULT, and the fix arrives as the second.
		assertEquals(PluginResult.Status.NO_RESULT, results.get(0).getStatus());
		JSONObject first = json(results.get(1));
		assertEquals(61, first.getInt("errcode"));
		assertEquals(36.07, first.getDouble("latitude"), 1e-9);
		assertEquals(120.38, first.getDouble("lontitude"), 1e-9);
		// radius carries the fix's accuracy.
		assertEquals(30, first.getDouble("radius"), 1e-9);
		assertEquals(2.5, first.getDouble("speed"), 1e-9);
		assertEquals(7, first.getInt("satellite"));
		assertTrue(first.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// With Always, the callback is kept for later fixes.
		assertTrue(results.get(1).getKeepCallback());

		locations.simulateLocation(fix(GPS_PROVIDER, 36.08));
		// ScanSpan 2000 is at least 1000, so the delivery reposts itself 2000 ms later; advancing
		// 2000 ms runs it once, adding a third result with the new latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, results.size());
		assertEquals(36.08, json(results.get(2)).getDouble("latitude"), 1e-9);
		// the page closes: the fixes stop with it
		controller.destroy();
		// No GPS update request remains once the activity is destroyed.
		assertTrue(locations.getLegacyLocationRequests(GPS_PROVIDER).isEmpty());
	}

	/**
	 * Answers one fixed address for any coordinates, and the client takes its first line.
	 */
	@Implements(Geocoder.class)
	public static class ShadowAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, "Qingdao, Haier Road 1");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = ShadowAddressGeocoder.class)
	public void networkFixWithAddressStopsTheClient() throws Exception {
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		locations.simulateLocation(fix(NETWORK_PROVIDER, 36.07));
		// AddrType all on a network fix makes the client look up the address.
		List<PluginResult> results = getlocation("n", "{\"AddrType\":\"all\"}");
		JSONObject fix = json(results.get(1));
		assertEquals(161, fix.getInt("errcode"));
		assertEquals("Qingdao, Haier Road 1", fix.getString("addr"));
		// The answer for a network fix has no speed.
		assertFalse(fix.has("speed"));
		// Without Always the answer ends the callback. The network provider keeps no request
		// afterwards, which shows the client was stopped.
		assertFalse(results.get(1).getKeepCallback());
		assertTrue(locations.getLegacyLocationRequests(NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void locationSwitchedOffAnswersTheCell() throws Exception {
		// With the network provider off the client answers 167, and the plugin then answers the
		// cell from TelephonyManager instead.
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		ShadowTelephonyManager telephony = shadowOf(
				(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4660, 22136);
		telephony.setCellLocation(cell);
		// Operator 46000 splits into country code 460, its first three digits, and network code
		// 00, the rest.
		telephony.setNetworkOperator("46000");
		JSONObject result = json(getlocation("c", "{}").get(1));
		assertEquals("cellid", result.getString("errcode"));
		assertEquals(22136, result.getInt("cellId"));
		assertEquals(4660, result.getInt("locationAreaCode"));
		assertEquals("460", result.getString("mobileCountryCode"));
		assertEquals("00", result.getString("mobileNetworkCode"));
		assertEquals("gsm", result.getString("radioType"));
	}

	@Test
	public void unknownActionAndNonObjectArgumentAreRefused() {
		activity.exec("BaiduLocation", "watch", "u", "[]");
		// Both answers are read without idling the looper, so the plugin gives them within exec.
		assertEquals(PluginResult.Status.INVALID_ACTION, activity.getWebView().getResults("u").get(0).getStatus());
		activity.exec("BaiduLocation", "getlocation", "x", "[\"gps\"]");
		// A string instead of an options object is a JSON error.
		assertEquals(PluginResult.Status.JSON_EXCEPTION, activity.getWebView().getResults("x").get(0).getStatus());
	}

	@Test
	public void optionsApplyOnlyWhenChangedAndGpsStaysOpen() throws Exception {
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		locations.simulateLocation(fix(NETWORK_PROVIDER, 36.07));
		locations.simulateLocation(fix(GPS_PROVIDER, 36.08));
		// {} equals the plugin's initial options, so the client keeps its own: network, no address.
		JSONObject network = json(getlocation("o1", "{}").get(1));
		assertEquals(161, network.getInt("errcode"));
		assertFalse(network.has("addr"));
		// isOpenGps differs from the initial options, so the new options are applied and the
		// client reads the GPS provider. The answer is 61, and without Always the callback ends.
		List<PluginResult> gps = getlocation("o2", "{\"isOpenGps\":true}");
		assertEquals(61, json(gps.get(1)).getInt("errcode"));
		assertFalse(gps.get(1).getKeepCallback());
		// A later request without isOpenGps leaves GPS open.
		assertEquals(61, json(getlocation("o3", "{\"AddrType\":\"all\"}").get(1)).getInt("errcode"));
	}

	@Test
	public void noFixRetriesAndACellessFailureAnswersTheFailure() throws Exception {
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		activity.exec("BaiduLocation", "getlocation", "e1", "[{}]");
		// 62: the caller hears of it, and the listener waits five seconds and asks again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		List<PluginResult> e1 = activity.getWebView().getResults("e1");
		assertEquals(PluginResult.Status.ERROR, e1.get(1).getStatus());
		assertEquals(62, json(e1.get(1)).getInt("errcode"));
		// A 62 is answered as an error whose callback stays kept, so the later retry lands on it.
		assertTrue(e1.get(1).getKeepCallback());
		locations.simulateLocation(fix(NETWORK_PROVIDER, 36.07));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(161, json(e1.get(2)).getInt("errcode"));

		// 167 with no cell: the client stops and the failed fix is the error.
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		List<PluginResult> e2 = getlocation("e2", "{}");
		assertEquals(PluginResult.Status.ERROR, e2.get(1).getStatus());
		assertEquals(167, json(e2.get(1)).getInt("errcode"));
		// No network request remains, so the client stopped after the failure.
		assertTrue(locations.getLegacyLocationRequests(NETWORK_PROVIDER).isEmpty());
	}
}
