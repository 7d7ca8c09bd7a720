/*
 * IOException subtype for malformed packets and store failures; it keeps its message in its own
 * field so toString can show it.
 */
package com.ibm.mqtt.chunk.util;

import java.io.IOException;

public class BinaryPacketException extends IOException{

	private static final long serialVersionUID = -666305961552355696L;
	private String message;
	
	public BinaryPacketException(String message, Throwable cause){
		super(message, cause);
		this.message = message;
	}

	public BinaryPacketException(String string) {
		super(string);
		this.message = string;
	}

	@Override
	public String toString() {
		return "BinaryPacketException [message=" + message + "]";
	}
	
}
