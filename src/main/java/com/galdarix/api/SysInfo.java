/*
 * Wraps one private SharedPreferences file of app settings: one call loads the host, two JSON
 * strings and an order number into static fields shared across the app, and two helpers read or
 * write any single string key.
 */
package com.galdarix.api;

import android.content.Context;
import android.content.SharedPreferences;

public class SysInfo {

	private static final String SysSet = "system_set";
	/** 默认主机 */
	private static final String HOST = "http://www.appserver.example/rrs/center";
	public static String host = "";
	public static String send_strjson = "";
	public static String send_strjson1 = "";
	public static int ordernum = 0;

	/***
	 * 获取系统配置
	 * 
	 * @param context
	 */
	public static boolean GetSystemSetting(Context context) {
		boolean ok = true;
		try {
			SharedPreferences settings = context.getSharedPreferences(SysSet,
					Context.MODE_PRIVATE);
			// Missing keys fall back to the built-in host, empty strings and an order number of 0.
			host = settings.getString("host", HOST);
			send_strjson = settings.getString("sendjson", "");
			send_strjson1 = settings.getString("sendjson1", "");
			String ostr = settings.getString("ordernum", "0");
			// ordernum is stored as a string; a non-numeric value throws here and the method
			// returns false, though host and both JSON fields are already updated.
			ordernum = Integer.parseInt(ostr);
		} catch (Exception ex) {
			ok = false;
		}
		return ok;

	}

	/***
	 * 获取系统配置值
	 * 
	 * @param gcontext
	 * @param key
	 */
	public static String GetSystemSetting(Context gcontext, String key) {

		SharedPreferences settings = gcontext.getSharedPreferences(SysSet,
				Context.MODE_PRIVATE);
		String value = settings.getString(key, "");
		return value;

	}
	/***
	 * 设置系统配置
	 * @param gcontext
	 * @param key
	 * @param value
	 */
	public static boolean PutSystemSetting(Context gcontext, String key,
			String value) {

		boolean ok = true;
		try {
			SharedPreferences settings = gcontext.getSharedPreferences(SysSet,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// commit writes synchronously; its boolean result is ignored, so ok reflects only
			// thrown exceptions.
			editor.commit();
		} catch (Exception ex) {
			ok = false;
			ex.printStackTrace();
		}
		return ok;
	}
}
