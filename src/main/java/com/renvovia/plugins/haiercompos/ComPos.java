/*
 * A Cordova plugin that drives a Bluetooth payment terminal through the HaierComPos singleton,
 * which initialize binds to the activity and to this object as its delegate. JavaScript picks a
 * device, either with "scandevice", which opens DeviceListActivity and stores the chosen address,
 * or with "setblueaddr". "login" and "deal" then connect to the stored address, issue a command
 * and leave the callback open. Results arrive later through the on* delegate methods, which close
 * the spinner and resolve the saved callbackContext. Only the latest callbackContext is kept, so a
 * new call made before a reply redirects that pending answer.
 */
package com.renvovia.plugins.haiercompos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landicorp.android.haiercompos.HaierComPos;
import com.landicorp.android.haiercompos.HaierComPosDelegate;
import com.landicorp.android.haiercompos.HaierComPosInterface;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComPos extends CordovaPlugin implements HaierComPosDelegate {
	private static final String LOG_TAG = "ComPos";
	private Activity activity = null;
	/**
	 * Callback of the most recent execute call; onActivityResult and every delegate method answer
	 * through it.
	 */
	private CallbackContext callbackContext;

	/**
	 * Same preferences file name that SetMsg uses.
	 */
	private final static String SysSet = "system_set";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

	private String strOrderno = "";
	private String strAmount = "";
	private String strRefferno = "";
	private String strTransdate = "";
	/**
	 * Selects the device call in deal's second stage: 1 sale, 2 void, 3 refund, 4 settle, 5
	 * inquery.
	 */
	private int DEALFLAG = 0;

	/**
	 * Static, so a dialog left open by any instance is dismissed by the next showmessage, error or
	 * success.
	 */
	private static ProgressDialog pBar = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		activity = cordova.getActivity();
		HaierComPos.getInstance(activity);
		// Registers this plugin so the terminal's asynchronous results reach the on* methods
		// below.
		HaierComPos.getInstance().setPosDelegate(this);

	}

	@Override
	public void onDestroy() {
		HaierComPos.getInstance().disconnectDevice();
		super.onDestroy();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		this.callbackContext = callbackContext;

		try {
			if (action.equals("scandevice")) {
				ScanDevice();
				// NO_RESULT with keepCallback leaves the JS callback open until onActivityResult
				// answers it.
				PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);
				callbackContext.sendPluginResult(mPlugin);
			} else if (action.equals("setblueaddr")) {
				setBlueaddr(args);
				this.callbackContext.success();
			} else if (action.equals("login")) {
				// Shown before connecting; error() dismisses it on failure, and Login replaces it
				// on success.
				showmessage("", "正在连接设备......");
				String blueaddr = getBlueaddr(activity);
				// 0 means connected; -1 to -3 map to specific messages, and any other value is
				// reported as code "-10" with the raw number appended, e.g. -5 gives a message
				// ending in "未知错误-5".
				int iret = HaierComPos.getInstance().connectDevice(blueaddr);
				if (iret == 0) {
					Login();
					PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
					mPlugin.setKeepCallback(true);
					// Kept open so onLogin can deliver the terminal's answer.
					callbackContext.sendPluginResult(mPlugin);
				} else {
					if (iret == -1) {
						error("-1", "地址[" + blueaddr + "]不合法");
					} else if (iret == -2) {
						error("-2", "打开蓝牙[" + blueaddr + "]失败");
					} else if (iret == -3) {
						error("-3", "连接蓝牙[" + blueaddr + "]失败");
					} else {
						error("-10", "连接地址[" + blueaddr + "]未知错误" + iret);
					}
				}
			} else if (action.equals("deal")) {
				showmessage("", "正在连接设备......");
				String blueaddr = getBlueaddr(activity);
				int iret = HaierComPos.getInstance().connectDevice(blueaddr);
				if (iret == 0) {
					// Same connect-then-command pattern as login, with the result delivered
					// through the matching on* method.
					deal(args);
					PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
					mPlugin.setKeepCallback(true);
					callbackContext.sendPluginResult(mPlugin);
				} else {
					if (iret == -1) {
						error("-1", "地址[" + blueaddr + "]不合法");
					} else if (iret == -2) {
						error("-2", "打开蓝牙[" + blueaddr + "]失败");
					} else if (iret == -3) {
						error("-3", "连接蓝牙[" + blueaddr + "]失败");
					} else {
						error("-10", "连接地址[" + blueaddr + "]未知错误" + iret);
					}
				}
			} else {
				return false;

			}
		} catch (JSONException e) {
			PluginResult mPlugin = new PluginResult(
					PluginResult.Status.JSON_EXCEPTION);
			this.callbackContext.sendPluginResult(mPlugin);
		}

		return ret;
	}

	private void setBlueaddr(JSONArray args) throws JSONException {
		String addr = args.getString(0);
		// The key spelling must match getBlueaddr and onActivityResult, or the stored address is
		// never read back.
		PutSystemSetting(this.cordova.getActivity(), "buletoothaddr", addr);
	}

	public static boolean PutSystemSetting(Context gcontext, String key, String value) {
		Boolean ret = true;
		try {
			SharedPreferences settings = gcontext.getSharedPreferences(SysSet,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static String getBlueaddr(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SysSet,
				Context.MODE_PRIVATE);
		// Returns "" if no address was ever stored.
		return settings.getString("buletoothaddr", "");
	}

	/**
	 * 启动设备扫描
	 */
	private void ScanDevice() {
		Intent serverIntent = new Intent(this.cordova.getActivity()
				.getApplicationContext(), DeviceListActivity.class);
		if (this.cordova != null) {
			// Passing this plugin as receiver routes the result to onActivityResult with request
			// code 1.
			this.cordova.startActivityForResult(this,
					serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				String devAddr = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Stored before answering, so a following login or deal connects to the chosen
				// device.
				PutSystemSetting(this.cordova.getActivity(), "buletoothaddr", devAddr);
				this.callbackContext.success(devAddr);
			} else {
				// A cancelled picker is reported as its numeric result code.
				this.callbackContext.error(resultCode);
			}
			break;
		default:
			this.callbackContext.error(resultCode);
			break;
		}
	}
	
	private void showmessage(String title, String message) {
		// Dismissing first keeps at most one spinner referenced through pBar.
		if (pBar != null) {
			pBar.dismiss();
			pBar = null;
		}
		pBar = new ProgressDialog(activity);
		pBar.setTitle(title);
		pBar.setMessage(message);
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.setIndeterminate(true);
		pBar.show();
	}

	/**
	 * Reports only an immediate refusal: -1 busy, -2 not connected, others -10. A successful start
	 * is answered later by onLogin.
	 */
	private void Login() {
		showmessage("", "正在签到......");
		int iret = HaierComPos.getInstance().Login();
		if (iret != 0) {
			if (iret == -1) {
				error("-1", "当前正在处理指令，无法再次发送指令");
			} else if (iret == -2) {
				error("-2", "当前未连接设备");
			} else {
				error("-10", "Login未知错误" + iret);
			}
		}
	}

	/**
	 * args[0] is the method name, matched without regard to case. args[1] must be a JSON object
	 * even for settle. Any exception in here is sent to JS as error -10 with its message.
	 */
	private void deal(JSONArray args) {
		try {
			String method = args.getString(0).toLowerCase();

			JSONObject params = args.getJSONObject(1);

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
			// The second stage reads only the fields the matched method just set, so values left
			// from earlier calls are never used; settle reads none.
			int iret = 0;
			String showmsg = "";
			if (DEALFLAG == 1) {
				showmsg = "正在消费处理......";
				iret = HaierComPos.getInstance().Sale(strAmount, strOrderno);
			} else if (DEALFLAG == 2) {
				showmsg = "正在撤销处理......";
				iret = HaierComPos.getInstance().Void(strOrderno);
			} else if (DEALFLAG == 3) {
				showmsg = "正在退货处理......";
				iret = HaierComPos.getInstance().Refund(strAmount, strRefferno, strTransdate, strOrderno);
			} else if (DEALFLAG == 4) {
				showmsg = "正在结算处理......";
				iret = HaierComPos.getInstance().Settle();
			} else if (DEALFLAG == 5) {
				showmsg = "正在交易查询......";
				iret = HaierComPos.getInstance().InQuery(strOrderno);
			}
			// Shown after the command is issued, so the error() below can still dismiss it.
			showmessage("", showmsg);
			if (iret != 0) {
				if (iret == -1) {
					error("-1", "当前正在处理指令，无法再次发送指令");
				} else if (iret == -2) {
					error("-2", "当前未连接设备");
				} else {
					error("-10", "Login未知错误" + iret);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error("-10", "[" + ex.getMessage() + "]");
		}
	}

	/**
	 * Closes the spinner and rejects with {code, message}: -1 to -3 are connect or command
	 * refusals, -8 communication failure, -9 terminal rejection, -10 anything else.
	 */
	private void error(String code, String message) {
		if (pBar != null) {
			pBar.dismiss();
			pBar = null;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("code", code);
			obj.put("message", message);
			this.callbackContext.error(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Plain-string fallback if building the JSON object fails.
			this.callbackContext.error("JSON出错");
		}

	}

	/**
	 * Example: bytes {0x00, 0x1a} with "OK" give "代码:00 1a 信息:OK"; a negative byte such as
	 * (byte)0xFF prints as "ff", because %x formats a Byte as unsigned.
	 */
	private String message(byte[] code, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("代码:");
		for (int i = 0; i < code.length; i++)
			sb.append(String.format("%02x ", code[i]));
		sb.append("信息:");
		sb.append(message);
		return sb.toString();
	}

	private void success(byte[] code, String message) {
		if (pBar != null) {
			pBar.dismiss();
			pBar = null;
		}
		// Resolves with the formatted code-and-message string, not a JSON object.
		this.callbackContext.success(message(code, message));

	}

	@Override
	public void onLogin(HaierComPosInterface.POSReturnResult loginResult, byte[] code, String message) {
		// Each on* handler follows this pattern: ACK succeeds with the formatted response, and any
		// other result is rejected as -9 with the formatted code bytes in brackets.
		if (loginResult == HaierComPosInterface.POSReturnResult.ACK) {

			success(code, message);
		} else {
			error("-9", "签到失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onSale(HaierComPosInterface.POSReturnResult saleResult, byte[] code, String message) {
		if (saleResult == HaierComPosInterface.POSReturnResult.ACK) {
			success(code, message);
		} else {
			error("-9", "消费失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onVoid(HaierComPosInterface.POSReturnResult voidResult, byte[] code, String message) {
		if (voidResult == HaierComPosInterface.POSReturnResult.ACK) {
			success(code, message);
		} else {
			error("-9", "撤销失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onRefund(HaierComPosInterface.POSReturnResult refundResult, byte[] code, String message) {
		if (refundResult == HaierComPosInterface.POSReturnResult.ACK) {
			success(code, message);
		} else {
			error("-9", "退货失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onSettle(HaierComPosInterface.POSReturnResult settleResult, byte[] code, String message) {
		if (settleResult == HaierComPosInterface.POSReturnResult.ACK) {
			success(code, message);
		} else {
			error("-9", "结算失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onInQuery(HaierComPosInterface.POSReturnResult inqueryResult, byte[] code, String message) {
		if (inqueryResult == HaierComPosInterface.POSReturnResult.ACK) {
			success(code, message);
		} else {
			error("-9", "交易查询失败[" + message(code, message) + "]");
		}
	}

	@Override
	public void onCommunicationError(HaierComPosInterface.ErrorResult errorResult, String message) {
		// Communication errors carry no code bytes, so only the message is wrapped, under code -8.
		error("-8", "通讯失败[" + message + "]");
	}

}
