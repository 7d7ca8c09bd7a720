/*
 * Turns a deal call from JavaScript into a request to an external payment app and reports its
 * outcome on a callback kept open until that app's activity returns. deal checks the parameters
 * each transaction type needs, stores them in fields and launches the activity with the amount and
 * order number. onActivityResult maps the returned code either to success or to an error object
 * built by error. The callback field is replaced on each execute call, so the result goes to the
 * latest caller.
 */
package com.renvovia.plugins.newland;

import android.content.Intent;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewlandPos extends CordovaPlugin {

	/**
	 * Passed to startActivityForResult and checked in onActivityResult, so that only this plugin's
	 * requests are handled.
	 */
	private static final int requestConsumptionCode = 18;
	private static final String LOG_TAG = "NewLandPos";
	private CallbackContext callbackContext;
	/**
	 * These fields keep their values across calls; each transaction type overwrites only the ones
	 * it reads.
	 */
	private String strOrderno = "";
	private String strAmount = "";
	private String strRefferno = "";
	private String strTransdate = "";
	private int DEALFLAG = 0;

	/**
	 * Only deal is handled. The NO_RESULT with keepCallback holds the callback open until
	 * onActivityResult or error answers it.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		boolean bret = true;
		if (action.equals("deal")) {
			deal(args);
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
		} else {
			bret = false;
		}
		return bret;
	}

	private void deal(JSONArray args)  {
		try {
			// The method name is matched case-insensitively. The second argument must be an object
			// even for settle; otherwise the exception's message is the error.
			String method = args.getString(0).toLowerCase();
			JSONObject params = args.getJSONObject(1);
			// Each branch checks its required keys in order and reports the first missing one with
			// code -10. For example, a sale without amount gets code -10 and a message naming
			// amount.
			if (method.equals("sale")) {
				if (!params.has("orderno")) {
					error("-10", "orderno参数不存在");
					return;
				}
				if (!params.has("amount")) {
					error("-10", "amount参数不存在");
					return;
				}
				strOrderno = params.getString("orderno");
				strAmount = params.getString("amount");
				DEALFLAG = 1;
			} else if (method.equals("void")) {
				DEALFLAG = 2;
				if (!params.has("orderno")) {
					error("-10", "orderno参数不存在");
					return;
				}
				strOrderno = params.getString("orderno");
			} else if (method.equals("refund")) {
				DEALFLAG = 3;
				if (!params.has("orderno")) {
					error("-10", "orderno参数不存在");
					return;
				}
				if (!params.has("amount")) {
					error("-10", "amount参数不存在");
					return;
				}
				if (!params.has("refferno")) {
					error("-10", "refferno参数不存在");
					return;
				}
				if (!params.has("transdate")) {
					error("-10", "transdate参数不存在");
					return;
				}
				strOrderno = params.getString("orderno");
				strAmount = params.getString("amount");
				strRefferno = params.getString("refferno");
				strTransdate = params.getString("transdate");
			} else if (method.equals("settle")) {
				DEALFLAG = 4;
			} else if (method.equals("inquery")) {
				DEALFLAG = 5;
				if (!params.has("orderno")) {
					error("-10", "orderno参数不存在");
					return;
				}
				strOrderno = params.getString("orderno");
			} else {
				error("-10", "交易类型[" + method + "]不合法");
				return;
			}
			// The intent carries only the amount and order number from the fields.
			Intent intent = new Intent("com.newland.chinaumspayapp.Consumption");
			intent.putExtra("AMOUNT", strAmount);
			intent.putExtra("ORDER_NO", strOrderno);
			// Without a cordova interface nothing is launched, and the callback stays open.
			if(cordova!=null){
				cordova.startActivityForResult(this, intent, requestConsumptionCode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error("-10", "[" + ex.getMessage() + "]");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		System.out.println("requestCode:" + requestCode + "|resultCode:"
				+ resultCode);
		if (requestCode == requestConsumptionCode) {
			// Result code 0 is reported as the payment app not being installed, and 1 as success
			// with no data. Any other code returns the app's NATIVE_CODE and ERR_MSG extras as the
			// error.
			if (resultCode == 0) {
				error("-10", "请安装新大陆公司交易软件");
			} else if (resultCode == 1) {
				callbackContext.success();
			} else {
				try {
					String code = intent.getStringExtra("NATIVE_CODE");
					String msg = intent.getStringExtra("ERR_MSG");
					error(code, msg);
				} catch (Exception ex) {
					ex.printStackTrace();
					error("-10", "["+ex.getMessage()+"]");
				}
			}
		}
	}
	
	/**
	 * Sends {code, message} as the error result; if building that object fails, a fixed text
	 * message is sent instead.
	 */
	private void error(String code,String msg){
		try{
			JSONObject obj = new JSONObject();
			obj.put("code", code);
			obj.put("message", msg);
			callbackContext.error(obj);
		}catch(Exception ex){
			ex.printStackTrace();
			callbackContext.error("JSON出错");
		}
	}
}
