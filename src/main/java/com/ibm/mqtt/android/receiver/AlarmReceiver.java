/*
 * Handles the keep-alive alarm for one client. While holding a partial wake lock, it reads the
 * client handle and the interval in seconds from the intent. If MqttService is running and online,
 * it pings that client, then re-arms the alarm for the same interval. scheduleNextPing builds the
 * alarm and gives each client handle its own pending intent.
 */
package com.ibm.mqtt.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.ibm.mqtt.android.service.MqttService;

import java.util.Calendar;

/*
 * Receives the keep-alive alarm, pings the server for the given client
 * and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	public static String ALARM_INTENT = "com.ibm.mqtt.android.receiver.Alarm";

	public static String TAG = "AlarmReceiver";
	private static final String SECOND = "second";
	private static final String CLIENT_HANDLE = "clientHandle";
	
	public AlarmReceiver() {
		super();
		Log.d(TAG, "Constructor called.");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU awake until the ping and the rescheduling finish; both branches release
        // it.
        PowerManager.WakeLock wl = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
        wl.acquire();
		
		int second=intent.getIntExtra(SECOND, -1);
		String clientHandle=intent.getStringExtra(CLIENT_HANDLE);
		// An intent without the interval extra reads as -1 and is not re-armed, so that client's
		// ping cycle ends here.
		if (second == -1) {
			Log.e(TAG,"second should be positive.");
			wl.release();
		} else {				
		    MqttService service = MqttService.getService();
		    if (service != null) {
		    	if (service.isOnline()) {
			        service.ping(clientHandle);
			        Log.d(TAG,"Ping = " + second);
		    	} else
		       		Log.d(TAG,"Not online, skipping.");
		    } 
		    // Runs even when the service is missing or offline, so pings resume on a later alarm.
		    scheduleNextPing(context, clientHandle, second);
            wl.release();
		}

	}

	public static void scheduleNextPing(Context context, String clientHandle, int second) {
	    Intent i = new Intent(ALARM_INTENT);
	    i.putExtra(CLIENT_HANDLE, clientHandle);
	    i.putExtra(SECOND, second);  
		// Extras do not count in intent matching, so the client handle's request code gives each
		// client its own alarm; the client's newest call replaces it.
		PendingIntent pi = PendingIntent.getBroadcast(context, clientHandle.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar wakeUpTime = Calendar.getInstance();
		// For second = 60, the alarm fires one minute from now.
		wakeUpTime.add(Calendar.SECOND, second);
		AlarmManager aMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pi);

	}	

}
