/*
 * Starts MqttService when this broadcast arrives, adding a BootIntent extra set to true so the
 * service can tell this start from others.
 */
package com.ibm.mqtt.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.mqtt.android.service.MqttService;

public class BootIntentReceiver extends BroadcastReceiver {

   private String TAG = "com.ibm.mqtt.android.receiver.BootReceiver";
   
   public BootIntentReceiver() {}

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "MqttService started in Boot.");
      Intent mIntent = new Intent(context, MqttService.class);
      mIntent.putExtra("BootIntent", true);
      context.startService(mIntent);
   }

}
