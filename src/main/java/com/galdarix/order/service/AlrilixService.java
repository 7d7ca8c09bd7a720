/*
 * Runs two kinds of server query and posts a notification when a reply reports new results.
 * onStart dispatches by action: boot and screen-on arm a ten-minute repeating alarm that
 * broadcasts the data check, and the two check actions run sendquery and sendquery1. Each query
 * builds form pairs from JSON held in SysInfo and gives them to HttpApi along with a Handler,
 * whose handleMessage reads the reply string from msg.obj. The static instance, set by the first
 * onStart, lets the receiver call into a live service directly.
 */
package com.galdarix.order.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.alrilix.phonegap.haierfwb.FwbActivity;
import com.alrilix.phonegap.haierfwb.R;
import com.galdarix.api.HttpApi;
import com.galdarix.api.SysInfo;
import com.galdarix.api.utilsApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started only through intents; binding is not supported because onBind returns null.
 */
public class AlrilixService extends Service {// Service的扩展类

	// 在onStart中赋值,供静态方法startSendData/startSendData1调用
	private static AlrilixService instance = null;
	private static String TAG = AlrilixService.class.getSimpleName();
	/**
	 * Created lazily in noti, so a clear request before any notification finds it null and does
	 * nothing.
	 */
	private NotificationManager nm;
	/**
	 * Holds the end_date sent by the latest sendquery; savejson later writes it as start_date.
	 */
	private String currnow="";
	
	@Override
	public IBinder onBind(Intent arg0) {
		// 暂时没有绑定，所以直接返回null
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the stored settings before any query reads SysInfo fields.
		SysInfo.GetSystemSetting(this.getApplicationContext());

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Only the first started instance is kept for the static calls.
		if (instance == null) {
			instance = this;
		}

		if (intent != null) {

			String action = intent.getAction();
			if (action != null
					&& (action.equals(AlrilixBroadcastReceiver.ACTION_BOOT_COMPLETED) || action
							.equals(AlrilixBroadcastReceiver.ACTION_SCREEN_ON))) {
				Log.e(TAG,"android.intent.action.BOOT_COMPLETED");
				
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// The receiver routes ACTION_CHECK_DATA back into sendquery.
				Intent in = new Intent(AlrilixBroadcastReceiver.ACTION_CHECK_DATA);
				// Request code 0 and the same action give the same PendingIntent, so repeated boot
				// or screen-on events replace the alarm rather than adding another.
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
				long firstime = SystemClock.elapsedRealtime();
				// 10 * 60 * 1000 = 600000 ms, so it fires every ten minutes, first at once.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 60 * 1000, sender);
			}

			else if (action != null && action.equals(AlrilixBroadcastReceiver.ACTION_CHECK_DATA)) {
				sendquery();
			}

			else if (action != null && action.equals(AlrilixBroadcastReceiver.ACTION_CHECK_ORDER)) {
				sendquery1();
			}
			
			else if (action != null && action.equals(AlrilixBroadcastReceiver.CLEAR_NOTICE_DATA)) {
				if(nm!=null)
					nm.cancel(R.string.app_name);
			}	
		}
	}

	public void sendquery() {

		Log.i(TAG, "===start order===");
		boolean isWifiConnected = false;
		boolean isGprsConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With neither Wi-Fi nor mobile connected, nothing is sent and no reply ever reaches the
		// handler.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			isWifiConnected = true;
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
			isGprsConnected = true;

		if (isWifiConnected || isGprsConnected) {

			try {

				// Reloads settings so send_strjson reflects what savejson last stored.
				SysInfo.GetSystemSetting(this.getApplicationContext());

				// An empty stored query skips the request entirely.
				if (!SysInfo.send_strjson.equals("")) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					JSONObject objjson = new JSONObject(SysInfo.send_strjson);
					Iterator<String> keyIter = objjson.keys();
					String key, val;
					while (keyIter.hasNext()) {
						key = keyIter.next();
						// Every value becomes a string pair; for example {"a":1} gives a=1, and
						// end_date is appended after the loop.
						val = objjson.getString(key);

						nameValuePairs.add(new BasicNameValuePair(key, val));
					}
					currnow = utilsApi.now();
					nameValuePairs.add(new BasicNameValuePair("end_date", currnow));

					Log.i(TAG, "sendjson:" + nameValuePairs.toString());

					HttpApi hapi = new HttpApi(handler, SysInfo.host,
							nameValuePairs);
					hapi.start();
				}

			} catch (Exception ex) {

				Log.i(TAG, ex.getMessage());
			}

		}

	}
	
	/**
	 * A reply counts only when status is "ok" and code is "200"; total_results "3" saves state,
	 * stores ordernum "3" and notifies with the count 3. A count of zero or less does nothing, and
	 * a non-numeric count throws and is only logged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String m = (String) msg.obj;
			Log.i(TAG, "rece:" + m);
			if (m != null && m.length() > 0) {
				try {

					JSONObject jsonobj = new JSONObject(m);
					if (jsonobj.getString("status").equals("ok")
							&& jsonobj.getString("code").equals("200")) {

						String s = jsonobj.getString("total_results");

						int inum = Integer.parseInt(s);

						if (inum > 0) {
							savejson();
							
							SysInfo.PutSystemSetting(getApplicationContext(), "ordernum", s);

							String str="您有" + inum + "条新工单";
							noti(str);
						}
					}

				} catch (Exception ex) {

					ex.printStackTrace();
					Log.i(TAG, "err:" + ex.getMessage());
				}
			}
		}
	};
	
	/**
	 * Stores the query JSON back with start_date set to the end_date just sent, under the sendjson
	 * setting.
	 */
	private void savejson()
	{
		try {
			
			JSONObject objjson	= new JSONObject(SysInfo.send_strjson);
			objjson.put("start_date", currnow);

			SysInfo.PutSystemSetting(getApplicationContext(),
					"sendjson", objjson.toString());

		} catch (Exception ex) {
			Log.i(TAG,"err:" + ex.getMessage());
		}
		

	}
	
	/**
	 * Every notification uses the id R.string.app_name, so a new one replaces the last and the
	 * clear action removes it. Tapping it opens FwbActivity and dismisses it.
	 */
	@SuppressWarnings("deprecation")
	private void noti(String msg)
	{
		if(nm==null)
		  nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int icon = R.drawable.notification;  
		 
        long when = System.currentTimeMillis();  

        
		Intent in = new Intent(this, FwbActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent sender = PendingIntent.getActivity(
				this, R.string.app_name, in, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification(icon, null, when);  
 		
		notification.flags = Notification.FLAG_AUTO_CANCEL;	
		notification.defaults |= Notification.DEFAULT_SOUND;  	
		
	   notification.defaults |= Notification.DEFAULT_VIBRATE;  
	   // Pattern in ms: wait 0, vibrate 100, pause 200, vibrate 300.
	   notification.vibrate = new long[] { 0,100, 200,300 }; 
		
	   notification.setLatestEventInfo(this, "服务兵提醒",msg, sender);
	    
	   nm.notify(R.string.app_name, notification);

	}

	/**
	 * Same steps as sendquery, but from send_strjson1, with no end_date added and with the reply
	 * going to handler1.
	 */
	public void sendquery1() {

		Log.i(TAG, "===start qiangdan===");
		boolean isWifiConnected = false;
		boolean isGprsConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			isWifiConnected = true;
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
			isGprsConnected = true;

		if (isWifiConnected || isGprsConnected) {

			try {

				SysInfo.GetSystemSetting(this.getApplicationContext());

				if (!SysInfo.send_strjson1.equals("")) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					JSONObject objjson = new JSONObject(SysInfo.send_strjson1);
					Iterator<String> keyIter = objjson.keys();
					String key, val;
					while (keyIter.hasNext()) {
						key = keyIter.next();
						val = objjson.getString(key);

						nameValuePairs.add(new BasicNameValuePair(key, val));
					}
					
					Log.i(TAG, "sendjson1:" + nameValuePairs.toString());

					HttpApi hapi = new HttpApi(handler1, SysInfo.host,
							nameValuePairs);
					hapi.start();
				}

			} catch (Exception ex) {

				Log.i(TAG, ex.getMessage());
			}

		}

	}
	
	/**
	 * Notifies only when compjd finds an apply_id that the saved data lacks, and only then stores
	 * the data; qddata1 is what compjd compares against next time.
	 */
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String m = (String) msg.obj;
			Log.i(TAG, "rece:" + m);
			if (m != null && m.length() > 0) {
				try {

					JSONObject jsonobj = new JSONObject(m);
					if (jsonobj.getString("status").equals("ok")
							&& jsonobj.getString("code").equals("200")) {

						String s = jsonobj.getString("total_results");

						int inum = Integer.parseInt(s);

						if (inum > 0) {
							
							 String data1 = jsonobj.getString("data");

							 String str = "抢单池有" + inum + "条新工单";
						
							 
						     if (compjd(data1)) {
								
								SysInfo.PutSystemSetting(getApplicationContext(),
										"qddata", data1);
								
								SysInfo.PutSystemSetting(getApplicationContext(),
										"qddata1", data1);
								
								 noti(str);
							}

						}
					}

				} catch (Exception ex) {

					ex.printStackTrace();
					Log.i(TAG, "err:" + ex.getMessage());
				}
			}
		}
	};
	// 判断抢单数据中是否有上次保存的数据里没有的apply_id
	private boolean compjd(String strqd) {
		
		boolean ret=false;
		String data1 = SysInfo.GetSystemSetting(
				getApplicationContext(), "qddata1");
		// With nothing saved yet, any data counts as new.
		if(data1.equals(""))
			ret=true;
		else
		{
			try{
			
			JSONArray json1 = new JSONArray(strqd);
			JSONArray json2 = new JSONArray(data1);
			String strid = "";
			
			// Builds a list like ",12,34" from the saved entries.
			for (int i = 0; i < json2.length(); i++)
				strid += "," + json2.getJSONObject(i).getString("apply_id");

			String s;
               
			for (int j = 0; j < json1.length(); j++) {
				s = json1.getJSONObject(j).getString("apply_id");
             	// Wrapping both sides in commas keeps id 3 from matching inside 34: ",12,34," does
             	// not contain ",3,", so the result is true.
             	if ((strid + ",").indexOf("," + s + ",") == -1)
				{
					ret=true;
					break;
					
				}
			}
			 
		   }catch(Exception ex)
		   {
			 // Any parse failure yields false, so no notification is posted.
			 ret=false;
		   }
		}
		return ret;
	}
	
	
	/**
	 * Requires a recorded instance; the receiver checks IsStarting before calling.
	 */
	public static void startSendData() {
		instance.sendquery();
	}
	
	public static void startSendData1() {
		instance.sendquery1();
	}

	/**
	 * True while no instance has been recorded, i.e. before the first onStart.
	 */
	public static boolean IsStarting() {
		return instance == null;
	}
	
	

}
