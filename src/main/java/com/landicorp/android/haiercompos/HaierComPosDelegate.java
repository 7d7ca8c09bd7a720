package com.landicorp.android.haiercompos;

/**
 * Each POS command has its own result method, and result is ACK or NAK. For the command methods
 * the data is the reply bytes and respCode is a string code. Transport failures are reported
 * through onCommunicationError with an ErrorResult.
 */
public interface HaierComPosDelegate {
	/**
	 * POS通信通过回调确认SALE命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
	public void onSale(HaierComPosInterface.POSReturnResult result,byte[] data,String respCode);
	
	/**
	 * POS通信通过回调确认LOGIN命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
    public void onLogin(HaierComPosInterface.POSReturnResult result,byte[] data,String respCode);
	
	/**
	 * POS通信通过回调确认VOID命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
    public void onVoid(HaierComPosInterface.POSReturnResult result,byte[] data, String respCode);
	
	/**
	 * POS通信通过回调确认INQUERY命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
    public void onInQuery(HaierComPosInterface.POSReturnResult result,byte[] data, String respCode);
	
	/**
	 * POS通信通过回调确认SETTLE命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
    public void onSettle(HaierComPosInterface.POSReturnResult result,byte[] data, String respCode);
	
	/**
	 * POS通信通过回调确认REFUND命令执行结果。
	 * @param result
	 * @param data
	 * @param respCode
	 */
    public void onRefund(HaierComPosInterface.POSReturnResult result,byte[] data, String respCode);
	
	/**
	 * 通信过程中的ERROR和TIMEOUT
	 * @param result
	 * @param resultString
	 */
    public void  onCommunicationError(HaierComPosInterface.ErrorResult result,String resultString);
}
