/*
 * Stand-in for Cordova 2.x's CordovaWebView (no registry serves Cordova 2.x): the app page's web
 * view. It keeps the results that the plugins send to the page, by callback id, where the page's
 * bridge (and a run) reads them.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.api.PluginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CordovaWebView extends WebView {
    private final Map<String, List<PluginResult>> results = new HashMap<String, List<PluginResult>>();

    public CordovaWebView(Context context) {
        super(context);
    }

    public synchronized void sendPluginResult(PluginResult result, String callbackId) {
        getResults(callbackId).add(result);
    }

    /** The results sent so far to the callback, oldest first. */
    public synchronized List<PluginResult> getResults(String callbackId) {
        if (!results.containsKey(callbackId)) {
            results.put(callbackId, new ArrayList<PluginResult>());
        }
        return results.get(callbackId);
    }
}
