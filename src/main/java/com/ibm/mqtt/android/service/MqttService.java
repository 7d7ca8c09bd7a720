/*
 * Android service that keeps a map of MQTT clients keyed by "host:port:clientId" handles and
 * routes connect, send, subscribe, unsubscribe, ping and disconnect calls to the matching
 * MqttServiceClient, reporting back to the activity through broadcast intents. Connect options
 * arrive as a JSON array, are parsed, and are saved in private SharedPreferences under
 * "ClientId:<handle>" together with the client's binary topic and chunk size. This lets onCreate
 * rebuild the client objects and lets reconnect replay the stored options. onStartCommand
 * publishes the instance and registers receivers for connectivity and, below API 14, background
 * data changes; these either call reconnect or mark every client offline.
 */
package com.ibm.mqtt.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alrilix.phonegap.haierfwb.FwbActivity;
import com.ibm.mqtt.chunk.store.LRUFileMessageStore;
import com.ibm.mqtt.chunk.util.BinaryPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service implements MqttTraceHandler {
    public static final String CLIENTID = "MqttService.client";
    public static final String CLIENT_HANDLE = "MqttService.clientHandle";
    public static final String HOST = "MqttService.host";
    static final int NOTIFICATION_ID = 1;
    public static final String PORT = "MqttService.port";
    static final String TAG = "MqttService";
    /**
     * Set only in onStartCommand, so it stays null for a service that has only been created or
     * bound.
     */
    private static MqttService _service = null;
    /**
     * Set to true as the last step of onCreate and back to false in onDestroy.
     */
    private static boolean isStarted = false;
    // Network connectivity receiver
    private NetworkConnectionIntentReceiver networkConnectionMonitor;
    // Background data setting receiver (API level < 14)
    private BackgroundDataPreferenceReceiver backgroundDataPreferenceMonitor;
    // Indicates whether or not to use the background data on API level < 14
    private boolean backgroundDataEnabled = true;
    // Service binder
    private MqttServiceBinder mqttServiceBinder;
    // Indicates whether or not to enable trace
    private boolean traceEnabled = false;
    // The callbackId of JavaScript method, used to receive trace
    private String traceCallbackId;
    // Message store
    MessageStore messageStore;
    // Connection repository
    // <key> - The client handle, a concatnate of host name, port and
    // client id
    // <value> - The client for that handle
    private Map<String, MqttServiceClient> clients = new HashMap<String, MqttServiceClient>();
    private NotificationManager notificationManager;
    
	/**
	 * Becomes true after the first subscribe call on any client, so only that client is also
	 * subscribed to the device push topic, once per service instance.
	 */
	private boolean setUpDirtyTickForPNS = false;
    
    /**
     * The client handle extra is left out when null, which is how the trace callbacks send
     * service-wide events. The extras of dataBundle are merged into the same intent, so receivers
     * read status, handle and data from one place.
     */
    void callbackToActivity(String clientHandle, PluginResult.Status status, Bundle dataBundle) {
        Intent callbackIntent = new Intent("MqttService.callbackToActivity");
        if (clientHandle != null) {
            callbackIntent.putExtra(CLIENT_HANDLE, clientHandle);
        }
        callbackIntent.putExtra("MqttService.callbackStatus", status);
        if (dataBundle != null) {
            callbackIntent.putExtras(dataBundle);
        }
        this.sendBroadcast(callbackIntent);
    }
    
    /**
     * Builds the handle by joining with colons, for example host "broker", port 1883 and id "dev1"
     * give "broker:1883:dev1". An existing client is reused, so repeated calls return the same
     * handle without resetting it. Being synchronized keeps two callers from creating two clients
     * for one handle.
     */
    public synchronized String getClient(String host, int port, String clientId) {
        String clientHandle = host + ":" + port + ":" + clientId;
        if (!this.clients.containsKey(clientHandle)) {
            MqttServiceClient client = new MqttServiceClient(this, host, port, clientId, clientHandle);
            this.clients.put(clientHandle, client);
        }
        return clientHandle;
    }
    
    public MqttServiceClient[] getClients() {
        return this.clients.values().toArray(new MqttServiceClient[0]);
    }
    
    /**
     * Stores the connect array as a JSON string so that recoverConnectionFromSharedPreferences can
     * replay it. The lookup loop can match only the single key equal to preferenceClientHandle, so
     * at most one entry is removed before the new one is written.
     */
    private void serializeClientToSharedPreferences(final String clientHandle, final JSONArray clientOptions) {
        final SharedPreferences preference = this.getSharedPreferences(MqttService.class.getCanonicalName(), Context.MODE_PRIVATE);
        final String preferenceClientHandle = "ClientId:" + clientHandle;
        final String existingSettings = preference.getString(preferenceClientHandle, null);
        if (existingSettings != null) {
            final Map<String, ?> allValue = preference.getAll();
            int keyCount = 0;
            final String[] clientKeys = new String[allValue.size()];
            SharedPreferences.Editor editor = null;
            for (final String clientKey : allValue.keySet()) {
                if (clientKey.equals(preferenceClientHandle)) {
                    clientKeys[keyCount++] = clientKey;
                }
            }
            editor = preference.edit();
            for (int i = 0; i < keyCount; ++i) {
                editor.remove(clientKeys[i]);
            }
            editor.commit();
        }
        final SharedPreferences.Editor editor = preference.edit();
        // Throws IllegalArgumentException for an unknown handle, and by then any earlier stored
        // entry has already been removed.
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        // This appends to the caller's array. A connect array with entries 0 to 10 gets the binary
        // topic at index 11 and the chunk size at index 12, which are the indexes the recovery
        // code reads.
        clientOptions.put(client.getBinarytopic());
        clientOptions.put(client.getChunkSize());
        editor.putString(preferenceClientHandle, clientOptions.toString());
        editor.commit();
    }
    
    /**
     * Delegates to the client found for the handle, and throws IllegalArgumentException if
     * getClient was never called for it.
     */
    public synchronized void connect(final String clientHandle, final int timeout, final boolean cleanSession, final String userName, final String passWord, final int keepAliveInterval, final MessagingMessage willMessage, final boolean useSSL, final Properties sslProperties, final String invocationContext, final String activityToken) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.connect(timeout, cleanSession, userName, passWord, keepAliveInterval, willMessage, useSSL, sslProperties, invocationContext, activityToken);
    }
    
    /**
     * Expected layout: 0 handle, 1 timeout, 2 cleanSession, 3 user name, 4 password, 5 keep-alive,
     * 6 will message object or null, 7 useSSL, 8 SSL property object, 9 invocation context, 10
     * callback id. Any missing getX entry raises JSONException, which is only logged, and no
     * connect happens. Missing optString entries become empty strings.
     */
    public synchronized void connect(final JSONArray connectOptions) {
        Log.d("MqttService", "Mqttplugin execute called. Connect action.");
        try {
            final String clientHandle = connectOptions.getString(0);
            final int timeout = connectOptions.getInt(1);
            final boolean cleanSession = connectOptions.getBoolean(2);
            final String userName = connectOptions.optString(3);
            final String passWord = connectOptions.optString(4);
            final int keepAliveInterval = connectOptions.getInt(5);
            // optJSONObject returns null both for a missing entry and for a non-object entry, and
            // either case means no will message.
            final JSONObject jsMsg = connectOptions.optJSONObject(6);
            MessagingMessage willMessage;
            if (jsMsg == null) {
                willMessage = null;
            }
            else {
                willMessage = this.messageFromJSON(jsMsg);
            }
            final boolean useSSL = connectOptions.getBoolean(7);
            Properties sslProperties = null;
            // Index 8 must be present. An empty object leaves sslProperties null, so the client
            // connects with no SSL properties.
            final JSONObject jsSslProperties = connectOptions.getJSONObject(8);
            if (jsSslProperties.length() != 0) {
                sslProperties = new Properties();
                final Iterator<String> sslPropertyIterator = jsSslProperties.keys();
                while (sslPropertyIterator.hasNext()) {
                    final String propertyName = sslPropertyIterator.next();
                    final String propertyValue = jsSslProperties.getString(propertyName);
                    // Each key is prefixed, for example {"keyStore":"ks"} becomes
                    // "com.ibm.ssl.keyStore" = "ks".
                    sslProperties.put("com.ibm.ssl." + propertyName, propertyValue);
                }
            }
            final String invocationContext = connectOptions.optString(9);
            final String callbackId = connectOptions.optString(10);
            // The options are saved before the connect call, so they stay stored even if
            // connecting fails. This call also appends indexes 11 and 12 to connectOptions.
            this.serializeClientToSharedPreferences(clientHandle, connectOptions);
            this.connect(clientHandle, timeout, cleanSession, userName, passWord, keepAliveInterval, willMessage, useSSL, sslProperties, invocationContext, callbackId);
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e("MqttService", e.getMessage());
        }
    }
    
    /**
     * The handle must split on ':' into host, a numeric port and client id, or the parse throws.
     * getClient creates the client when it is missing, so binary options can be set before the
     * first connect.
     */
    public void setBinaryOptions(final String clientHandle, final String binaryTopic, final int chunkSize, final String activityToken) {
        Log.d("MqttService", String.format("setBinaryOptions with parameters: %s, %d, %s", binaryTopic, chunkSize, activityToken));
        final String[] con_opts = clientHandle.split(":");
        final String host = con_opts[0];
        final int port = Integer.valueOf(con_opts[1]);
        final String clientId = con_opts[2];
        this.getClient(host, port, clientId);
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.setBinaryOptions(binaryTopic, chunkSize, activityToken);
    }
    
    /**
     * Returns null after tracing if "payload" or "destinationName" is missing. qos, retained,
     * duplicate and isBinary default to 0 or false.
     */
    private MessagingMessage messageFromJSON(final JSONObject jsMsg) {
        MessagingMessage result = null;
        try {
            final JSONArray jsPayload = jsMsg.getJSONArray("payload");
            final byte[] payload = new byte[jsPayload.length()];
            for (int i = 0; i < jsPayload.length(); ++i) {
                // Each int is narrowed to a byte, so 255 becomes -1 and 256 becomes 0.
                payload[i] = (byte)jsPayload.getInt(i);
            }
            final String destination = jsMsg.getString("destinationName");
            final Boolean isBinary = jsMsg.optBoolean("isBinary", false);
            Log.d("MqttService", "messageFromJSON, JSONObject = " + jsMsg);
            final int qos = jsMsg.optInt("qos", 0);
            final boolean retained = jsMsg.optBoolean("retained", false);
            final boolean duplicate = jsMsg.optBoolean("duplicate", false);
            result = new MessagingMessage(destination, payload, qos, retained, duplicate);
            result.setBinary(isBinary);
        }
        catch (JSONException e) {
            this.traceException("MqttService", "messageFromJSON", e);
        }
        return result;
    }
    
    public void ping(final String clientHandle) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.pingOut();
    }
    
    /**
     * Removing the client from both the map and the preferences means neither onCreate nor
     * reconnect will bring it back.
     */
    public synchronized void disconnect(final String clientHandle, final String invocationContext, final String activityToken) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.disconnect(invocationContext, activityToken);
        this.clients.remove(clientHandle);
        this.removeFromSharedPreferences(clientHandle);
    }
    
    private void removeFromSharedPreferences(final String clientHandle) {
        final SharedPreferences preference = this.getSharedPreferences(MqttService.class.getCanonicalName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preference.edit();
        editor.remove("ClientId:" + clientHandle);
        editor.commit();
    }
    
    /**
     * The work runs on a new thread so that broadcast receivers calling this are not blocked by
     * connecting. Clients that connected before reconnect themselves. The others, such as those
     * rebuilt by onCreate from preferences, replay their stored connect array.
     */
    public void reconnect() {
        final MqttService service = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network changes, connects and changes to the clients take turns, so that a connect under way is seen by the next.
                synchronized (service) {
                    for (final MqttServiceClient client : MqttService.this.clients.values()) {
                        if (client.hasConnectBefore()) {
                            client.reconnect();
                        }
                        else {
                            MqttService.this.recoverConnectionFromSharedPreferences(service, client.getClientHandle());
                        }
                    }
                }
            }
        }).start();
    }
    
    /**
     * A missing entry yields "", which fails to parse as a JSON array and is only logged. Binary
     * options are restored first so that the client has them before connect runs. connect then
     * stores the array again.
     */
    private void recoverConnectionFromSharedPreferences(final MqttService that, final String clientHandle) {
        final SharedPreferences preference = that.getSharedPreferences(MqttService.class.getCanonicalName(), Context.MODE_PRIVATE);
        final String clientIdKey = "ClientId:" + clientHandle;
        final String settingsString = preference.getString(clientIdKey, "");
        Log.d("MqttService", settingsString);
        try {
            final JSONArray jsonArray = new JSONArray(settingsString);
            final String binaryTopic = jsonArray.getString(11);
            final int chunkSize = jsonArray.getInt(12);
            String callbackId = null;
            Log.d("MqttService", "Recover binary Options(binaryTopic=" + binaryTopic + ", chunkSize=" + chunkSize + ") from sharedPreferences.");
            // A null activity token is passed because no activity is waiting on this restore.
            this.setBinaryOptions(clientHandle, binaryTopic, chunkSize, callbackId);
            // This re-enters the synchronized connect from reconnect's synchronized block, which
            // is allowed because Java monitors are reentrant.
            this.connect(jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e("MqttService", e.getMessage());
        }
    }
    
    public synchronized void notifyClientsOffline() {
        for (final MqttServiceClient client : this.clients.values()) {
            client.offline();
        }
    }
    
    public void send(final String clientHandle, final MessagingMessage msg, final String invocationContext, final String activityToken) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.send(msg, invocationContext, activityToken);
    }
    
    /**
     * The push topic subscription reuses the same qos, invocation context and activity token as
     * the caller's first subscription.
     */
    public void subscribe(final String clientHandle, final String topicFilter, final int qos, final String invocationContext, final String activityToken) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.subscribe(topicFilter, qos, invocationContext, activityToken);
        if (!this.setUpDirtyTickForPNS) {
            client.subscribe(MqttServiceConfig.getPNSTopic(this), qos, invocationContext, activityToken);
            this.setUpDirtyTickForPNS = true;
        }
    }
    
    /**
     * Returns the telephony device id, or the secure ANDROID_ID when the device id is null. The
     * result becomes part of the push topic.
     */
    public String getDeviceIdOrAndroidId() {
        final TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = manager.getDeviceId();
        if (deviceId == null) {
            String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("MQTTService", "deviceId == null, use Android_id = " + android_id);
            deviceId = android_id;
        }
        return deviceId;
    }
    
    public void unsubscribe(final String clientHandle, final String topicFilter, final String invocationContext, final String activityToken) {
        final MqttServiceClient client = this.clientFromHandle(clientHandle);
        client.unsubscribe(topicFilter, invocationContext, activityToken);
    }
    
    /**
     * Each public per-client operation goes through here, so an unknown handle fails with
     * IllegalArgumentException instead of a NullPointerException.
     */
    private MqttServiceClient clientFromHandle(final String clientHandle) {
        final MqttServiceClient client = this.clients.get(clientHandle);
        if (client == null) {
            throw new IllegalArgumentException("Invalid ClientHandle");
        }
        return client;
    }
    
    /**
     * The result is OK only when the store reports that it discarded the message, and ERROR
     * otherwise, including for an unknown id.
     */
    public PluginResult acknowledgeMessageArrival(final String clientHandle, final String id) {
        return this.messageStore.discardArrived(clientHandle, id) ? new PluginResult(PluginResult.Status.OK) : new PluginResult(PluginResult.Status.ERROR);
    }
    
    @SuppressWarnings("deprecation")
	void showNotification(String status) {
        this.traceDebug("MqttService", "showNotification() new={" + status + "}");
        // Looks up a drawable named "icon" in this package. getIdentifier returns 0 when there is
        // none.
        final int iconId = this.getResources().getIdentifier("icon", "drawable", this.getPackageName());
        CharSequence tickerText = "新增一条工单";
        CharSequence contentTitle = "抢单池";
        CharSequence contentText = "新增一条工单";
        final Intent notificationIntent = new Intent(this, FwbActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // not from an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notification.icon = iconId;
        notification.tickerText = tickerText;
        notification.setLatestEventInfo(this.getBaseContext(), contentTitle, contentText, contentIntent);
        this.notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * All three network checks must pass, and the background data flag kept by
     * BackgroundDataPreferenceReceiver must also be true. No active network gives false.
     */
    public boolean isOnline() {
        final ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected() && this.backgroundDataEnabled;
    }
    
    public NotificationManager getNotificationManager() {
        return this.notificationManager;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate() {
        super.onCreate();
        Log.d("MqttService", "========On Create========");
        this.mqttServiceBinder = new MqttServiceBinder(this);
        this.messageStore = new DatabaseMessageStore(this, this);
        BinaryPacket.setChunkMessageStore(new LRUFileMessageStore(this.getFilesDir().getPath()));
        this.notificationManager = (NotificationManager)this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final SharedPreferences preference = this.getSharedPreferences(MqttService.class.getCanonicalName(), Context.MODE_PRIVATE);
        final Map<String, ?> entrySet = preference.getAll();
        for (final String key : entrySet.keySet()) {
            final String clientIdPrefix = "ClientId:";
            if (key.startsWith(clientIdPrefix)) {
                // For a key "ClientId:broker:1883:dev1" this gives ["broker","1883","dev1"]. Any
                // other part count is logged and skipped.
                final String[] con_opts = key.substring(clientIdPrefix.length()).split(":");
                if (con_opts.length != 3) {
                    Log.e("MqttService", "Illegal connection string. (" + key + ")");
                }
                else {
                    final String host = con_opts[0];
                    final int port = Integer.valueOf(con_opts[1]);
                    final String clientId = con_opts[2];
                    final String clientHandle = this.getClient(host, port, clientId);
                    Log.i("MqttService", "Recovered clientHandle = " + clientHandle);
                }
            }
        }
        MqttService.isStarted = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("========Destroy=========");
        MqttService.isStarted = false;
        final Iterator<MqttServiceClient> it = this.clients.values().iterator();
        while (it.hasNext()) {
            final MqttServiceClient worker = it.next();
            worker.disconnect(null, null);
        }
        if (this.mqttServiceBinder != null) {
            this.mqttServiceBinder = null;
        }
        // The receivers exist only if onStartCommand ran, so a service that was only bound has
        // nothing to unregister.
        if (this.networkConnectionMonitor != null) {
            this.unregisterReceiver(this.networkConnectionMonitor);
            this.networkConnectionMonitor = null;
        }
        if (this.backgroundDataPreferenceMonitor != null) {
            this.unregisterReceiver(this.backgroundDataPreferenceMonitor);
            this.backgroundDataPreferenceMonitor = null;
        }
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        Log.d("MqttService", intent.toString());
        final SharedPreferences prepareForStartingService = this.getSharedPreferences("MqttService.activityToken", Context.MODE_PRIVATE);
        final String activityToken = prepareForStartingService.getString("MqttService.activityToken", null);
        Log.d("MqttService", "onBind callbackId = " + activityToken);
        this.mqttServiceBinder.setActivityToken(activityToken);
        return this.mqttServiceBinder;
    }
    
    public static MqttService getService() {
        return MqttService._service;
    }
    
    public static boolean isServiceStarted() {
        return MqttService.isStarted;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i("MqttService", "onStartCommand called.");
        MqttService._service = this;
        this.registerBroadcastReceivers();
        return START_STICKY;
    }
    
    /**
     * Returns false when either argument is null, and treats only a trailing '#' in topic as a
     * wildcard. An empty topic makes charAt(len - 1) throw StringIndexOutOfBoundsException.
     */
    public static boolean matchTopic(final String expectedTopic, final String topic) {
        boolean result = false;
        boolean isMatch = false;
        if (expectedTopic != null && topic != null) {
            final int len = topic.length();
            if ('#' == topic.charAt(len - 1)) {
                // A lone "#" matches every topic.
                if (len == 1) {
                    isMatch = true;
                }
                else if (expectedTopic.length() >= len - 2) {
                    final String prefix = expectedTopic.substring(0, len - 2);
                    if (prefix.equals(topic.substring(0, len - 2)) && (expectedTopic.length() == len - 2 || expectedTopic.charAt(len - 2) == '/')) {
                        isMatch = true;
                    }
                }
            }
            else if (expectedTopic.length() >= len) {
                final String prefix = expectedTopic.substring(0, len);
                if (topic.equals(prefix) && (expectedTopic.length() == len || expectedTopic.charAt(len) == '/')) {
                    isMatch = true;
                }
            }
            result = isMatch;
        }
        return result;
    }
    
    private void registerBroadcastReceivers() {
        if (this.networkConnectionMonitor == null) {
            this.networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            this.registerReceiver(this.networkConnectionMonitor, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        // The background data broadcast is registered only below API 14.
        if (Build.VERSION.SDK_INT < 14) {
            if (this.backgroundDataPreferenceMonitor == null) {
                this.backgroundDataPreferenceMonitor = new BackgroundDataPreferenceReceiver();
                this.registerReceiver(this.backgroundDataPreferenceMonitor, new IntentFilter("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
            }
        }
    }
    
    public void setTraceCallbackId(final String traceCallbackId) {
        this.traceCallbackId = traceCallbackId;
    }
    
    /**
     * Only traceCallback checks this flag; traceException ignores it.
     */
    public void setTraceEnabled(final boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }
    
    @Override
    public void traceDebug(final String tag, final String message) {
        this.traceCallback("debug", message);
        Log.d("MqttService", message);
    }
    
    @Override
    public void traceError(final String tag, final String message) {
        this.traceCallback("error", message);
        Log.d("MqttService", message);
    }
    
    /**
     * Sends only when a callback id has been set and tracing is enabled. Every trace broadcast
     * uses status ERROR, and the "traceSeverity" extra tells debug from error.
     */
    private void traceCallback(final String severity, final String message) {
        if (this.traceCallbackId != null && this.traceEnabled) {
            final Bundle dataBundle = new Bundle();
            dataBundle.putString("MqttService.callbackAction", "trace");
            dataBundle.putString("MqttService.traceSeverity", severity);
            dataBundle.putString("MqttService.errorMessage", message);
            this.callbackToActivity(null, PluginResult.Status.ERROR, dataBundle);
        }
    }
    
    @Override
    public void traceException(final String tag, final String message, final Exception e) {
        e.printStackTrace();
        if (this.traceCallbackId != null) {
            final Bundle dataBundle = new Bundle();
            dataBundle.putString("MqttService.callbackAction", "trace");
            dataBundle.putString("MqttService.errorMessage", message);
            dataBundle.putString("MqttService.exceptionStack", Log.getStackTraceString(e));
            this.callbackToActivity(null, PluginResult.Status.ERROR, dataBundle);
        }
        Log.w("MqttService", message);
    }
    
    /**
     * Reconnects only when the setting changes from off to on, so repeated "enabled" broadcasts do
     * nothing. Turning it off also makes isOnline return false.
     */
    private class BackgroundDataPreferenceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager cm = (ConnectivityManager)MqttService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getBackgroundDataSetting()) {
                if (!MqttService.this.backgroundDataEnabled) {
                    MqttService.this.backgroundDataEnabled = true;
                    MqttService.this.reconnect();
                }
            }
            else {
                MqttService.this.backgroundDataEnabled = false;
                MqttService.this.notifyClientsOffline();
            }
        }
    }
    
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("deprecation")
		@Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("MqttService", "Internel network status receive.");
            final PowerManager powerManager = (PowerManager)MqttService.this.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU awake while connectivity is checked and the
            // reconnect thread is started. reconnect returns right after starting its thread, so
            // the release does not wait for reconnecting to finish.
            final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            wl.acquire();
            if (MqttService.this.isOnline()) {
                Log.d("MqttService", "Device is back online. Connect and deliver binary messages.");
                MqttService.this.reconnect();
            }
            else {
                Log.d("MqttService", "Device is offline. Looper quits.");
                MqttService.this.notifyClientsOffline();
            }
            wl.release();
        }
    }
}
