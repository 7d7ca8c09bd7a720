package com.renvovia.plugins.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;

/**
 * Reads the current cell from TelephonyManager. The list is empty when the phone is on no known
 * cell.
 */
public class CellIDInfoManager {

	public ArrayList<CellIDInfo> getCellIDInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		ArrayList<CellIDInfo> cells = new ArrayList<CellIDInfo>();
		CellLocation location = tm.getCellLocation();
		CellIDInfo info = new CellIDInfo();
		if (location instanceof GsmCellLocation
				&& ((GsmCellLocation) location).getCid() != -1) {
			info.cellId = ((GsmCellLocation) location).getCid();
			info.locationAreaCode = ((GsmCellLocation) location).getLac();
			info.radioType = "gsm";
		} else if (location instanceof CdmaCellLocation
				&& ((CdmaCellLocation) location).getBaseStationId() != -1) {
			info.cellId = ((CdmaCellLocation) location).getBaseStationId();
			info.locationAreaCode = ((CdmaCellLocation) location).getNetworkId();
			info.radioType = "cdma";
		} else {
			return cells;
		}
		// The network operator is the MCC (three digits) followed by the MNC.
		String operator = tm.getNetworkOperator();
		boolean known = operator != null && operator.length() > 3;
		info.mobileCountryCode = known ? operator.substring(0, 3) : "";
		info.mobileNetworkCode = known ? operator.substring(3) : "";
		cells.add(info);
		return cells;
	}
}
