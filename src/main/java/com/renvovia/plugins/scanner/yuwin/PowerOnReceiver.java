/*
 * Starts ScannerUIService once the device reports that boot has completed, so the service runs
 * before the plugin is loaded; every broadcast received is logged first.
 */
package com.renvovia.plugins.scanner.yuwin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("PowerOnReceiver", "Recieve PowerOnReceiver");
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			context.startService(new Intent(context, ScannerUIService.class));//启动服务
			Log.i("PowerOnReceiver", "Recieve ACTION_BOOT_COMPLETED");
		}
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
		{
		}
	}
	
}
