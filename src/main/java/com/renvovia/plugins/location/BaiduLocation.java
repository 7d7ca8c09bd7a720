/*
 * Exposes a Cordova action, getlocation, that configures and starts a location client and reports
 * fixes back to JavaScript through a callback kept open across results. execute stores the
 * callback, and getLocation applies options only when the passed object's JSON text differs from
 * the last one applied, then starts the client if needed and requests a fix. The inner listener
 * sorts each result by its location type into success, retryable failure or final failure. Success
 * stops the client unless the Always option was set, retryable failures request again after a
 * pause, and final failures fall back to cell tower details. The callback field and the Always
 * flag are shared between the request path and the listener, so a newer execute call redirects
 * later results to its own callback.
 */
package com.renvovia.plugins.location;

import android.app.Activity;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLocation extends CordovaPlugin {

	private static final String LOG_TAG = "BaiduLocation";
	/**
	 * Replaced on every execute call; the listener answers whichever callback was stored last.
	 */
	private CallbackContext callbackContext;
	/**
	 * Set from the Always option; when true, a successful fix keeps both the client running and
	 * the callback open.
	 */
	private boolean balways = false;
	/**
	 * Last options object applied, compared by JSON text in getLocation. It starts empty, so an
	 * empty options object on the first call applies nothing.
	 */
	private JSONObject jsonobj = new JSONObject();
	private LocationClient mLocClient = null;
	private MyLocationListenner myListener = null;
	private LocationClientOption option = null;
	private Activity activity = null;

	public BaiduLocation() {
		mLocClient = null;
		myListener = null;
		option = null;
	}

	/**
	 * Creates the client against the host activity and registers the listener once; getLocation
	 * and setLocationOption work on the client and option built here.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		myListener = new MyLocationListenner();
		mLocClient = new LocationClient(activity);
		mLocClient.registerLocationListener(myListener);
		option = new LocationClientOption();
	}

	@Override
	public void onDestroy() {
		// Stops the client and unregisters the listener before clearing the references.
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(myListener);
		myListener = null;
		option = null;
		mLocClient = null;
		super.onDestroy();
	}

	/**
	 * Only getlocation is handled, and returning false for any other action makes Cordova report
	 * it as invalid. The NO_RESULT with keepCallback leaves the JavaScript callback open so the
	 * listener can deliver the fix later.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		boolean bret = true;
		if (action.equals("getlocation")) {
			getLocation(args);
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
		} else {
			bret = false;
		}
		return bret;
	}

	/**
	 * Each option falls back to a default when its key is absent. For example, {"ScanSpan":10000}
	 * gives bd09ll coordinates, a 10000 ms scan span, priority 1, cache disabled and Always off.
	 */
	private void setLocationOption(JSONObject jobj) throws JSONException {
		boolean isopengps;
		if (jobj.has("isOpenGps")) {
			isopengps = jobj.getBoolean("isOpenGps");
		} else {
			isopengps = false;
		}
		String coortype;
		if (jobj.has("CoorType")) {
			coortype = jobj.getString("CoorType");
		} else {
			coortype = "bd09ll";
		}
		String prodname;
		if (jobj.has("ProdName")) {
			prodname = jobj.getString("ProdName");
		} else {
			prodname = "exampleprod";
		}
		int iscanspan;
		if (jobj.has("ScanSpan")) {
			iscanspan = jobj.getInt("ScanSpan");
		} else {
			iscanspan = 1000 * 5;
		}
		int ipriority;
		if (jobj.has("Priority")) {
			ipriority = jobj.getInt("Priority");
		} else {
			ipriority = 1;
		}
		String addrtype;
		if (jobj.has("AddrType")) {
			addrtype = jobj.getString("AddrType");
		} else {
			addrtype = "";
		}
		boolean isCache;
		if (jobj.has("isCache")) {
			isCache = jobj.getBoolean("isCache");
		} else {
			isCache = false;
		}
		if (jobj.has("Always")) {
			balways = jobj.getBoolean("Always");
		} else {
			balways = false;
		}
		// GPS is only ever switched on here; because the same option object is reused, a later
		// call without isOpenGps leaves an earlier true in place.
		if (isopengps) {
			if (!option.isOpenGps()) {
				option.setOpenGps(true);
			}
		}
		option.setAddrType(addrtype);
		option.setCoorType(coortype);
		option.setScanSpan(iscanspan);
		option.setProdName(prodname);
		option.setPriority(ipriority);
		// disableCache takes the inverse flag, so isCache true enables the cache.
		option.disableCache(!isCache);
		mLocClient.setLocOption(option);
		// Stored only after the option is applied, for the comparison in getLocation.
		jsonobj = jobj;
	}

	private void getLocation(JSONArray args) throws JSONException {
		// When args is null, an empty object stands in for the options.
		JSONObject jobj = new JSONObject();
		if (args != null) {
			jobj = args.getJSONObject(0);
		}
		Log.i(LOG_TAG, "---setLocationOption:" + jsonobj.toString() + "|"
				+ jobj.toString() + "|" + mLocClient.isStarted());
		if (!jsonobj.toString().equals(jobj.toString())) {
			setLocationOption(jobj);
		}
		try {
			if (!mLocClient.isStarted()) {
				mLocClient.start();
				// The first request waits a second after starting the client, and the calling
				// thread blocks for that time.
				Thread.sleep(1000);
			}
			int iret = mLocClient.requestLocation();
			Log.i(LOG_TAG, "mLocClient requestLocation ret:" + iret);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure while starting or requesting ends the open callback with the exception
			// message.
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location is ignored, so the callback stays open.
			if (location == null) {
				return;
			}
			try {
				JSONObject locinfo = new JSONObject();
				locinfo.put("time", location.getTime());
				int errcode = location.getLocType();
				locinfo.put("errcode", errcode);
				// retstate groups location types: 0 delivers the fix, 1 reports an error and
				// retries, and 2 or 3 fall back to cell information.
				int retstate = 0;
				String errmsg = "";
				switch (errcode) {
				case 61:
					errmsg = "GPS定位结果";
					break;
				case 62:
					errmsg = "扫描整合定位依据失败";
					retstate = 1;
					break;
				case 63:
					errmsg = "网络异常，没有成功向服务器发起请求";
					retstate = 1;
					break;
				case 65:
					errmsg = "定位缓存的结果";
					break;
				case 66:
					errmsg = "离线定位结果";
					break;
				case 67:
					errmsg = "离线定位失败";
					retstate = 2;
					break;
				case 68:
					errmsg = "网络请求失败,基站离线定位结果";
					break;
				case 161:
					errmsg = "网络定位结果";
					break;
				default:
					// Types 162 to 167 and every unlisted type share state 3. For example, 70 is
					// reported as an unknown error.
					if (errcode >= 162 && errcode <= 167) {
						errmsg = "服务端定位失败";
						retstate = 3;
					} else {
						errmsg = "未知错误";
						retstate = 3;
					}
					break;
				}
				locinfo.put("errmsg", errmsg);
				locinfo.put("latitude", location.getLatitude());
				locinfo.put("lontitude", location.getLongitude());
				locinfo.put("radius", location.getRadius());
				// Speed and satellite count are added only for type 61, and the address only for
				// type 161.
				if (location.getLocType() == 61) {
					// GPS才有的
					locinfo.put("speed", location.getSpeed());
					locinfo.put("satellite", location.getSatelliteNumber());
				} else if (location.getLocType() == 161) {
					// 网络才有的
					locinfo.put("addr", location.getAddrStr());
				}
				Log.i(LOG_TAG, "--locinfo:" + locinfo.toString());
				// keepCallback follows Always, so a one-shot request closes the JavaScript
				// callback with this result, while Always keeps it open for later fixes.
				if (retstate == 0) {
					if (!balways) {
						Log.i(LOG_TAG, "--loc stop");
						mLocClient.stop();
					}
					PluginResult r = new PluginResult(PluginResult.Status.OK, locinfo);
					r.setKeepCallback(balways);
					callbackContext.sendPluginResult(r);
				} else if (retstate == 1) {//网络问题需要重试
					// The caller hears of each failure on its open callback; the listener's thread
					// then sleeps and requests again, for as long as failures of this kind continue.
					PluginResult r = new PluginResult(PluginResult.Status.ERROR, locinfo);
					r.setKeepCallback(true);
					callbackContext.sendPluginResult(r);
					Thread.sleep(5000);
					mLocClient.requestLocation();
				} else {//定位失败，采用基站定位
					// The client is stopped before the device's cell details are read, so no
					// further fixes arrive for this request.
					mLocClient.stop();
					CellIDInfoManager cell = new CellIDInfoManager();
					ArrayList<CellIDInfo> cells = cell.getCellIDInfo(activity); 
					// With an empty list the failed fix itself is the error.
					if (cells.size() > 0) {
						// Only the first cell in the list is reported, as a success marked with
						// errcode cellid.
						JSONObject loc = new JSONObject();
						loc.put("errcode", "cellid");
						loc.put("cellId", cells.get(0).cellId);
						loc.put("locationAreaCode", cells.get(0).locationAreaCode);
						loc.put("mobileCountryCode", cells.get(0).mobileCountryCode);
						loc.put("mobileNetworkCode", cells.get(0).mobileNetworkCode);
						loc.put("radioType", cells.get(0).radioType);
						callbackContext.success(loc);
					} else {
						callbackContext.error(locinfo);
					}
				}
			} catch (Exception ex) {
				// A JSON or sleep failure stops the client and closes the callback with the
				// exception message.
				mLocClient.stop();
				String strerr = ex.getMessage();
				Log.e(LOG_TAG, "location err:" + strerr);
				callbackContext.error(strerr);
			}
		}

		/**
		 * Point-of-interest results are ignored.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
}
