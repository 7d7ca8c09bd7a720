package com.renvovia.plugins.scanner.yuwin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The scanner's background service: PowerOnReceiver starts it at boot and YuwinScanner when it
 * is initialized. It is only started, never bound.
 */
public class ScannerUIService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
