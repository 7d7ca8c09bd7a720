/*
 * Tests MqttService against the broker that MqttTestBase starts, driving it through its public
 * calls and through a second plain paho client made by other. Results come back as callback
 * intents, which the base class collects and reads by action and status. Saved data is checked
 * through the service's SharedPreferences and its messageStore. The binary tests send files that
 * the service splits into chunk packets, and the network tests swap the active NetworkInfo and
 * broadcast the change.
 */
package com.ibm.mqtt.android.service;

import static org.apache.cordova.api.PluginResult.Status.ERROR;
import static org.apache.cordova.api.PluginResult.Status.OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import com.ibm.mqtt.chunk.util.BinaryPacket;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest extends MqttTestBase {
    ShadowNotificationManager notifications;

    @Before
    public void device() {
        // pushTopicPostsItsText publishes on pns/dev1 to match this device id.
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev1");
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    SharedPreferences prefs() {
        // Saved clients live in preferences named after the service class, under "ClientId:" plus
        // the handle.
        return service.getSharedPreferences(MqttService.class.getCanonicalName(), 0);
    }

    String subscribed(String topic) throws Exception {
        String h = connect(port, "c1", 60);
        await("connect", 1);
        service.subscribe(h, topic, 1, "ctx", "cb");
        await("subscribe", 2);
        return h;
    }

    @Test
    public void connectSavesItsOptionsAndAnswers() throws Exception {
        service.setBinaryOptions("127.0.0.1:" + port + ":c1", "bin", 4, null);
        String h = connect(port, "c1", 60);
        assertEquals(OK, status(await("connect", 1)));
        // The saved client is a JSON array whose entries 11 and 12 hold the binary topic and chunk
        // size set above.
        JSONArray saved = new JSONArray(prefs().getString("ClientId:" + h, null));
        assertEquals("bin", saved.getString(11));
        assertEquals(4, saved.getInt(12));
        // A port nobody listens on makes the second connect answer ERROR.
        connect(freePort(), "c2", 60);
        assertEquals(ERROR, status(await("connect", 2)));
    }

    @Test
    public void subscribedMessageIsStoredBroadcastNotifiedAndAcknowledged() throws Exception {
        String h = subscribed("news");
        other().publish("news", "hi".getBytes(), 0, false);
        // Both the notification and the messageArrived callback must come for the one message.
        waitFor(() -> notifications.getNotification(MqttService.NOTIFICATION_ID) != null);
        Intent m = await("messageArrived", 1);
        assertEquals("news", m.getStringExtra("MqttService.destinationName"));
        assertEquals("hi", new String(m.getByteArrayExtra("MqttService.payload")));
        String id = m.getStringExtra("MqttService.messageId");
        // The first acknowledgement removes the stored message, so a second one with the same id
        // answers ERROR.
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
        // received holds "topic payload" strings taken from the other client.
        waitFor(() -> received.contains("chat hello"));
    }

    @Test
    public void pushTopicPostsItsText() throws Exception {
        subscribed("news");
        other().publish("pns/dev1", "Order 42".getBytes(), 0, false);
        waitFor(() -> notifications.size() == 1);
        assertEquals("Order 42", notifications.getAllNotifications().get(0).tickerText.toString());
    }

    @Test
    public void unsubscribeStopsDeliveryAndDisconnectForgetsTheClient() throws Exception {
        String h = subscribed("news");
        service.unsubscribe(h, "news", "ctx", "cb");
        assertEquals(OK, status(await("unsubscribe", 1)));
        MqttClient other = other();
        other.publish("news", "late".getBytes(), 0, false);
        // After unsubscribe only the push message notifies: one notification, none of them under
        // NOTIFICATION_ID.
        other.publish("pns/dev1", "after".getBytes(), 0, false);
        waitFor(() -> notifications.size() == 1);
        assertNull(notifications.getNotification(MqttService.NOTIFICATION_ID));
        service.disconnect(h, "ctx", "cb");
        assertEquals(OK, status(await("disconnect", 1)));
        // Disconnect removes both the saved entry and the client from the list.
        assertFalse(prefs().contains("ClientId:" + h));
        assertEquals(0, service.getClients().length);
    }

    @Test
    public void matchTopicRules() {
        // Per these cases: "#" matches any topic, "a/#" matches "a" and topics under it, a plain
        // filter also matches its subtopics, "ab" matches neither "a" nor "a/#", and a null topic
        // matches nothing.
        assertTrue(MqttService.matchTopic("a/b", "#"));
        assertTrue(MqttService.matchTopic("a/b", "a/#"));
        assertTrue(MqttService.matchTopic("a", "a/#"));
        assertFalse(MqttService.matchTopic("ab", "a/#"));
        assertTrue(MqttService.matchTopic("a/b", "a"));
        assertTrue(MqttService.matchTopic("a", "a"));
        assertFalse(MqttService.matchTopic("ab", "a"));
        assertFalse(MqttService.matchTopic(null, "a"));
    }

    @Test
    public void storeKeepsEachClientsMessagesApart() {
        MessageStore store = service.messageStore;
        MessagingMessage msg = new MessagingMessage("t", "p".getBytes(), 1, true, false);
        // Ids are looked up per client handle: an id returned for h1 is not found under h2.
        String id = store.storeArrived("h1", msg);
        store.storeArrived("h2", msg);
        assertFalse(store.discardArrived("h1", "999"));
        assertFalse(store.discardArrived("h2", id));
        store.clearArrivedMessages("h1");
        assertFalse(store.getAllArrivedMessages("h1").hasNext());
        // The h2 copy keeps the retained flag, the fourth constructor argument.
        assertTrue(store.getAllArrivedMessages("h2").next().isRetained());
        String p = store.storePublication("h1", msg);
        store.storePublication("h1", msg);
        // A publication can be discarded once; the second try returns false.
        assertTrue(store.discardPublication("h1", p));
        assertFalse(store.discardPublication("h1", p));
        store.clearPublications("h1");
        assertFalse(store.getAllPublications("h1").hasNext());
    }

    String binaryClient(String topic) throws Exception {
        service.setBinaryOptions("127.0.0.1:" + port + ":c1", topic, 1, "files");
        // For "bin" the client is only connected; any other topic is also subscribed, so arriving
        // packets reach the service.
        return topic.equals("bin") ? connect(port, "c1", 60) : subscribed(topic);
    }

    MessagingMessage file(String name, byte[] data) {
        MessagingMessage msg = new MessagingMessage(name, data, 1, false, false);
        // The binary flag makes send split the payload into chunk packets rather than publish it
        // whole.
        msg.setBinary(true);
        return msg;
    }

    @Test
    public void binaryMessageGoesOutInChunksOfOneId() throws Exception {
        other("bin");
        String h = binaryClient("bin");
        await("connect", 1);
        service.send(h, file("a.bin", new byte[2500]), "ctx", "cb");
        assertEquals(OK, status(await("send", 1)));
        waitFor(() -> received.size() == 3);
        // 2500 bytes go out as chunks of 1024, 1024 and 452 (1024 + 1024 + 452 = 2500); only the
        // first packet, whose header byte differs, carries the name and size metadata.
        int[] headers = { 7, 2, 2 }, sizes = { 1024, 1024, 452 };
        long id = -1;
        for (int i = 0; i < 3; i++) {
            // Each entry is "bin " plus the payload read as ISO-8859-1, so substring(4) and the
            // same charset give back the raw bytes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(received.get(i).substring(4).getBytes("ISO-8859-1")));
            assertEquals(headers[i], in.readByte());
            // Every chunk repeats the long id read from the first.
            if (i == 0) id = in.readLong(); else assertEquals(id, in.readLong());
            if (i == 0) assertEquals("{\"name\":\"a.bin\",\"size\":2500,\"chunk\":1}", in.readUTF());
            assertEquals(sizes[i], in.available());
        }
        // Once all chunks are out, nothing stays in the publication store.
        assertFalse(service.messageStore.getAllPublications(h).hasNext());
    }

    @Test
    public void binaryPacketsArriveAsAFile() throws Exception {
        String h = binaryClient("files/in");
        byte[] data = new byte[3000];
        // Non-zero bytes from 1000 on make the file comparison depend on content, not only on
        // length.
        Arrays.fill(data, 1000, 3000, (byte) 7);
        service.send(h, file("in.bin", data), "ctx", "cb");
        File f = new File(service.getFilesDir(), "in.bin");
        // The callback names the file written into the service's files folder under the message
        // name.
        assertEquals(f.getPath(), await("messageArrived", 1).getStringExtra("MqttService.fileName"));
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    }

    /** Sets the active network (null: none) and broadcasts the change, as Android does. */
    android.net.NetworkInfo network(android.net.NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the previous active network, so the caller can restore it.
        return before;
    }

    @Test
    public void networkLossTakesClientsOfflineAndItsReturnReconnects() throws Exception {
        connect(port, "c1", 60);
        await("connect", 1);
        // Going offline and restoring the same NetworkInfo reconnects the client, giving a second
        // connect callback.
        network(network(null));
        assertEquals(OK, status(await("connect", 2)));
    }

    @Test
    public void networkBroadcastLeavesAnOpenConnection() throws Exception {
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The caller connects on its own thread while network broadcasts come in.
        Thread caller = new Thread(() -> {
            try { connect(port, "c1", 60); } catch (Exception e) { throw new RuntimeException(e); }
        });
        caller.start();
        // Broadcasts keep coming for as long as connect has not returned.
        while (caller.isAlive()) {
            service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        await("connect", 1);
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback, and it is OK: the broadcasts neither started a second connect nor
        // dropped the open one.
        assertEquals(1, callbacks.size());
        assertEquals(OK, status(callbacks.get(0)));
    }

    @Test
    public void binaryMessageSentOfflineGoesOutOnReconnect() throws Exception {
        other("bin");
        String h = binaryClient("bin");
        await("connect", 1);
        android.net.NetworkInfo online = network(null);
        byte[] data = new byte[2600];
        Arrays.fill(data, 1500, 2600, (byte) 3);
        service.send(h, file("offline-report.bin", data), "ctx", "cb");
        // Offline, send answers ERROR, yet the later checks show the file is kept and sent once
        // back online.
        assertEquals(ERROR, status(await("send", 1)));
        network(online);
        // The reconnect sends the kept file and answers a second send callback.
        assertEquals(OK, status(await("send", 2)));
        waitFor(() -> received.size() == 3);
        BinaryPacket packet = null;
        // Packets are parsed in turn; the path comes from the last one, and its file must hold the
        // whole payload.
        for (String r : received) packet = BinaryPacket.parseChunkPackage(r.substring(4).getBytes("ISO-8859-1"));
        assertArrayEquals(data, Files.readAllBytes(new File(packet.getAbsoluteFilePath()).toPath()));
        assertFalse(service.messageStore.getAllPublications(h).hasNext());
    }

    @Test
    public void traceIsBroadcastWhenEnabled() throws Exception {
        service.setTraceCallbackId("trace");
        // Nothing is broadcast while tracing is off, so only two trace callbacks follow.
        service.traceDebug("t", "not enabled");
        service.setTraceEnabled(true);
        service.traceError("t", "bad");
        service.traceException("t", "oops", new Exception("x"));
        assertEquals("error", await("trace", 1).getStringExtra("MqttService.traceSeverity"));
        // exceptionStack begins with the exception's own string form.
        assertTrue(await("trace", 2).getStringExtra("MqttService.exceptionStack").startsWith("java.lang.Exception: x"));
        assertEquals(2, callbacks.size());
    }
}
