package com.ibm.mqtt.android.service;

import android.os.Binder;

/**
 * The binder that MqttService.onBind returns, holding the service and the activity token of
 * the binding page.
 */
public class MqttServiceBinder extends Binder {
    private final MqttService service;
    private String activityToken;

    public MqttServiceBinder(MqttService service) {
        this.service = service;
    }

    public void setActivityToken(String activityToken) {
        this.activityToken = activityToken;
    }
}
