/*
 * Singleton that turns each POS command into a RequestData with a zeroed 6-byte ID, packs it, and
 * hands the bytes to BluetoothManager.exchangeData with itself as the callback. The command of the
 * last accepted exchange is kept in mCurIns, so onReceive can route the reply to the matching
 * delegate method; timeouts and errors go to onCommunicationError. setPosDelegate must be called
 * before any command, because every callback path dereferences mDelegate.
 */
package com.landicorp.android.haiercompos;

import android.content.Context;

/**
 * 海尔POS接口的实现(单例)：每条命令打成一个通信包经BluetoothManager发送，POS的应答按所发的命令回调给HaierComPosDelegate
 */
public class HaierComPos implements HaierComPosInterface, CommunicationCallBack {

	// 接收应答的超时时间(毫秒)，与BluetoothManager的缺省值相同
	private static final long RECV_TIMEOUT = 1500;

	/**
	 * Created lazily and without locking; the first Context passed wins, and later ones are
	 * ignored.
	 */
	private static HaierComPos mHaierComPos = null;

	private BluetoothManager mBtManager = null;
	private HaierComPosDelegate mDelegate = null;
	// 正在等待应答的命令
	private String mCurIns = null;

	private HaierComPos(Context ctx) {
		mBtManager = BluetoothManager.getInstance(ctx);
	}

	public static HaierComPos getInstance(Context ctx) {
		if (mHaierComPos == null) {
			mHaierComPos = new HaierComPos(ctx);
		}
		return mHaierComPos;
	}

	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static HaierComPos getInstance() {
		return mHaierComPos;
	}

	public int searchDevices(BluetoothSearchListener returnDevices) {
		return mBtManager.searchDevices(returnDevices);
	}

	public int connectDevice(String addr) {
		return mBtManager.openDevice(addr);
	}

	public void disconnectDevice() {
		mBtManager.closeResource();
	}

	public void setPosDelegate(HaierComPosDelegate data) {
		mDelegate = data;
	}

	public int Sale(String tradingSerialNO, String cardSerialNO) {
		return send(RequestDataFormat.SALE, tradingSerialNO, cardSerialNO);
	}

	public int Login() {
		return send(RequestDataFormat.LOGIN);
	}

	public int Void(String tradingSerialNO) {
		return send(RequestDataFormat.VOID, tradingSerialNO);
	}

	public int InQuery(String tradingNO) {
		return send(RequestDataFormat.INQUERY, tradingNO);
	}

	public int Settle() {
		return send(RequestDataFormat.SETTLE);
	}

	public int Refund(String tradingAmt, String tradingSerialNO, String cardSerialNO, String refundType) {
		return send(RequestDataFormat.REFUND, tradingAmt, tradingSerialNO, cardSerialNO, refundType);
	}

	/**
	 * 发送一条命令，返回exchangeData的结果码：0成功，-1正在处理指令，-2未连接设备
	 */
	private synchronized int send(String ins, String... args) {
		RequestData rd = new RequestData();
		// Every command carries the same six zero bytes as its ID.
		rd.setID(new byte[6]);
		rd.setContIns(ins);
		rd.setContData(args);
		int ret;
		try {
			ret = mBtManager.exchangeData(HaierComposPacket.pack(rd).getBytes(), RECV_TIMEOUT, this);
		} catch (Exception e) {
			// A packing or send exception goes to the delegate, and 0 is returned as for success,
			// while mCurIns keeps its previous value.
			mDelegate.onCommunicationError(ErrorResult.COMMUNICATION_ERROR_SEND_PACKET, e.getMessage());
			return 0;
		}
		// Only an accepted exchange records the command; a -1 or -2 result leaves the previous
		// command in place.
		if (ret == 0) {
			mCurIns = ins;
		}
		return ret;
	}

	/**
	 * data为应答的字节(PATH, TYPE, 6字节ID, 指令, 数据)，数据部分以文本交给回调
	 */
	public synchronized void onReceive(byte[] data) {
		// Byte 8 follows PATH, TYPE and the 6-byte ID (1 + 1 + 6), and any value other than ACK
		// counts as NAK. For example, a 12-byte reply yields a 3-character respCode from bytes 9
		// to 11, and a reply shorter than 9 bytes throws.
		POSReturnResult result = data[8] == ResponseDataFormat.ACK ? POSReturnResult.ACK : POSReturnResult.NAK;
		String respCode = new String(data, 9, data.length - 9);
		// mCurIns is not cleared after a reply, so a later reply routes to the same command again;
		// a reply with no recorded command is dropped.
		if (RequestDataFormat.LOGIN.equals(mCurIns)) {
			mDelegate.onLogin(result, data, respCode);
		} else if (RequestDataFormat.SALE.equals(mCurIns)) {
			mDelegate.onSale(result, data, respCode);
		} else if (RequestDataFormat.VOID.equals(mCurIns)) {
			mDelegate.onVoid(result, data, respCode);
		} else if (RequestDataFormat.REFUND.equals(mCurIns)) {
			mDelegate.onRefund(result, data, respCode);
		} else if (RequestDataFormat.SETTLE.equals(mCurIns)) {
			mDelegate.onSettle(result, data, respCode);
		} else if (RequestDataFormat.INQUERY.equals(mCurIns)) {
			mDelegate.onInQuery(result, data, respCode);
		}
	}

	public synchronized void onTimeout() {
		mDelegate.onCommunicationError(ErrorResult.COMMUNICATION_TIMEOUT, ResultCode.TRANS_ERROR_TIMEOUT_MESSAGE);
	}

	public synchronized void onError(int errorCode, String description) {
		// The byte-format and frame-format decode codes map to a receive-packet error; every other
		// code becomes a general communication error.
		mDelegate.onCommunicationError(errorCode == ResultCode.TRANS_DECODE_ERROR_BYTEFORMAT
				|| errorCode == ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT
				? ErrorResult.COMMUNICATION_ERROR_RECV_PACKET : ErrorResult.COMMUNICATION_ERROR, description);
	}
}
