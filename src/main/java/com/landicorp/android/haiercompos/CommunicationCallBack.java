package com.landicorp.android.haiercompos;

/**
 * Receives the outcome of one exchange: an error code with text, a timeout, or the message bytes.
 */
public interface CommunicationCallBack {
	/**
	 * 通信返回错误时回调
	 * @param errorCode
	 * @param description
	 */
	public void onError(int errorCode, String description);
	/**
	 * 通信超时时回调
	 */
	public void onTimeout();
	/**
	 * 通信返回正确消息时回调
	 * @param data
	 */
    public void onReceive(byte[] data);
}
