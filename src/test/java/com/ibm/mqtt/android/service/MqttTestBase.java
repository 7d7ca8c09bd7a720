/*
 * Gives each test class a mosquitto process and each test a fresh MqttService, created and started
 * through Robolectric's ServiceController. A receiver registered in startService collects every
 * callback intent the service broadcasts. await picks these intents out by their action extra, and
 * status reads their status extra. connect builds the JSON argument array that the service's
 * connect takes, and other adds a second client whose messages land in received.
 */
package com.ibm.mqtt.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.apache.cordova.api.PluginResult;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** Debian's mosquitto on a free 127.0.0.1 port for the class; MqttService started as Android starts it. */
public abstract class MqttTestBase {
    protected static Process broker;
    protected static int port;
    protected ServiceController<MqttService> controller;
    protected MqttService service;
    /**
     * received is filled on the paho client's callback thread while the test thread reads it;
     * copy-on-write lists let both iterate without locking.
     */
    protected final List<Intent> callbacks = new CopyOnWriteArrayList<Intent>();
    protected final List<String> received = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startBroker() throws Exception {
        port = freePort();
        // Output is discarded so an unread pipe never fills.
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 200 times at 50 ms, about 10 s; if the broker never accepts, this
        // returns anyway and the first connect fails.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.destroy();
        broker.waitFor();
    }

    protected static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket closes on return, leaving the port free for
        // the broker, or unused as in connectSavesItsOptionsAndAnswers.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    @Before
    public void startService() {
        controller = Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        service = controller.get();
        // An anonymous class of this test, so ReceiversTest's removal of MqttService's own
        // receivers leaves it registered.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                callbacks.add(i);
            }
        }, new IntentFilter("MqttService.callbackToActivity"));
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /** Waits up to 10 s, running the main looper, for the condition. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms; the condition is checked once more after the loop, so a late
        // success still passes.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** The n-th callback (from 1) with the given action, once it came. */
    protected Intent await(String action, int n) throws Exception {
        // found is rebuilt on each poll because callbacks may have grown.
        List<Intent> found = new ArrayList<Intent>();
        waitFor(() -> {
            found.clear();
            for (Intent i : callbacks) if (action.equals(i.getStringExtra("MqttService.callbackAction"))) found.add(i);
            return found.size() >= n;
        });
        // n counts from 1, so the n-th match is at index n - 1.
        return found.get(n - 1);
    }

    protected static PluginResult.Status status(Intent i) {
        return (PluginResult.Status) i.getSerializableExtra("MqttService.callbackStatus");
    }

    protected String connect(int brokerPort, String clientId, int keepAlive) throws Exception {
        String handle = service.getClient("127.0.0.1", brokerPort, clientId);
        // The array holds the handle, 5, true, two empty strings, the keep-alive, null, false, an
        // empty object, then the context and callback ids, in that order.
        service.connect(new JSONArray("['" + handle + "',5,true,'',''," + keepAlive + ",null,false,{},'ctx','cb']"));
        return handle;
    }

    /** Another client of the broker; what arrives on its topics is added to received. */
    protected MqttClient other(String... topics) throws Exception {
        // All such clients share the id "other"; no test here makes more than one.
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "other", new MemoryPersistence());
        c.connect();
        // ISO-8859-1 maps each byte to one char, so binary chunks survive the trip through a
        // String.
        for (String t : topics) c.subscribe(t, (topic, m) -> received.add(topic + " " + new String(m.getPayload(), "ISO-8859-1")));
        return c;
    }
}
