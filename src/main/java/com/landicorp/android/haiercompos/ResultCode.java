/*
 * Pairs a numeric result code with a text message; the constants give each code and its message,
 * and autoDespriction picks the message for a code.
 */
package com.landicorp.android.haiercompos;

public class ResultCode {
	public static final int TRANS_SUCCESS = 0;
	/**
	 * Protected, so visible only within this package and to subclasses.
	 */
	protected static final int TRANS_ERROR_NOT_OVER = 1;
	protected static final String TRANS_ERROR_NOT_OVER_MESSAGE= "Parse the wave data isn't over!";


	/**
	 * The codes are not contiguous: 2 to 4, 9, 10 and 12 to 19 have no constant here.
	 */
	public static final int TRANS_ERROR_TIMEOUT = 5;
	public static final String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	public static final int TRANS_DECODE_ERROR_BYTEFORMAT = 6;
	public static final String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";

	public static final int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;
	public static final String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";

	public static final int TRANS_ERROR_UNKNOWN = 8;
	public static final String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeAudioResource and open device again.";

	public static final int TRANS_EXCHANGE_ERROR_STATE = 11;
	public static final String TRANS_EXCHANGE_ERROR_STATE_MESSAGE ="Exchage state error,prompt send command again.";

	public static final int TRANS_ERROR_BLUETOOTH_DISCONNECTED  = 20;
	public static final String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";
	/**
	 * Set together by the constructor; each setter changes one of the two fields alone.
	 */
	private int Code;
	private String CodeDespriction;
	
	public ResultCode(int Code,String CodeDespriction){
		this.Code=Code;
		this.CodeDespriction=CodeDespriction;
	}
	
	public int getCode() {
		return Code;
	}
	public void setCode(int code) {
		Code = code;
	}
	public String getCodeDespriction() {
		return CodeDespriction;
	}
	public void setCodeDespriction(String codeDespriction) {
		CodeDespriction = codeDespriction;
	}

	/**
	 * Looks up the message for the given code and stores only the description; the Code field
	 * keeps its value, so passing a code other than the stored one leaves the two mismatched.
	 */
	public void autoDespriction(int Code){
		switch(Code){
			case TRANS_ERROR_NOT_OVER:
				this.setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
				break;
			case TRANS_ERROR_TIMEOUT:
				this.setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
				break;
			case TRANS_DECODE_ERROR_BYTEFORMAT:
				this.setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
				break;
			case TRANS_DECODE_ERROR_FRAMEFORMAT:
				this.setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
				break;
			case TRANS_EXCHANGE_ERROR_STATE:
				this.setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
				break;
			case TRANS_ERROR_BLUETOOTH_DISCONNECTED:
				this.setCodeDespriction(TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
				break;
			// Any code without a case, such as 0 or 99, gets the unknown-error message.
			default:
				this.setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
				break;
		}
	}
}
