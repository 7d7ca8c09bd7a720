package com.renvovia.plugins.location;

/**
 * One cell tower the phone is on, as BaiduLocation reports it for the cell-tower fallback.
 */
public class CellIDInfo {

	public int cellId;
	public int locationAreaCode;
	public String mobileCountryCode;
	public String mobileNetworkCode;
	/** "gsm" or "cdma". */
	public String radioType;
}
