/*
 * Frames request bytes into a serial packet and parses one reply packet back out of an input
 * stream. pack takes a RequestData's content (path, type, ID, instruction, data) and wraps it as
 * STX 0x02, a length high byte and low byte, the content, ETX 0x03 and an LRC; getBytes then
 * serialises that frame. unpack runs a byte-by-byte state machine over PacketState, checks STX,
 * length, ETX and LRC, and splits the content into a ResponseData. Frame errors are thrown as
 * PacketException tagged with a PacketError.
 */
package com.landicorp.android.haiercompos;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class HaierComposPacket {

	private static final String DEBUG_TAG = "HaierComposPacket";

	public HaierComposPacket() {

	}

	/** 通讯前导符 */
	private byte stx;

	/** 包长度 */
	private short length;

	/** 包内容 */
	private List<Byte> context = null;

	/** 结束符 */
	private byte etx;

	/** LRC */
	private byte lrc;

	public byte getStx() {
		return stx;
	}

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public List<Byte> getContext() {
		return context;
	}

	public void setContext(List<Byte> context) {
		this.context = context;
	}

	public byte getEtx() {
		return etx;
	}

	public void setEtx(byte etx) {
		this.etx = etx;
	}

	public byte getLrc() {
		return lrc;
	}

	public void setLrc(byte lrc) {
		this.lrc = lrc;
	}

	/**
	 * Serialises the frame as STX, length high, length low, content, ETX, LRC, so the array is the
	 * content size plus 5; 12 content bytes give 17 bytes. The stored length field is written as
	 * set and is not recomputed from the content.
	 */
	public byte[] getBytes() {
		int len = 0;

		if (this.context != null) {
			len = this.context.size();
		}

		byte[] byteArr = new byte[len + 5];
		int index = 0;

		byteArr[index++] = stx;

		byteArr[index++] = (byte) ((length >> 8) & 0xff);
		byteArr[index++] = (byte) (length & 0xff);

		// 有些命令不带数据段，所以这里一定要做非空判断
		if (this.context != null) {
			for (int i = 0; i < context.size(); i++) {
				byteArr[index++] = context.get(i);
			}
		}

		byteArr[index++] = etx;
		byteArr[index++] = lrc;

		return byteArr;
	}

	/**
	 * Same bytes as getBytes, boxed into a new list.
	 */
	public List<Byte> getBytesList() {
		List<Byte> byteList = new ArrayList<Byte>();

		for (int i = 0; i < this.getBytes().length; i++) {
			byteList.add(this.getBytes()[i]);
		}

		return byteList;
	}

	/**
	 * 将请求数据打包成通信包,LRC为长度、内容及结束符的异或值.
	 * @param rd
	 * @return
	 * @throws Exception
	 */
	public static HaierComposPacket pack(RequestData rd) throws Exception {
		
		try {
			// The LRC is the XOR of the two length bytes, every content byte and ETX; STX is left
			// out, matching the check in unpack.
			byte lrc = 0;
			
			HaierComposPacket haierPacket = new HaierComposPacket();
			
			// 这里先检查一下要转发的请求包内容是否正确
			if (rd.getBytes() == null) {
				throw new PacketException("pack packet content filed is null");
			}

			// 如果包内容的长度小于2,那一定是非法的.
			if (rd.getBytes().length < 2) {
				throw new PacketException("pack packet content filed is too short");
			}

			// 包内容正确,打包一个通信包
			haierPacket.setStx((byte) 0x02);
			
			// The two length bytes are the low 16 bits of the content length: 300 content bytes
			// give 0x01 then 0x2C.
			byte length_hi = (byte)((rd.getBytes().length >> 8) & 0xff);
			byte length_lo = (byte) (rd.getBytes().length & 0xff);
			short length = (short) rd.getBytes().length;
			haierPacket.setLength(length);

			lrc = (byte) (lrc ^ length_hi);
			lrc = (byte) (lrc ^ length_lo);

			haierPacket.setContext(rd.getBytesList());
			for (int i = 0; i < rd.getBytesList().size(); i++) {
				lrc = (byte) (lrc ^ rd.getBytesList().get(i));
			}

			haierPacket.setEtx((byte) 0x03);
			lrc = (byte) (lrc ^ 0x03);

			haierPacket.setLrc(lrc);

			return haierPacket;
		} catch (Exception ex) {
			// Rethrows unchanged, so callers see the PacketException or other failure as raised.
			throw ex;
		}
	}

	/**
	 * 解包,用状态机逐字节解析输入流中的一个通信包.
	 * @param iStream
	 * @param timeoutMS
	 * @return
	 * @throws PacketException
	 * @throws TimeoutException
	 * @throws IOException
	 */
	@SuppressWarnings("incomplete-switch")
	public static ResponseData unpack(InputStream iStream, long timeoutMS)
			throws PacketException, TimeoutException, IOException {

		// Collects the content bytes in arrival order (PATH, TYPE, ID, then the rest); it becomes
		// the packet's context once the declared length is reached.
		ArrayList<Byte> byteList = new ArrayList<Byte>(); // 临时byte缓存
		PacketState curUnpackState = PacketState.STX;
		ResponseData rd = new ResponseData();
		HaierComposPacket hcp = new HaierComposPacket();
		PacketException pkte;

		// Running XOR over the length bytes, content and ETX, compared with the received LRC byte.
		byte lrc = 0;
		short length = 0;

		int typeContentFieldLen = 0;
		// The timeout covers the whole frame from entry, not each byte; a frame still incomplete
		// after timeoutMS raises TimeoutException.
		long startTime = System.currentTimeMillis();
		try {
			while (true) {

				// Reads only what is already buffered, so the loop keeps polling until data
				// arrives or the deadline passes.
				int getData = iStream.available();

				// 判断接收数据是否超时
				if ((System.currentTimeMillis() - startTime) > timeoutMS) {
					throw new TimeoutException("Unpack frame timeout");
				}

				if (getData > 0) {
					byte[] buffer = new byte[getData];
					int realReadData = iStream.read(buffer);

					int i = 0;
					while (realReadData > 0) {

						switch (curUnpackState) {
						case STX:
							Log.d(DEBUG_TAG, "STX");

							// Any first byte other than 0x02 aborts with UNPACKET_STX_ERROR.
							if (buffer[i] == 0x02) {
								hcp.setStx(buffer[i]);
								curUnpackState = PacketState.LENGTH_HI;
							} else {
								pkte = new PacketException("unPack STX is wrong!");
								pkte.setErrorType(PacketError.UNPACKET_STX_ERROR);
								throw pkte;
							}

							break;

						case LENGTH_HI:
							Log.d(DEBUG_TAG, "LENGTH_HI");
							
							lrc = (byte) (lrc ^ buffer[i]);
							
							length = (short) (buffer[i] << 8);

							curUnpackState = PacketState.LENGTH_LO;

							break;

						case LENGTH_LO:
							Log.d(DEBUG_TAG, "LENGTH_LO");
							
							// Joins with the high byte into the content length, which must lie in
							// 0..2048; bytes 0x00 0x20 give 32.
							length = (short) (length | (buffer[i] & 0xff));
							
							if (length < 0 || length > 2048) {
								pkte = new PacketException("unPack length is wrong!");
								pkte.setErrorType(PacketError.UNPACKET_LENGTH_ERROR);
								throw pkte;
							}
							
							Log.e(DEBUG_TAG, "packetLength:" + length);
							
							lrc = (byte) (lrc ^ buffer[i]);

							hcp.setLength(length);

							curUnpackState = PacketState.PATH;

							break;

						case PATH:
							Log.d(DEBUG_TAG, "PATH");

							lrc = (byte) (lrc ^ buffer[i]);
							byteList.add(buffer[i]);

							curUnpackState = PacketState.TYPE;
							break;

						case TYPE:
							Log.d(DEBUG_TAG, "TYPE");

							lrc = (byte) (lrc ^ buffer[i]);
							byteList.add(buffer[i]);

							curUnpackState = PacketState.ID;
							break;

						case ID:
							// Takes exactly six ID bytes, counted by typeContentFieldLen, before
							// moving to CONT.
							if (typeContentFieldLen < 6) {
								lrc = (byte) (lrc ^ buffer[i]);
								byteList.add(buffer[i]);
								typeContentFieldLen++;
							}

							if (typeContentFieldLen == 6) {
								curUnpackState = PacketState.CONT;
							}

							break;

						case CONT:
							// length counts the whole content including PATH, TYPE and ID, so with
							// length 32 the list already holds 8 bytes here and this state adds 24
							// more.
							if (byteList.size() < length) {
								lrc = (byte) (lrc ^ buffer[i]);
								byteList.add(buffer[i]);
							}

							if (byteList.size() == length) {
								Log.d(DEBUG_TAG, "recv cont over!");

								hcp.setContext(byteList);
								curUnpackState = PacketState.ETX;
							}

							break;

						case ETX:
							Log.d(DEBUG_TAG, "ETX");

							// ETX must be 0x03 and is folded into the LRC before the LRC byte is
							// compared.
							if (buffer[i] == 0x03) {
								lrc = (byte) (lrc ^ buffer[i]);

								hcp.setEtx(buffer[i]);
							} else {
								pkte = new PacketException("unPack ETX is wrong!");
								pkte.setErrorType(PacketError.UNPACKET_ETX_ERROR);
								throw pkte;
							}

							curUnpackState = PacketState.LRC;
							break;

						case LRC:
							Log.d(DEBUG_TAG, "LRC");

							if (buffer[i] == lrc) {
								hcp.setLrc(buffer[i]);
							} else {
								pkte = new PacketException("unPack LRC is wrong");
								pkte.setErrorType(PacketError.UNPACKET_LRC_ERROR);
								throw pkte;

							}
							
							curUnpackState = PacketState.STX;

							Log.e(DEBUG_TAG, "LENGTH:" + hcp.getBytes().length);

							// 内容依次为 PATH, TYPE, 6字节ID, 指令, 数据
							rd.setPath(hcp.getContext().get(0));
							rd.setType(hcp.getContext().get(1));
							byte[] idBytes = new byte[6];
							for (int j = 0; j < 6; j++) {
								idBytes[j] = hcp.getContext().get(2 + j);
							}
							rd.setID(idBytes);
							// Byte 8 is a single instruction byte, unlike the string instruction
							// in RequestData; bytes from 9 to the end are the data, kept as a
							// subList view of the content list.
							rd.setContIns(hcp.getContext().get(8));
							rd.setContData(hcp.getContext().subList(9, hcp.getContext().size()));

							return rd;
						}

						realReadData -= 1;
						i++;

					} // while 结束

				}

			}
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "IOException");
			throw e;
		}

	}

	//错误码的描述在Unpack方法中有使用到
	public enum PacketError {
		/**
		 * unpack tags its exceptions with the STX, LENGTH, ETX or LRC errors.
		 */
		PACKET_CONTENT_ERROR, 
		UNPACKET_STX_ERROR, 
		UNPACKET_LENGTH_ERROR, 
		UNPACKET_PATH_ERROR, 
		UNPACKET_TYPE_ERROR, 
		UNPACKET_ID_ERROR, 
		UNPACKET_LRC_ERROR, 
		UNPACKET_ETX_ERROR
	}

	// 状态机需要使用的状态
	private enum PacketState {
		/**
		 * Declared in wire order; unpack moves through them once per frame, and LRC sets the state
		 * back to STX.
		 */
		STX, LENGTH_HI, LENGTH_LO, PATH, TYPE, ID, CONT, ETX, LRC
	}
}
