/*
 * Tests the MQTT receivers against the broker shared through MqttTestBase. Covered are the
 * keep-alive alarm each connection schedules, the removal of that alarm on disconnect, and the
 * boot receiver that starts MqttService so it reconnects the client saved before. Alarms are fired
 * by hand through ShadowAlarmManager, and the main looper is idled so the work they post runs
 * before the checks.
 */
package com.ibm.mqtt.android.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import com.ibm.mqtt.android.service.*;
import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends MqttTestBase {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveAlarmPingsAndSchedulesTheNext() throws Exception {
        // A 1 s keep-alive means the three 1 s sleeps below outlast the broker's limit unless each
        // fired alarm pings.
        String h = connect(port, "k1", 1);
        await("connect", 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The broker drops a client that is silent for 1.5 keep-alive intervals.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            alarms.fireAlarm(alarm);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Each fired alarm is replaced by one that triggers later.
            assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);
        }
        // A subscribe that succeeds after the loop shows the connection stayed open.
        service.subscribe(h, "k", 0, null, null);
        assertEquals(PluginResult.Status.OK, status(await("subscribe", 1)));
        ShadowAlarmManager.ScheduledAlarm last = alarms.peekNextScheduledAlarm();
        // Calling the receiver directly here leaves the same alarm object next in line, so no new
        // alarm was scheduled.
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ALARM_INTENT).putExtra("clientHandle", h));
        assertSame(last, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void eachConnectionHasItsOwnAlarmUntilItDisconnects() throws Exception {
        String h1 = connect(port, "d1", 60);
        await("connect", 1);
        String h2 = connect(port, "d2", 60);
        await("connect", 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two connections, two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        service.disconnect(h2, null, null);
        await("disconnect", 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Firing the remaining alarm first reschedules it, so the check below shows disconnect
        // also removes an alarm that was rescheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        service.disconnect(h1, null, null);
        await("disconnect", 2);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void everyOpenConnectionIsKeptAlive() throws Exception {
        String h1 = connect(port, "a1", 1);
        String h2 = connect(port, "a2", 1);
        await("connect", 2);
        Thread.sleep(2500);
        service.subscribe(h1, "k", 0, null, null);
        service.subscribe(h2, "k", 0, null, null);
        // Checks that the first three subscribe callbacks, from the two subscribes after 2.5 s,
        // all answer OK.
        for (int n = 1; n <= 3; n++) assertEquals(PluginResult.Status.OK, status(await("subscribe", n)));
    }

    @Test
    public void bootStartsTheServiceWhichReconnectsTheSavedClient() throws Exception {
        // Options are keyed by host:port:clientId and saved with the client, so they come back
        // after the restart.
        service.setBinaryOptions("127.0.0.1:" + port + ":s1", "bin", 4, null);
        connect(port, "s1", 60);
        await("connect", 1);
        // Destroying the service leaves the saved client for the new instance to load.
        controller.destroy();
        // Android drops the receivers of a destroyed service.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver.getClass().getEnclosingClass() == MqttService.class) app.unregisterReceiver(w.broadcastReceiver);
        }
        new BootIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttService.class.getName(), started.getComponent().getClassName());
        // The service is rebuilt from the boot receiver's own start intent.
        controller = Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        assertEquals(1, controller.get().getClients().length);
        // The network often changes several times in a row while the saved client connects again.
        for (int i = 0; i < 3; i++) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The second connect callback is the saved client connecting again.
        assertEquals(PluginResult.Status.OK, status(await("connect", 2)));
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The count is taken after a half-second wait, so callbacks started late by the three
        // broadcasts would be counted too.
        assertEquals(3, callbacks.size());
        assertEquals("bin", controller.get().getClients()[0].getBinarytopic());
        assertEquals(4, controller.get().getClients()[0].getChunkSize());
    }
}
