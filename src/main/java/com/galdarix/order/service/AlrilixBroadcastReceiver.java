/*
 * Turns incoming broadcasts into work for AlrilixService. Boot and screen-on both start the
 * service with the boot action, which arms its repeating alarm, and the clear action always goes
 * through a start intent. The two check actions call the service's static entry points directly
 * only when an instance is recorded and a service of this package is found running. Otherwise they
 * start the service with the same action so its onStart runs the query.
 */
package com.galdarix.order.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Receives boot, screen-on and the app's own alarm broadcasts, and hands each one to
 * AlrilixService, either by a start intent or by a direct call.
 */
public class AlrilixBroadcastReceiver extends BroadcastReceiver{
	private String TAG = AlrilixBroadcastReceiver.class.getSimpleName();

	
	
	/**
	 * AlrilixService compares its start intent actions against these same constants, so both
	 * classes must use the same strings.
	 */
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
	public static final String ACTION_CHECK_DATA = "android.intent.action.haier.chickdata";
	public static final String CLEAR_NOTICE_DATA = "android.intent.action.haier.chearnotice";
	public static final String ACTION_CHECK_ORDER = "android.intent.action.haier.checkorder";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "onReceive");
		String action = intent.getAction();
		if (action != null
				&& (action.equals(ACTION_BOOT_COMPLETED) || action
						.equals(ACTION_SCREEN_ON))) {
			Intent serverIntent = new Intent(context, AlrilixService.class);
			// Screen-on is sent on as the boot action, so either event makes onStart re-arm the
			// repeating alarm.
			serverIntent.setAction(ACTION_BOOT_COMPLETED);
			context.startService(serverIntent);
		} else if (action != null && action.equals(ACTION_CHECK_DATA)) {

			// startSendData calls through the static instance, so the direct path is taken only
			// when IsStarting is false, meaning onStart has already recorded an instance.
			if (AlrilixService.IsStarting()||!isServiceRunning(context)) {
				Intent serverIntent = new Intent(context, AlrilixService.class);
				serverIntent.setAction(ACTION_CHECK_DATA);
				context.startService(serverIntent);

			} else {
				// Reuses the running service without a new start intent, so sendquery runs right
				// here in the receiver's call.
				AlrilixService.startSendData();
			}
		}
		else if (action != null && action.equals(CLEAR_NOTICE_DATA)) {
			
			Intent serverIntent = new Intent(context, AlrilixService.class);
			serverIntent.setAction(CLEAR_NOTICE_DATA);
			context.startService(serverIntent);
			
		} 
		
		else if (action != null && action.equals(ACTION_CHECK_ORDER)) {

			if (AlrilixService.IsStarting()||!isServiceRunning(context)) {
				Intent serverIntent = new Intent(context, AlrilixService.class);
				serverIntent.setAction(ACTION_CHECK_ORDER);
				context.startService(serverIntent);	
	
		} else {
			// Same routing as the data check, but into sendquery1.
			AlrilixService.startSendData1();
		}
		}

	
       }

	/**
	 * True when any of up to 30 running services returned belongs to this package, not only
	 * AlrilixService. An empty list gives false.
	 */
	public boolean isServiceRunning(Context mContext) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (serviceList.isEmpty()) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			// The match is on the package name alone, so any running service from this package
			// counts.
			if (serviceList.get(i).service.getPackageName().equals(
					"com.galdarix.order.service")) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
}
