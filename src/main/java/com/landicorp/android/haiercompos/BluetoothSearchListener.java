package com.landicorp.android.haiercompos;

import java.util.Map;

/**
 * 蓝牙扫描设备接口类，当蓝牙扫描时用于回调函数这里调用者需要重写这两个接口
 */
public interface BluetoothSearchListener {
	
	/**
	 * 当发现设备时，系统调用此回调函数
	 * @param devName 设备名
	 * @param devAddr 设备的蓝牙地址
	 */
	public void discoverOneDevice(String devName, String devAddr);
	
	/**
	 * 当蓝牙扫描操作完成时，系统调用此回调函数
	 * @param btDevs 扫描到的所有设备，其中key为设备名，value为设备的蓝牙地址
	 */
	public void completeSearch(Map<String, String>btDevs);
}
