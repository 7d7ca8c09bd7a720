/*
 * Checked exception for framing failures; unpack sets errorType, while exceptions thrown by pack
 * leave it null.
 */
package com.landicorp.android.haiercompos;

public class PacketException extends Exception {
	
	private HaierComposPacket.PacketError errorType;
	
	public HaierComposPacket.PacketError getErrorType() {
		return errorType;
	}

	public void setErrorType(HaierComposPacket.PacketError errorType) {
		this.errorType = errorType;
	}

	public PacketException()
	{
		
	}
	
	public PacketException(String detailMessage)
	{
		super(detailMessage);
		
	}

}
