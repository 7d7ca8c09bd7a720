/*
 * Stand-in for Cordova 2.x's DroidGap (no registry serves Cordova 2.x): the host activity. It
 * shows the app page in a CordovaWebView, reads the plugin registry from res/xml/config.xml,
 * creates each plugin on its first call, routes the page's exec calls to the plugins, hands
 * activity results back to the plugin that started the activity and passes onDestroy on.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DroidGap extends Activity implements CordovaInterface {
    protected CordovaWebView appView;
    /** The registry of config.xml: service name to plugin class. */
    protected final Map<String, String> entries = new LinkedHashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private CordovaPlugin activityResultCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new CordovaWebView(this);
        setContentView(appView);
        loadPluginRegistry();
    }

    private void loadPluginRegistry() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        XmlResourceParser xml = getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    entries.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("config.xml: " + e.getMessage(), e);
        } finally {
            xml.close();
        }
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    public CordovaWebView getWebView() {
        return appView;
    }

    public Map<String, String> getPluginEntries() {
        return entries;
    }

    /**
     * The page's bridge call: runs the action of the named service with the JSON arguments; its
     * results go to the web view under callbackId. An unknown service or a refused action answers
     * an error.
     */
    public void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, appView);
        try {
            CordovaPlugin plugin = getPlugin(service);
            if (plugin == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "no plugin " + service));
            } else if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    private CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && entries.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(entries.get(service)).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(entries.get(service), e);
            }
            plugin.initialize(this, appView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
