/*
 * Holds one outgoing command: path, type, ID bytes, a string instruction code and a
 * separator-delimited data segment, and flattens them in that order for HaierComposPacket.pack.
 */
package com.landicorp.android.haiercompos;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

//命令的封装起来的包
public class RequestData {
	
	private byte path;
	private byte type;
	private byte[] ID;
	private String contIns;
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
	
	public String getContIns() {
		return contIns;
	}
	public void setContIns(String contIns) {
		this.contIns = contIns;
	}
	public List<Byte> getContData() {
		return contData;
	}
	/**
	 * 设置接口数据,各字段前以0x1C分隔
	 * @param args
	 */
	public void setContData(String... args) {
		// Each argument is preceded by 0x1C and encoded with the platform default charset, so
		// ("12", "AB") gives 1C 31 32 1C 41 42; a null argument leaves only its separator, so
		// (null, "5") gives 1C 1C 35.
		List<Byte> byteList = new ArrayList<Byte>();
		Log.e("XXX", "args length:" + (args == null ? 0 : args.length));
		// No arguments clear the data segment, so the packet carries no data after the
		// instruction.
		if (args == null || args.length == 0) {
			contData = null;
		}else {
			byteList.add((byte)0x1C);
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					byte[] tempBytes = args[i].getBytes();
					for (int j = 0; j < tempBytes.length; j++) 
						byteList.add(tempBytes[j]);
				}
				
				if (i < args.length -1) {
					byteList.add((byte)0x1C);
				}
			}
			contData = byteList;
		}
		
	}
	
	/**
	 * Same effect as setContIns.
	 */
	public void setInsType(String InsType) {
		this.contIns = InsType;
	}
	
	/**
	 * Same order and bytes as getBytes, boxed; pack uses this list for the packet context and the
	 * LRC.
	 */
	public List<Byte> getBytesList() {
		List<Byte> byteList = new ArrayList<Byte>();
		byteList.add(path);
		byteList.add(type);
		
		if (ID != null) {
			for (int i = 0; i < ID.length; i++) 
				byteList.add(ID[i]);
		}
		
		if (contIns != null) {
			for (int i = 0; i < contIns.getBytes().length; i++) 
				byteList.add(contIns.getBytes()[i]);
		}
		
		if (contData != null) {
			byteList.addAll(contData);
		}
		
		return byteList;
	}

	/**
	 * Sizes the array first (2 for path and type, plus ID, instruction and data lengths) and then
	 * fills it; a 6-byte ID, instruction "01" and 4 data bytes give 14 bytes.
	 */
	public byte[] getBytes() {
		int len = 0;
		
		len = len + 2;
		if (ID != null) {
			len = len + ID.length;
		}
		
		if (contIns != null)  {
			len = len + contIns.getBytes().length;
		}
		
		if (contData != null) {
			len = len + contData.size();
		}
		
		byte[] byteArr = new byte[len];
		int index = 0;
		
		byteArr[index++] = path;
		byteArr[index++] = type;
		
		if (ID != null) {
			for (int i = 0; i < ID.length; i++)
				byteArr[index++] = ID[i];
		}
		
		if (contIns != null) {
			for (int i = 0; i < contIns.getBytes().length; i++)
				byteArr[index++] = contIns.getBytes()[i];
		}
		
		if (contData != null) {
			for (int i = 0; i < contData.size(); i++)
				byteArr[index++] = contData.get(i);
		}
		
		return byteArr;
	}
}
