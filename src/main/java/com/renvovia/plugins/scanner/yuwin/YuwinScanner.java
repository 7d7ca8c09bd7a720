/*
 * A Cordova plugin that drives a hardware barcode scanner and hands each code it reads to
 * JavaScript. initialize starts ScannerUIService, listens for the scanner key broadcast and
 * registers a result listener. execute stores the JavaScript callback, and startScan shows a
 * timeout dialog and restarts the scanner. Each result is sent as a JSON object with a "text"
 * field, with the callback kept open. The dialog is then closed and a beep played.
 */
package com.renvovia.plugins.scanner.yuwin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Scanner;
import android.hardware.ScannerListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YuwinScanner extends CordovaPlugin {
	private static final String LOG_TAG = "YUWIN-SCAN";
	static final boolean bProgressDlg = true;
	/**
	 * Holds the callback from the latest execute call, and every scan result goes to it; until
	 * execute has run, results are only logged.
	 */
	private CallbackContext callbackContext;

	private Activity activity = null;

	ProgressDialog			progressDialog	=	null;
	ToneGenerator			toneGenerator	=	null;
	BroadcastReceiver		receiver		= null;
	
	Scanner					scanner			= null;

	final YuwinScanner barscan = this;

	public YuwinScanner() {
		progressDialog	=	null;
		toneGenerator	=	null;
		receiver		= null;
		
		scanner			= null;
	}
	

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		
		activity = cordova.getActivity();
		
		activity.startService(new Intent(activity, ScannerUIService.class));
		
		toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.keycode.scanner");
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The default of 1 means a broadcast without the SCANNER extra starts nothing;
				// only 0 (key pressed) does.
				int action = intent.getIntExtra("SCANNER", 1);
				// 有按下，开始扫描
				if (action == 0) {
					startScan();
				}

			}
		};
		activity.registerReceiver(receiver, intentFilter);
		
		scanner = new Scanner();
		
		scanner.listen(new ScannerListener()
		{
			@Override
			public void onScan(String code)
			{
				Log.i(LOG_TAG, "Scan get result, code is"+ code);
				
				try
				{
					JSONObject obj = new JSONObject();
					obj.put("text", code);
					
					if (barscan.callbackContext != null)
					{
						PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
						// Keeping the callback lets this same JavaScript callback receive later
						// scans, including key-triggered ones.
						result.setKeepCallback(true);
						barscan.callbackContext.sendPluginResult(result);
					}
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
					
				// cancel() also runs the cancel listener set in startScan, which stops the
				// scanner, and the dialog's onStop stops its timeout.
				if (YuwinScanner.this.progressDialog != null)
				{
					YuwinScanner.this.progressDialog.cancel();
					YuwinScanner.this.progressDialog = null;
				}
				
				// 响铃
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				super.onScan(code);
			}
		});
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The key receiver is unregistered so scanner key broadcasts no longer reach this
		// destroyed plugin.
		scanner.stop();
		
		activity.unregisterReceiver(receiver);
		progressDialog = null;
		toneGenerator.release();
		toneGenerator = null;
		receiver = null;
		
		scanner = null;
	}

	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret	=	true;
		// Any call replaces the stored callback, so results go to whoever called last.
		this.callbackContext = callbackContext;
		// 返回给JS
		
		if (action.equals("scan")) {
			startScan();
		}
		else if (action.equals("focus"))
		{
			// focus only registers the callback for key-triggered scans, without starting a scan.
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true);
			
			this.callbackContext.sendPluginResult(result);
		}
		else
		{
			// Returning false makes Cordova report the action as invalid.
			ret	=	false;
		}
		return ret;
	}

	private void startScan()
	{
		// 设置对话框
		progressDialog = new WaittingDialog(activity);
		progressDialog.setMessage("扫描中...");
		progressDialog.show();
		// This runs however the dialog is cancelled (timeout, result or user) and stops the
		// scanner.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				scanner.stop();
				Log.i(LOG_TAG, "scanner.stop()");
			}
		});
		
		// Stopping first ends any scan from an earlier request before a new one starts.
		scanner.stop();
		scanner.start();
	}
	
	
}
