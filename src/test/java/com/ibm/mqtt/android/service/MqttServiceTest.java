package com.ibm.mqtt.android.service;

import static org.apache.cordova.api.PluginResult.Status.ERROR;
import static org.apache.cordova.api.PluginResult.Status.OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest extends MqttTestBase {
    ShadowNotificationManager notifications;

    @Before
    public void device() {
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev1");
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    SharedPreferences prefs() {
        return service.getSharedPreferences(MqttService.class.getCanonicalName(), 0);
    }

    @Test
    public void connectSavesItsOptionsAndAnswers() throws Exception {
        service.setBinaryOptions("127.0.0.1:" + port + ":c1", "bin", 4, null);
        String h = connect(port, "c1", 60);
        assertEquals(OK, status(await("connect", 1)));
        JSONArray saved = new JSONArray(prefs().getString("ClientId:" + h, null));
        assertEquals("bin", saved.getString(11));
        assertEquals(4, saved.getInt(12));
        connect(freePort(), "c2", 60);
        assertEquals(ERROR, status(await("connect", 2)));
    }

    @Test
    public void subscribedMessageIsStoredBroadcastNotifiedAndAcknowledged() throws Exception {
        String h = connect(port, "c1", 60);
        await("connect", 1);
        service.subscribe(h, "news", 0, "ctx", "cb");
        await("subscribe", 2);
        other().publish("news", "hi".getBytes(), 0, false);
        waitFor(() -> notifications.getNotification(MqttService.NOTIFICATION_ID) != null);
        Intent m = await("messageArrived", 1);
        assertEquals("news", m.getStringExtra("MqttService.destinationName"));
        assertEquals("hi", new String(m.getByteArrayExtra("MqttService.payload")));
        String id = m.getStringExtra("MqttService.messageId");
        assertEquals(OK, service.acknowledgeMessageArrival(h, id).getStatus());
        assertEquals(ERROR, service.acknowledgeMessageArrival(h, id).getStatus());
    }

    @Test
    public void sentMessageReachesAnotherSubscriber() throws Exception {
        other("chat");
        String h = connect(port, "c1", 60);
        await("connect", 1);
        service.send(h, new MessagingMessage("chat", "hello".getBytes(), 1, false, false), "ctx", "cb");
        assertEquals(OK, status(await("send", 1)));
        waitFor(() -> received.contains("chat hello"));
    }

    @Test
    public void pushTopicPostsItsText() throws Exception {
        String h = connect(port, "c1", 60);
        await("connect", 1);
        service.subscribe(h, "news", 0, "ctx", "cb");
        await("subscribe", 2);
        other().publish("pns/dev1", "Order 42".getBytes(), 0, false);
        waitFor(() -> notifications.getAllNotifications().size() == 1);
        assertEquals("Order 42", notifications.getAllNotifications().get(0).tickerText.toString());
    }

    @Test
    public void unsubscribeStopsDeliveryAndDisconnectForgetsTheClient() throws Exception {
        String h = connect(port, "c1", 60);
        await("connect", 1);
        service.subscribe(h, "news", 0, "ctx", "cb");
        await("subscribe", 2);
        service.unsubscribe(h, "news", "ctx", "cb");
        assertEquals(OK, status(await("unsubscribe", 1)));
        MqttClient other = other();
        other.publish("news", "late".getBytes(), 0, false);
        other.publish("pns/dev1", "after".getBytes(), 0, false);
        waitFor(() -> notifications.getAllNotifications().size() == 1);
        assertNull(notifications.getNotification(MqttService.NOTIFICATION_ID));
        service.disconnect(h, "ctx", "cb");
        assertEquals(OK, status(await("disconnect", 1)));
        assertFalse(prefs().contains("ClientId:" + h));
        assertEquals(0, service.getClients().length);
    }

    @Test
    public void matchTopicRules() {
        assertTrue(MqttService.matchTopic("a/b", "#"));
        assertTrue(MqttService.matchTopic("a/b", "a/#"));
        assertTrue(MqttService.matchTopic("a", "a/#"));
        assertFalse(MqttService.matchTopic("ab", "a/#"));
        assertTrue(MqttService.matchTopic("a/b", "a"));
        assertFalse(MqttService.matchTopic("ab", "a"));
        assertFalse(MqttService.matchTopic(null, "a"));
    }

    @Test
    public void storeKeepsEachClientsMessagesApart() {
        MessageStore store = service.messageStore;
        MessagingMessage msg = new MessagingMessage("t", "p".getBytes(), 1, true, false);
        String id = store.storeArrived("h1", msg);
        store.storeArrived("h2", msg);
        assertFalse(store.discardArrived("h1", "999"));
        assertFalse(store.discardArrived("h2", id));
        store.clearArrivedMessages("h1");
        assertFalse(store.getAllArrivedMessages("h1").hasNext());
        MessagingMessage kept = store.getAllArrivedMessages("h2").next();
        assertEquals("t", kept.getDestinationName());
        assertTrue(kept.isRetained());
        String p = store.storePublication("h1", msg);
        store.storePublication("h1", msg);
        assertTrue(store.discardPublication("h1", p));
        assertFalse(store.discardPublication("h1", p));
        store.clearPublications("h1");
        assertFalse(store.getAllPublications("h1").hasNext());
    }
}
