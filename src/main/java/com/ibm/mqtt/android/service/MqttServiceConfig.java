/*
 * Builds the per-device push topic "pns/<device id>" and turns messages on topics with that prefix
 * into system notifications. Other messages are left to the caller, who learns from the return
 * value whether the message was handled.
 */
package com.ibm.mqtt.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.alrilix.phonegap.haierfwb.FwbActivity;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttServiceConfig {
	private static final String TAG = MqttServiceConfig.class.getSimpleName();
	/**
	 * Selects the notification id scheme used at the end of showNotificationWithSound.
	 */
	private static final boolean NEW_NOTIFICATION_FOR_EVERY_MSG = true;
	private static final String PNS_TOPIC_PREFIX = "pns/";
	public static String getPNSTopic(final MqttService context) {
		String deviceId = context.getDeviceIdOrAndroidId();
		Log.d(TAG, "Device Id = " + deviceId);
		return PNS_TOPIC_PREFIX + deviceId;
	}
	
	/**
	 * Returns true for any topic starting with "pns/", not only this device's topic. The payload
	 * is decoded with the platform default charset.
	 */
	public static boolean handleMessage(String topic, MqttMessage msg, MqttService serviceContext) throws MqttException {
		boolean handled = false;
		if (topic.startsWith(PNS_TOPIC_PREFIX)) {
			String message = new String(msg.getPayload());
			Log.d("MQTTService", message);			
			showNotificationWithSound(message, serviceContext);
			handled = true;
		}
		return handled;
	}
	
    public static void showNotificationWithSound(String status, MqttService context) {
        context.traceDebug(TAG, "showNotification() new={" + status + "}");
        NotificationManager notificationManager = context.getNotificationManager();
        // A null status cancels the notification that uses the fixed NOTIFICATION_ID.
        if (status == null) {
        	notificationManager.cancel(MqttService.NOTIFICATION_ID);
        } else {
            final int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
            CharSequence tickerText = status;
            CharSequence contentTitle = "Push Notification";
            CharSequence contentText = status;
            final Intent notificationIntent = new Intent(context, FwbActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notification.icon = iconId;
            notification.tickerText = tickerText;
            notification.setLatestEventInfo(context.getBaseContext(), contentTitle, contentText, contentIntent);
            // With the per-message setting, the id is status.hashCode(). Different texts therefore
            // stack, while a repeat of the same text replaces the earlier notification.
            notificationManager.notify(NEW_NOTIFICATION_FOR_EVERY_MSG ? status.hashCode() : MqttService.NOTIFICATION_ID, notification);
        }
    	
    }
}
