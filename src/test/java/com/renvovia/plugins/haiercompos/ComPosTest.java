/*
 * Drives the ComPos plugin against a simulated Bluetooth terminal. PosTerminal.start opens a
 * terminal at an address, and the PosTerminal.Link shadow carries the plugin's traffic to it. exec
 * waits until a call's final result arrives. setblueaddr saves the address that login and deal
 * then connect to, and scandevice opens DeviceListActivity and answers with the device picked
 * there.
 */
package com.renvovia.plugins.haiercompos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.alrilix.phonegap.haierfwb.FwbActivity;
import com.alrilix.phonegap.haierfwb.R;
import com.landicorp.android.haiercompos.BluetoothManager;
import com.landicorp.android.haiercompos.HaierComPos;
import com.landicorp.android.haiercompos.PosTerminal;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PosTerminal.Link.class)
public class ComPosTest {
	/**
	 * The terminal's address, in uppercase.
	 */
	private static final String ADDR = "00:11:22:AA:BB:CC";
	private ActivityController<FwbActivity> controller;
	private FwbActivity a;
	/**
	 * Counter that gives each exec call its own callback id.
	 */
	private int calls;

	@Before
	public void start() {
		// each test is a fresh process: no POS singletons left from an earlier one
		ReflectionHelpers.setStaticField(HaierComPos.class, "mHaierComPos", null);
		ReflectionHelpers.setStaticField(BluetoothManager.class, "mBtCommManager", null);
		// The default adapter reports Bluetooth as on in every test.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		controller = Robolectric.buildActivity(FwbActivity.class).setup();
		a = controller.get();
	}

	@After
	public void stop() {
		controller.destroy();
	}

	/** The page's call; waits for the result that ends it. */
	private PluginResult exec(String action, String args) throws Exception {
		String cb = "cb" + calls++;
		a.exec("ComPos", action, cb, args);
		List<PluginResult> results = a.getWebView().getResults(cb);
		// A result with keepCallback set is not the last one. The loop polls for up to 500 × 10
		// ms, about five seconds, since the answer comes from another thread, and then runs what
		// that thread posted to the main looper.
		for (int i = 0; i < 500 && results.get(results.size() - 1).getKeepCallback(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return results.get(results.size() - 1);
	}

	/**
	 * Error answers carry JSON with a code; this asserts the ERROR status and returns that code.
	 */
	private static String code(PluginResult r) throws Exception {
		assertEquals(PluginResult.Status.ERROR, r.getStatus());
		return new JSONObject(r.getMessage()).getString("code");
	}

	@Test
	public void setblueaddrSavesTheAddressThatLoginConnectsTo() throws Exception {
		// The address is saved as given, in lowercase.
		assertEquals(PluginResult.Status.OK, exec("setblueaddr", "['00:11:22:aa:bb:cc']").getStatus());
		PluginResult r = exec("login", "[]");
		// No terminal runs, and login answers -1, naming the saved address in brackets. With the
		// uppercase address and still no terminal, loginWithoutAnAnswerIsMinus8 gets -8 instead.
		assertEquals("-1", code(r));
		assertTrue(r.getMessage().contains("[00:11:22:aa:bb:cc]"));
	}

	@Test
	public void loginSignsInAndANakAnswersMinus9() throws Exception {
		PosTerminal.start(ADDR);
		exec("setblueaddr", "['" + ADDR + "']");
		PluginResult r = exec("login", "[]");
		assertEquals(PluginResult.Status.OK, r.getStatus());
		// The success message shows the terminal's reply bytes in hex, then the reply's fields
		// joined by 0x1C.
		assertTrue(r.getMessage(), r.getMessage().startsWith("代码:00 00 00 00 00 00 00 00 06 1c 30 30 1c "));
		assertTrue(r.getMessage().endsWith("信息:\u001c00\u001csigned in"));

		exec("deal", "['sale',{orderno:'A1',amount:'1'}]");
		assertEquals("-9", code(exec("login", "[]"))); // the terminal refuses while the sale is unsettled
	}

	@Test
	public void loginWithoutAnAnswerIsMinus8() throws Exception {
		exec("setblueaddr", "['" + ADDR + "']");
		assertEquals("-8", code(exec("login", "[]")));
	}

	@Test
	public void scandeviceAnswersThePickedAddressOrAnError() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// One bonded device, so the picker's paired list has an entry.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
		a.exec("ComPos", "scandevice", "s1", "[]");
		// scandevice starts the picker for a result; the test builds that activity itself from the
		// intent.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, picker).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertTrue(paired.getAdapter().getItem(0).toString().endsWith(ADDR));

		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The broadcast is sent from the plugin's activity and reaches the picker's discovery
		// receiver once the main looper runs.
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView others = list.findViewById(R.id.new_devices);
		// Clicking the found device finishes the picker; its result is then handed back to the
		// plugin's activity by hand.
		others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
		assertTrue(list.isFinishing());
		shadowOf(a).receiveResult(picker, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		List<PluginResult> results = a.getWebView().getResults("s1");
		assertEquals("00:11:22:33:44:55", results.get(results.size() - 1).getMessage());
		// The picked address is also saved, as setblueaddr would save it.
		assertEquals("00:11:22:33:44:55", ComPos.getBlueaddr(a));

		a.exec("ComPos", "scandevice", "s2", "[]");
		picker = shadowOf(a).getNextStartedActivityForResult().intent;
		// A cancelled picker answers an error as the second result of s2.
		shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(PluginResult.Status.ERROR, a.getWebView().getResults("s2").get(1).getStatus());
	}

	/** The adapter refuses to start a discovery while fail is set. */
	@Implements(BluetoothAdapter.class)
	public static class RefusingDiscovery extends ShadowBluetoothAdapter {
		/**
		 * Static, so the shadow reads what the test sets; the test itself sets it back to false,
		 * as nothing else resets it.
		 */
		static boolean fail;

		@Implementation
		protected boolean startDiscovery() {
			// Refuses while fail is set, and otherwise defers to the normal shadow.
			return !fail && super.startDiscovery();
		}
	}

	@Test
	@Config(shadows = RefusingDiscovery.class)
	public void aRefusedDiscoveryLeavesTheNextSearchWorking() throws Exception {
		RefusingDiscovery.fail = true;
		// The first picker is built while discovery is refused; the second must still list a found
		// device, exactly once.
		Robolectric.buildActivity(DeviceListActivity.class).setup();
		RefusingDiscovery.fail = false;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView others = list.findViewById(R.id.new_devices);
		assertEquals(1, others.getAdapter().getCount());
		assertTrue(others.getAdapter().getItem(0).toString().endsWith(ADDR));
	}

	@Test
	public void dealReachesTheTerminalAndAnswersItsResult() throws Exception {
		PosTerminal.start(ADDR);
		exec("setblueaddr", "['" + ADDR + "']");
		PluginResult sale = exec("deal", "['sale',{orderno:'A1',amount:'12.50'}]");
		assertEquals(PluginResult.Status.OK, sale.getStatus());
		String[] f = sale.getMessage().split("\u001c"); // code and text, "00", order, amount, reference, date
		assertEquals("12.50", f[3]);
		// The method name is matched without regard to case.
		assertEquals(PluginResult.Status.OK, exec("deal", "['SALE',{orderno:'A2',amount:'3'}]").getStatus());
		assertTrue(exec("deal", "['inquery',{orderno:'A1'}]").getMessage().endsWith("\u001csale"));
		// The refund quotes the reference and date that the sale answered.
		assertEquals(PluginResult.Status.OK, exec("deal", "['refund',{orderno:'A1',amount:'12.50',refferno:'"
				+ f[4] + "',transdate:'" + f[5] + "'}]").getStatus());
		PluginResult never = exec("deal", "['void',{orderno:'B9'}]");
		// Voiding an order the terminal never saw fails with -9, and so does voiding A1 at this
		// point.
		assertEquals("-9", code(never));
		assertTrue(never.getMessage().contains("撤销失败"));
		assertEquals("-9", code(exec("deal", "['void',{orderno:'A1'}]")));
		assertTrue(exec("deal", "['settle',{}]").getMessage().endsWith("\u001c1\u001c3"));
		PluginResult missing = exec("deal", "['refund',{orderno:'A1',amount:'1'}]");
		// A refund without refferno answers -10, naming the missing parameter.
		assertEquals("-10", code(missing));
		assertTrue(missing.getMessage().contains("refferno"));
		// an unknown method, or no object of parameters, sends nothing to the terminal and answers -10
		assertEquals("-10", code(exec("deal", "['sael',{orderno:'A1',amount:'1'}]")));
		assertEquals("-10", code(exec("deal", "['sale','A1']")));
	}
}
