/*
 * Single-byte reply codes: 0x06 positive and 0x15 negative acknowledgement.
 */
package com.landicorp.android.haiercompos;

public class ResponseDataFormat {

	//肯定应答
	public static final byte ACK = 0x06;
	//否定应答
	public static final byte NAK = 0x15;
}
