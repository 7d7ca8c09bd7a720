/*
 * Drives one Paho MqttAsyncClient for a single client handle and turns each asynchronous result
 * into a Bundle tagged with the action name, invocation context and activity token. connect must
 * come first: it saves the options and creates the client once, and until then every other
 * operation fails with a not-connected MqttException. Plain messages are published directly.
 * Binary ones are stored as publications and sent in chunks on a worker thread that records
 * progress, so sendStored can resume them after the next successful connect. Arrivals go to config
 * handling, to chunk reassembly, or to the arrived-message store and a notification.
 */
package com.ibm.mqtt.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mqtt.android.receiver.AlarmReceiver;
import com.ibm.mqtt.chunk.util.BinaryPacket;
import com.ibm.mqtt.chunk.util.MqttConstant;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.api.PluginResult;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * One connection of MqttService to a broker, through Paho's asynchronous client. Each outcome
 * reaches the caller through MqttService.callbackToActivity.
 */
public class MqttServiceClient implements MqttCallback {
    static final String TAG = "MqttServiceClient";
    private final MqttService service;
    private final String serverURI;
    private final String clientId;
    private final String clientHandle;
    private MqttAsyncClient client;
    private MqttConnectOptions connectOptions;
    /**
     * The context and token of the last connect call; reconnects reuse them, and so do callbacks
     * for resumed sends and arrived plain messages.
     */
    private String connectContext;
    private String connectToken;
    /**
     * Token of the latest connect attempt, which reconnect uses to tell a pending attempt from a
     * finished one; it is volatile so a read sees the newest assignment.
     */
    private volatile IMqttToken connecting;
    /**
     * Defaults from MqttConstant until setBinaryOptions replaces them; chunkSize is in KiB,
     * because sendChunks multiplies it by 1024.
     */
    private String binaryTopic = MqttConstant.BINARY_TOPIC;
    private int chunkSize = MqttConstant.SIZE;
    /**
     * Token used only for callbacks of reassembled binary files; it stays null until
     * setBinaryOptions is called.
     */
    private String binaryToken;

    // Paho's keep-alive checks for one connection on a timer, as its TimerPingSender makes them, but
    // each check replaces the one pending, so the alarm's pingOut starts no second chain of checks.
    private static class PingSender implements MqttPingSender {
        private ClientComms comms;
        private Timer timer;
        private TimerTask pending;

        public void init(ClientComms comms) {
            this.comms = comms;
        }

        public void start() {
            // start must follow init, because comms supplies both the client id for the timer
            // thread's name and the keep-alive delay.
            this.timer = new Timer("MQTT Ping: " + this.comms.getClient().getClientId());
            this.schedule(this.comms.getKeepAlive());
        }

        /**
         * Cancelling the Timer also drops the pending task. schedule must not follow stop, because
         * a cancelled Timer throws IllegalStateException.
         */
        public void stop() {
            if (this.timer != null) {
                this.timer.cancel();
            }
        }

        /**
         * synchronized so two concurrent calls cannot both leave a pending task alive.
         */
        public synchronized void schedule(long delayInMilliseconds) {
            if (this.pending != null) {
                this.pending.cancel();
            }
            this.pending = new TimerTask() {
                public void run() {
                    comms.checkForActivity();
                }
            };
            this.timer.schedule(this.pending, delayInMilliseconds);
        }
    }

    public MqttServiceClient(MqttService service, String host, int port, String clientId, String clientHandle) {
        this.service = service;
        this.serverURI = host + ":" + port;
        this.clientId = clientId;
        this.clientHandle = clientHandle;
    }

    public void connect(int timeout, boolean cleanSession, String userName, String passWord, int keepAliveInterval, MessagingMessage willMessage,
            boolean useSSL, Properties sslProperties, String invocationContext, String activityToken) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setConnectionTimeout(timeout);
        options.setCleanSession(cleanSession);
        options.setKeepAliveInterval(keepAliveInterval);
        // An empty user name or password leaves the option unset rather than sending an empty
        // credential.
        if (userName != null && userName.length() > 0) {
            options.setUserName(userName);
        }
        if (passWord != null && passWord.length() > 0) {
            options.setPassword(passWord.toCharArray());
        }
        if (willMessage != null) {
            options.setWill(willMessage.getDestinationName(), willMessage.getPayload(), willMessage.getQos(), willMessage.isRetained());
        }
        if (sslProperties != null) {
            options.setSSLProperties(sslProperties);
        }
        this.connectOptions = options;
        this.connectContext = invocationContext;
        this.connectToken = activityToken;
        try {
            // The client is created only on the first connect. Later connects reuse it with the
            // same URI and client id, even if useSSL differs.
            if (this.client == null) {
                // MemoryPersistence keeps Paho's in-flight state in memory only; the PingSender
                // above takes the place of Paho's default ping timer.
                this.client = new MqttAsyncClient((useSSL ? "ssl://" : "tcp://") + this.serverURI, this.clientId, new MemoryPersistence(), new PingSender());
                this.client.setCallback(this);
            }
        } catch (MqttException e) {
            // If creating the client fails, the failure is reported as a connect error and no
            // connect is attempted.
            this.callback("connect", invocationContext, activityToken, e);
            return;
        }
        this.connectWithOptions();
    }

    /** Connects again with the options of the last connect; an open or opening connection is left as it is. */
    public void reconnect() {
        // && binds before ||. A connect is attempted when there is no client, in which case
        // client() throws and the page gets a connect error. It is also attempted when the client
        // is disconnected and no attempt is pending.
        if (this.client == null || !this.client.isConnected() && (this.connecting == null || this.connecting.isComplete())) {
            this.connectWithOptions();
        }
    }

    private void connectWithOptions() {
        try {
            // The listener carries the saved context and token, so every reconnect reports under
            // those of the original connect call.
            this.connecting = this.client().connect(this.connectOptions, null, this.listener("connect", this.connectContext, this.connectToken));
        } catch (MqttException e) {
            this.callback("connect", this.connectContext, this.connectToken, e);
        }
    }

    /**
     * True once connect has been called at least once, even if that connect failed.
     */
    public boolean hasConnectBefore() {
        return this.connectOptions != null;
    }

    public void subscribe(String topicFilter, int qos, String invocationContext, String activityToken) {
        try {
            this.client().subscribe(topicFilter, qos, null, this.listener("subscribe", invocationContext, activityToken));
        } catch (MqttException e) {
            this.callback("subscribe", invocationContext, activityToken, e);
        }
    }

    public void unsubscribe(String topicFilter, String invocationContext, String activityToken) {
        try {
            this.client().unsubscribe(topicFilter, null, this.listener("unsubscribe", invocationContext, activityToken));
        } catch (MqttException e) {
            this.callback("unsubscribe", invocationContext, activityToken, e);
        }
    }

    public void send(final MessagingMessage msg, final String invocationContext, final String activityToken) {
        if (!msg.isBinary()) {
            try {
                this.client().publish(msg.getDestinationName(), msg, null, this.listener("send", invocationContext, activityToken));
            } catch (MqttException e) {
                this.callback("send", invocationContext, activityToken, e);
            }
            return;
        }
        // A binary send runs on its own thread because sendChunks blocks on each chunk. The
        // message is stored first, so a send cut off by an exception stays in the store with its
        // progress, and sendStored resumes it after the next connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendChunks(Long.parseLong(service.messageStore.storePublication(clientHandle, msg)), msg, 0);
                    callback("send", invocationContext, activityToken, null);
                } catch (Exception e) {
                    callback("send", invocationContext, activityToken, e);
                }
            }
        }).start();
    }

    // A binary message goes to the binary topic in chunks of chunkSize KiB, from chunk `from` on, all
    // under the id that the store gives the publication; the store keeps its progress until the last chunk.
    private void sendChunks(long messageId, MessagingMessage msg, int from) throws Exception {
        byte[] payload = msg.getPayload();
        // Example: with chunkSize 4, a chunk is 4096 bytes, and a 10000-byte payload gives count =
        // 14095 / 4096 = 3. The parts are bytes 0–4095, 4096–8191 and 8192–9999, so the last part
        // is 1808 bytes. An empty payload still gives one empty chunk, because of Math.max.
        int chunk = this.chunkSize * 1024;
        // Only chunk 0 carries this metadata, so a resume that starts with from above 0 does not
        // send it again.
        JSONObject metadata = new JSONObject().put(MqttConstant.METADATA_NAME, msg.getDestinationName())
                .put(MqttConstant.METADATA_SIZE, payload.length).put(MqttConstant.METADATA_CHUNK, this.chunkSize);
        int count = Math.max(1, (payload.length + chunk - 1) / chunk);
        for (int i = from; i < count; i++) {
            byte[] part = Arrays.copyOfRange(payload, i * chunk, Math.min(payload.length, (i + 1) * chunk));
            byte[] packet = BinaryPacket.generateChunkPackage(messageId, part, part.length, i == 0 ? metadata : null, new ByteArrayOutputStream());
            // waitForCompletion blocks until the publish completes at the given QoS, so chunks go
            // out strictly in order and progress counts only completed chunks. Binary chunks are
            // never retained.
            this.client().publish(this.binaryTopic, packet, msg.getQos(), false).waitForCompletion();
            // i + 1 is the number of chunks finished, which is exactly the from value a later
            // resume starts at.
            this.service.messageStore.updatePublicationProgress(this.clientHandle, messageId, i + 1);
        }
        // The row is removed only after the last chunk; an exception on any chunk leaves it in
        // place with its progress.
        this.service.messageStore.removePublication(this.clientHandle, messageId);
    }

    // Once connected, the binary publications that the store still holds go out, each from the
    // chunk after its progress, and each answers as a send does.
    private void sendStored() {
        // all() has already copied the rows into a list, so the worker thread only walks that
        // list. It stops at the first failing message, and the remaining publications wait for the
        // next connect.
        final Iterator<MessagingMessage> stored = this.service.messageStore.getAllPublications(this.clientHandle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (stored.hasNext()) {
                    MessagingMessage msg = stored.next();
                    try {
                        sendChunks(msg.getMessageId(), msg, msg.getProgress());
                        // The store keeps no invocation context, so resumed sends report with a
                        // null context and the connect token.
                        callback("send", null, connectToken, null);
                    } catch (Exception e) {
                        callback("send", null, connectToken, e);
                        return;
                    }
                }
            }
        }).start();
    }

    public void disconnect(String invocationContext, String activityToken) {
        // The alarm is cancelled before disconnecting, and it stays cancelled even if the
        // disconnect then fails.
        this.cancelKeepAlive();
        try {
            this.client().disconnect(null, this.listener("disconnect", invocationContext, activityToken));
        } catch (MqttException e) {
            this.callback("disconnect", invocationContext, activityToken, e);
        }
    }

    // This connection's keep-alive alarm is cancelled; the other connections keep theirs.
    private void cancelKeepAlive() {
        AlarmManager alarms = (AlarmManager) this.service.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matches on request code and intent, so this cancels only if both equal
        // those of the scheduled alarm. Two handles with the same hashCode would share one alarm.
        alarms.cancel(PendingIntent.getBroadcast(this.service, this.clientHandle.hashCode(), new Intent(AlarmReceiver.ALARM_INTENT), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** The keep-alive ping, sent when the connection has been quiet for its keep-alive interval. */
    public void pingOut() {
        try {
            // The null context and null listener mean the page is never told the outcome; failures
            // are only traced.
            this.client().checkPing(null, null);
        } catch (MqttException e) {
            this.service.traceException(TAG, "pingOut", e);
        }
    }

    /** The network is gone: the connection is dropped, to be made again by reconnect. */
    public void offline() {
        try {
            // Zero quiesce and zero disconnect timeouts, and false skips sending the DISCONNECT
            // packet, because the network is already gone.
            this.client().disconnectForcibly(0, 0, false);
        } catch (MqttException e) {
            this.service.traceException(TAG, "offline", e);
        }
    }

    public String getClientHandle() {
        return this.clientHandle;
    }

    /**
     * sendChunks reads chunkSize once per message, so a change made during a send applies from the
     * next message on.
     */
    public void setBinaryOptions(String binaryTopic, int chunkSize, String activityToken) {
        this.binaryTopic = binaryTopic;
        this.chunkSize = chunkSize;
        this.binaryToken = activityToken;
    }

    public String getBinarytopic() {
        return this.binaryTopic;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only traced; nothing here reconnects or tells the page.
        this.service.traceError(TAG, this.clientHandle + " connection lost: " + cause);
    }

    /**
     * Send outcomes reach the page through the action listeners and the chunk loop, so there is
     * nothing to do here.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    // The push topic goes to MqttServiceConfig; packets on the binary topic are joined into files
    // by BinaryPacket; any other message is stored, passed on with its store id and notified.
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            // A true result means config handling consumed the message, so it is neither stored,
            // passed on nor notified.
            if (MqttServiceConfig.handleMessage(topic, message, this.service)) {
                return;
            }
            if (topic.equals(this.binaryTopic)) {
                BinaryPacket packet = BinaryPacket.parseChunkPackage(message.getPayload());
                // Until the packet reports ready, chunks only feed reassembly and the page hears
                // nothing.
                if (packet.isReady()) {
                    // The token is passed as it is, so it is null if setBinaryOptions was never
                    // called.
                    Bundle data = this.bundle("messageArrived", null, this.binaryToken);
                    data.putString("MqttService.destinationName", topic);
                    data.putString("MqttService.fileName", packet.getAbsoluteFilePath());
                    this.service.callbackToActivity(this.clientHandle, PluginResult.Status.OK, data);
                }
                return;
            }
            MessagingMessage arrived = new MessagingMessage(topic, message.getPayload(), message.getQos(), message.isRetained(), message.isDuplicate());
            Bundle data = this.bundle("messageArrived", null, this.connectToken);
            // The message is stored before the callback, so the page receives the store id it can
            // later use to discard the message.
            data.putString("MqttService.messageId", this.service.messageStore.storeArrived(this.clientHandle, arrived));
            data.putString("MqttService.destinationName", topic);
            data.putByteArray("MqttService.payload", message.getPayload());
            this.service.callbackToActivity(this.clientHandle, PluginResult.Status.OK, data);
            // The notification text decodes the payload with the platform default charset.
            this.service.showNotification(new String(message.getPayload()));
        } catch (Exception e) {
            this.service.traceException(TAG, "messageArrived", e);
        }
    }

    /**
     * Guards every operation that needs a client, so calls made before the first connect fail with
     * a not-connected MqttException.
     */
    private MqttAsyncClient client() throws MqttException {
        if (this.client == null) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return this.client;
    }

    private IMqttActionListener listener(final String action, final String invocationContext, final String activityToken) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (action.equals("connect")) {
                    // On a successful connect, the next keep-alive ping alarm is scheduled and
                    // resuming stored publications starts, both before the page is told of the
                    // connect.
                    AlarmReceiver.scheduleNextPing(service, clientHandle, connectOptions.getKeepAliveInterval());
                    sendStored();
                }
                callback(action, invocationContext, activityToken, null);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                callback(action, invocationContext, activityToken, e);
            }
        };
    }

    private Bundle bundle(String action, String invocationContext, String activityToken) {
        Bundle data = new Bundle();
        data.putString("MqttService.callbackAction", action);
        data.putString("MqttService.invocationContext", invocationContext);
        data.putString("MqttService.activityToken", activityToken);
        return data;
    }

    /**
     * errorMessage is set only when e is non-null, and the status is ERROR in that case and OK
     * otherwise.
     */
    private void callback(String action, String invocationContext, String activityToken, Throwable e) {
        Bundle data = this.bundle(action, invocationContext, activityToken);
        if (e != null) {
            data.putString("MqttService.errorMessage", e.getMessage());
        }
        this.service.callbackToActivity(this.clientHandle, e == null ? PluginResult.Status.OK : PluginResult.Status.ERROR, data);
    }
}
