/*
 * A Cordova plugin that lets the JavaScript side store and read string settings in the app's
 * private "system_set" SharedPreferences file. execute dispatches on the action name. The two
 * setmessage actions save a host and, when it is non-empty, a JSON payload under separate keys.
 * getqiangdan returns the "qddata" value and clearqiangdan overwrites it with an empty string.
 * PutSystemSetting and GetSystemSetting are static, so other code holding a Context can use the
 * same file.
 */
package com.renvovia.plugins.haier;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetMsg extends CordovaPlugin {

	private static final String LOG_TAG = "SetMessage";
	private CallbackContext callbackContext;
	private final static String SysSet = "system_set";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		this.callbackContext = callbackContext;

		try {
			if (action.equals("setmessage")) {
				setMessage(args);
				this.callbackContext.success();
			} else if (action.equals("setmessage1")) {
				setMessage1(args);
				this.callbackContext.success();
			} else if (action.equals("getqiangdan")) {
				String qddata = GetSystemSetting(
						this.cordova.getActivity(), "qddata");
				// Yields an empty string when "qddata" was never stored, because GetSystemSetting
				// defaults missing keys to "".
				this.callbackContext.success(qddata);
			} else if (action.equals("clearqiangdan")) {
				PutSystemSetting(this.cordova.getActivity(), "qddata",
						"");
				this.callbackContext.success();
			} else {
				return false;

			}
		} catch (JSONException e) {
			// Malformed args, such as a non-object at index 1, are answered with JSON_EXCEPTION
			// instead of being thrown to Cordova.
			PluginResult mPlugin = new PluginResult(
					PluginResult.Status.JSON_EXCEPTION);
			this.callbackContext.sendPluginResult(mPlugin);
		}

		return ret;
	}

	private void setMessage(JSONArray args) throws JSONException {
		String host = args.getString(0);
		JSONObject jobj = args.getJSONObject(1);
		PutSystemSetting(this.cordova.getActivity(), "host", host);
		// Host is written unconditionally, but an empty {} leaves any previously stored "sendjson"
		// untouched.
		if (jobj.length() > 0) {
			PutSystemSetting(this.cordova.getActivity(), "sendjson",
					jobj.toString());
		}

	}

	/**
	 * Same as setMessage but stores the payload under "sendjson1"; both write "host", so the later
	 * call's host wins.
	 */
	private void setMessage1(JSONArray args) throws JSONException {
		String host = args.getString(0);
		JSONObject jobj = args.getJSONObject(1);
		PutSystemSetting(this.cordova.getActivity(), "host", host);
		if (jobj.length() > 0) {
			PutSystemSetting(this.cordova.getActivity(), "sendjson1",
					jobj.toString());
		}

	}

	/**
	 * @param gcontext
	 *            应用程序上下文内容
	 * @param key
	 *            参数名
	 * @param value
	 *            参数内容
	 * @return 是否保存成功
	 */
	public static boolean PutSystemSetting(Context gcontext, String key, String value) {
		Boolean ret = true;
		try {
			SharedPreferences settings = gcontext.getSharedPreferences(SysSet,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// commit writes synchronously; any exception, for example from a null context, is
			// caught and reported as false.
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * @param gcontext
	 *            应用程序上下文内容
	 * @param key
	 *            参数名
	 * @return 保存设置值
	 */
	public static String GetSystemSetting(Context gcontext, String key) {
		SharedPreferences settings = gcontext.getSharedPreferences(SysSet,
				Context.MODE_PRIVATE);
		// A key that was never written returns "".
		return settings.getString(key, "");
	}

}
