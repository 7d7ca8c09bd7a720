package com.alrilix.phonegap.haierfwb;

import android.os.Bundle;

import org.apache.cordova.DroidGap;

/**
 * The launcher activity: the host shows the app page and serves its plugin calls.
 */
public class FwbActivity extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.loadUrl("file:///android_asset/www/index.html");
	}
}
