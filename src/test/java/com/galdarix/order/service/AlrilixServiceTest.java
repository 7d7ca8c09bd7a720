/*
 * Tests AlrilixService and its broadcast receiver end to end against a local OrderServer that
 * holds two orders, ids 5 and 12. setUp fixes the clock, seeds the server and passes the query
 * host and form to the page's SetMsg plugin twice, once with a pool field. Each test sends a
 * broadcast, and deliver hands the resulting service starts to the service controller and waits
 * for the HttpApi threads. The test then checks the forms the server received, the first
 * notification's text and the saved settings.
 */
package com.galdarix.order.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.alrilix.phonegap.haierfwb.FwbActivity;
import com.galdarix.api.HttpApi;
import com.galdarix.api.OrderServer;
import com.galdarix.api.SysInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlrilixServiceTest {
	/**
	 * CHECK_ORDER sends the form saved with the pool field, as grabOrderPoolNotifiesNewDataOnce
	 * checks; CHECK_DATA is the other query.
	 */
	static final String CHECK_DATA = "android.intent.action.haier.chickdata", CHECK_ORDER = "android.intent.action.haier.checkorder";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built before setUp runs, so its SetMsg plugin can store the host and forms that the
	 * service's queries use.
	 */
	private final FwbActivity page = Robolectric.buildActivity(FwbActivity.class).setup().get();
	/**
	 * Only created here; deliver passes each start intent to it, as Android would.
	 */
	private final ServiceController<AlrilixService> service = Robolectric.buildService(AlrilixService.class).create();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private OrderServer server;

	@Before
	public void setUp() throws Exception {
		SystemClock.setCurrentTimeMillis(1800000000000L); // 2027-01-15
		server = new OrderServer(tmp.newFolder());
		// Two orders, so the first query of either kind finds 2 new ones.
		server.addOrder("5", "2020-01-01 08:00:00");
		server.addOrder("12", "2020-01-02 08:00:00");
		String host = "\"" + server.url("/rrs/center") + "\"";
		// The exec arguments are the plugin, the action, a callback id and a JSON argument array;
		// setmessage stores the plain query and setmessage1 the pool query.
		page.exec("SetMsg", "setmessage", "s", "[" + host + ",{\"uid\":\"7\"}]");
		page.exec("SetMsg", "setmessage1", "s1", "[" + host + ",{\"uid\":\"7\",\"pool\":\"1\"}]");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Hands the receiver's service starts to the running service, as Android does, and waits for the replies. */
	private void deliver() throws InterruptedException {
		// Idling first runs the receiver, which queues the service starts read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent s;
		// Starts aimed at other services are dropped.
		while ((s = shadowOf(app).getNextStartedService()) != null)
			if (s.getComponent().getClassName().equals(AlrilixService.class.getName()))
				service.withIntent(s).startCommand(0, 1);
		// Waits up to about 5 s while any HttpApi thread is alive; the looper is idled once more
		// after the threads end, so the last reply is handled before returning.
		for (int i = 0; i < 500; i++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t instanceof HttpApi;
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy)
				return;
			Thread.sleep(10);
		}
	}

	private void broadcast(String action) throws InterruptedException {
		app.sendBroadcast(new Intent(action));
		deliver();
	}

	private String notice() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Reads only the first notification's text; null means none is showing.
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void bootSetsTheAlarmWhoseQueryNotifiesNewOrders() throws Exception {
		// boot goes to this receiver alone, apart from the other parts' boot receivers
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlrilixBroadcastReceiver.class));
		deliver();
		// Boot schedules a repeating 10-minute alarm on elapsed real time.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// Firing the pending intent queues a service start like a broadcast does, so deliver is
		// needed again.
		alarm.operation.send();
		deliver();

		Map<String, String> form = server.forms.get(0);
		assertEquals("7", form.get("uid"));
		assertTrue(form.containsKey("timestamp"));
		assertEquals("您有2条新工单", notice());
		// After a query, sendjson holds the form for the next one, starting at the end_date just
		// sent.
		assertEquals("{\"uid\":\"7\",\"start_date\":\"" + form.get("end_date") + "\"}", SysInfo.GetSystemSetting(app, "sendjson"));
		assertEquals("2", SysInfo.GetSystemSetting(app, "ordernum"));
	}

	@Test
	public void grabOrderPoolNotifiesNewDataOnce() throws Exception {
		broadcast(CHECK_ORDER);
		assertEquals("1", server.forms.get(0).get("pool"));
		assertEquals("抢单池有2条新工单", notice());
		page.exec("SetMsg", "getqiangdan", "q", "[]");
		// getqiangdan answers with the saved pool data, listing id 5 before id 12.
		assertTrue(page.getWebView().getResults("q").get(0).getMessage().matches("\\[\\{\"apply_id\":\"5\".*\"12\".*\\]"));
		// Clearing the notices lets the second check show whether a new one was posted.
		nm.cancelAll();
		broadcast(CHECK_ORDER);
		// The second query goes out, but its ids match the saved ones, so no notice follows.
		assertEquals(2, server.forms.size());
		assertEquals(null, notice());
	}

	@Test
	public void clearNoticeCancelsTheNotification() throws Exception {
		broadcast(CHECK_ORDER);
		assertEquals("抢单池有2条新工单", notice());
		broadcast("android.intent.action.haier.chearnotice");
		assertEquals(null, notice());
	}

	@Test
	public void nothingIsSentOfflineOrWithoutQuery() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both networks disconnected, neither action sends a form.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		broadcast(CHECK_DATA);
		broadcast(CHECK_ORDER);
		assertEquals(0, server.forms.size());

		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
		// An empty sendjson stops the data query alone; the pool query still sends its form.
		SysInfo.PutSystemSetting(app, "sendjson", "");
		broadcast(CHECK_DATA);
		assertEquals(0, server.forms.size());
		broadcast(CHECK_ORDER);
		assertEquals(1, server.forms.size());

		// a Wi-Fi-only device has no mobile network at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With no mobile entry at all and Wi-Fi connected, the pool query still goes out, while
		// the data query still has no form.
		broadcast(CHECK_DATA);
		broadcast(CHECK_ORDER);
		assertEquals(2, server.forms.size());
	}

	@Test
	public void noNoticeWithoutNewResultsNorNewIds() throws Exception {
		broadcast(CHECK_DATA);
		nm.cancelAll();
		broadcast(CHECK_DATA); // starts at the last end_date: total_results 0
		assertEquals(null, notice());
		// ordernum keeps the 2 from the first query, since the second found nothing.
		assertEquals("2", SysInfo.GetSystemSetting(app, "ordernum"));

		// ids are compared whole: 5 and 12 are new beside 125 and 55, not beside 12 and 5
		SysInfo.PutSystemSetting(app, "qddata1", "[{\"apply_id\":\"125\"},{\"apply_id\":\"55\"}]");
		broadcast(CHECK_ORDER);
		assertEquals("抢单池有2条新工单", notice());
		nm.cancelAll();
		SysInfo.PutSystemSetting(app, "qddata1", "[{\"apply_id\":\"12\"},{\"apply_id\":\"5\"}]");
		// The same ids in another order count as nothing new.
		broadcast(CHECK_ORDER);
		assertEquals(null, notice());
	}
}
