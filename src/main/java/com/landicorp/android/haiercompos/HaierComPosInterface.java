package com.landicorp.android.haiercompos;

/**
* 接口命令操作POS的结果：ACK 成功， NAK 失败
* POS通信通过回调确认命令执行结果。
* 0x06  Operation Success
* 0x15  Operation Failed
*/

public interface HaierComPosInterface {
	
	//共包括5种POS端检错情况:
	//1 通信超时; 
	//2 发送通信数据错误; 
	//3 接收通信数据错误; 
	//4 检测POS是否存在，未收到回复;
	//5 通信错误。
	enum ErrorResult{
		/**
		 * Order matches the five cases listed above.
		 */
		COMMUNICATION_TIMEOUT,
		COMMUNICATION_ERROR_SEND_PACKET,
        COMMUNICATION_ERROR_RECV_PACKET,
        COMMUNICATION_ERROR_TEST_NOT_RESPONSE,
        COMMUNICATION_ERROR
	};
	
	//共包括POS Ack或Nak两种情况
	enum POSReturnResult{
		/**
		 * ACK matches the byte 0x06 and NAK matches 0x15, as in ResponseDataFormat.
		 */
		ACK,
		NAK
	};
	
	/**
	 * 提供的搜索设备的接口
	 * @param returnDevices
	 * @return 结果码
	 */
	int searchDevices(BluetoothSearchListener returnDevices);
	
	/**
	 * 提供的设备连接的接口
	 * @param addr
	 * @return
	 */
	int connectDevice(String addr);
	
	/**
	 * 提供的断开设备连接的接口
	 */
	void disconnectDevice();
	
	/**
	 * 设置回调结果
	 * @param data
	 */
	 void setPosDelegate(HaierComPosDelegate data);
	 
	 /**
	 * POS消费
	 */
	int Sale(String tradingSerialNO,String cardSerialNO);

	/**
	 * POS登录
	 */
    int Login();
    
    /**
     * POS撤销
	 */
    int Void(String tradingSerialNO);
 
    /**
	 * POS查询
	 */
    int InQuery(String tradingNO);
    
    /**
     * POS结算
	 */
    int Settle();
    
    /**
	 * POS退货
     */
    int Refund(String tradingAmt, String tradingSerialNO,String cardSerialNO,String refundType);
}
