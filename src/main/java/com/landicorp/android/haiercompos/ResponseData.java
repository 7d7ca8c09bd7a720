/*
 * Holds a parsed reply as filled by HaierComposPacket.unpack, with a single-byte instruction and a
 * data list taken from the frame content.
 */
package com.landicorp.android.haiercompos;

import java.util.List;

public class ResponseData {
	
	private byte path;
	private byte type;
	private byte[] ID;
	/**
	 * One byte, unlike the string instruction in RequestData.
	 */
	private byte contIns;
	private List<Byte> contData;
	
	public byte getPath() {
		return path;
	}
	public void setPath(byte path) {
		this.path = path;
	}
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public byte[] getID() {
		return ID;
	}
	public void setID(byte[] iD) {
		ID = iD;
	}
	public List<Byte> getContData() {
		return contData;
	}
	public void setContData(List<Byte> contData) {
		this.contData = contData;
	}
	public byte getContIns() {
		return contIns;
	}
	public void setContIns(byte contIns) {
		this.contIns = contIns;
	}
	/**
	 * 按 PATH, TYPE, ID, 指令, 数据 的顺序返回字节
	 * @return
	 */
	public byte[] getBytes() {
		// The 3 fixed bytes are path, type and instruction; with a 6-byte ID and 4 data bytes the
		// array is 13 bytes.
		int len = 0;
		
		len = len + 3;
		if (ID != null){
			len = len + ID.length;
		}
		
		if (contData != null) {
			len = len + contData.size();
		}

		byte[] byteArr = new byte[len];
		int index = 0;
		
		byteArr[index++] = path;
		byteArr[index++] = type;
		
		if (ID != null) {
			for (int i = 0; i < ID.length; i++) {
				byteArr[index++] = ID[i];
			}
		}
		
		// The instruction comes after the ID, matching the layout unpack reads.
		byteArr[index++] = contIns;
		
		if (contData != null) {
			for (int i = 0; i < contData.size(); i++) {
				byteArr[index++] = contData.get(i);
			}
		}
		
		return byteArr;

	}
}
