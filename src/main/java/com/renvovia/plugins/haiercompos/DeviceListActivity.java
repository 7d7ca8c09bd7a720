/*
 * Fills one list from the adapter's bonded devices and another from the search that HaierComPos
 * starts, with this activity acting as the search listener. discoverOneDevice appends each device
 * found, and completeSearch ends the scan. Both lists share one click listener, which reads the
 * address from the clicked row's text.
 */
package com.renvovia.plugins.haiercompos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilix.phonegap.haierfwb.R;
import com.landicorp.android.haiercompos.BluetoothSearchListener;
import com.landicorp.android.haiercompos.HaierComPos;

import java.util.Map;

/**
 * 选择蓝牙设备：列出已配对的设备和搜索到的设备，点击一项以RESULT_OK返回其地址(EXTRA_DEVICE_ADDRESS)，
 * 直接离开则为RESULT_CANCELED
 */
public class DeviceListActivity extends Activity implements BluetoothSearchListener {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// The title stays "scanning" until completeSearch switches it to the selection prompt.
		setTitle(R.string.scanning);

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		pairedList.setAdapter(pairedDevices);
		newList.setAdapter(mNewDevices);
		pairedList.setOnItemClickListener(mDeviceClickListener);
		newList.setOnItemClickListener(mDeviceClickListener);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the paired list stays empty, so it shows the none_paired
		// row.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
			}
		}
		if (pairedDevices.isEmpty()) {
			pairedDevices.add(getString(R.string.none_paired));
		}

		// getInstance(this) creates the singleton with this activity's Context if nothing has
		// created it yet; the search's return code is not checked.
		HaierComPos.getInstance(this).searchDevices(this);
	}

	// 每行为“名称\n地址”，没有设备时的提示行不带地址
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// lastIndexOf takes the text after the final newline, so a device name that itself
			// contains a newline still yields the address.
			int n = info.lastIndexOf('\n');
			if (n < 0) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(n + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	public void discoverOneDevice(String devName, String devAddr) {
		mNewDevices.add(devName + "\n" + devAddr);
	}

	/**
	 * discoverOneDevice has already filled the list, so this only changes the title and adds the
	 * none_found row when nothing was found.
	 */
	public void completeSearch(Map<String, String> btDevs) {
		setTitle(R.string.select_device);
		if (mNewDevices.isEmpty()) {
			mNewDevices.add(getString(R.string.none_found));
		}
	}
}
