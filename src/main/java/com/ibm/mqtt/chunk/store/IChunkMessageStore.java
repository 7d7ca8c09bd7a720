package com.ibm.mqtt.chunk.store;

import com.ibm.mqtt.chunk.util.BinaryPacket;
import com.ibm.mqtt.chunk.util.BinaryPacketException;

import org.json.JSONObject;

/**
 * Keeps packets that are being received and gives access to them by message id.
 */
public interface IChunkMessageStore {
	void close();
	/**
	 * Creates a packet for a chunked message, kept under its message id.
	 * @param messageId id of the chunked message
	 * @param metadata metadata of the message
	 * @throws BinaryPacketException 
	 */
	BinaryPacket createNewPacket(long messageId, JSONObject metadata) throws BinaryPacketException;
	
	/**
	 * Creates a packet for a message sent in one piece, with no message id.
	 */
	BinaryPacket createNewPacket(JSONObject metadata) throws BinaryPacketException;
	
	void closePacket(BinaryPacket p);
	
	BinaryPacket get(long id);
}
