/*
 * Frames binary messages for sending, possibly split into chunks, and on receipt routes their
 * bytes into files through the static message store. generateChunkPackage writes a header flag
 * byte, an optional long id, optional metadata and then the payload. parseChunkPackage reads these
 * back and decides whether the data starts a chunked message, is a single message or continues
 * one. It gets the matching packet from the store, appends the remaining bytes to its stream and
 * hands it back to the store once all packets have arrived. setChunkMessageStore must be called
 * before any parsing.
 */
package com.ibm.mqtt.chunk.util;

import com.ibm.mqtt.chunk.store.IChunkMessageStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A binary message, possibly sent in chunks.
 * 
 * The header byte is a set of flags:
 *   1 = metadata (JSON, written with writeUTF) is present
 *   2 = message id (long) is present
 *   4 = first packet of a chunked message
 */
public class BinaryPacket {
	
	/**
	 * Shared by every parse call and dereferenced without a check, so it must be set first.
	 */
	public static IChunkMessageStore messageStore = null; 
	
	/**
	 * The -1 values mean the field has not been set; the store fills these when it creates the
	 * packet.
	 */
	private long messageId = -1;
	private int receivePacket = -1;
	private int packetCount = -1;
	private long size = -1;
	private JSONObject metadata= null;
	private int chunkSize = -1;
	private FileOutputStream outputStream = null;
	
	private String filename;
	private String absoluteFilePath;

	/**
	 * Writes header, message id (for chunks), metadata (for the first packet) and payload
	 * into the given stream.
	 * 
	 * @param msgid message id, written only for chunked messages
	 * @param payload
	 * @param count number of payload bytes to write
	 * @param metadata metadata of the first packet, or null for following chunks
	 * @return the content of outputBufferStream
	 * @throws IOException 
	 */
	public static byte[] generateChunkPackage(long msgid, byte[] payload, int count, JSONObject metadata, ByteArrayOutputStream outputBufferStream) throws IOException{
		DataOutputStream datastream = new DataOutputStream(outputBufferStream);
		byte header;
		boolean isFirstPackage = false;
		boolean isChunk = true;
		
		if(metadata != null){
			isFirstPackage = true;
			header = (byte)1;
			// check if it is a chunk payload
			int chunkSize;
			long size;
			try {
				chunkSize = metadata.getInt(MqttConstant.METADATA_CHUNK);
				size = metadata.getLong(MqttConstant.METADATA_SIZE);
			} catch (JSONException e) {
				throw new IllegalArgumentException("metadata should contain both chunk and size field.", e);
			}
			// Only a message larger than chunk KB is chunked. With chunk 64 and size 100000, 65536
			// < 100000, so the header gets bits 1, 2 and 4 (value 7). With size 50000 the header
			// stays 1 and no id is written.
			if(chunkSize*1024 < size){
				header = (byte)(header | 3 | 4);
				
			} else {
				isChunk = false;
			}
		}else {
			// A following chunk carries only flag 2; isChunk stays true so its id is written, but
			// no metadata is.
			header = (byte)2;
		}
		
		datastream.writeByte(header);
		
		if(isChunk){
			datastream.writeLong(msgid);
		}
		
		if(isFirstPackage){
			String jsonObj = metadata.toString();
			// writeUTF adds a two-byte length prefix, so the encoded metadata must fit in 65535
			// bytes.
			datastream.writeUTF(jsonObj);
		}
		
		datastream.write(payload, 0, count);
		
		// Returns everything in the buffer, including any bytes the caller's stream already held.
		return outputBufferStream.toByteArray();
	}
	
	public static BinaryPacket parseChunkPackage(byte[] payload) throws IOException{
		boolean isChunk = false;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
		
		DataInputStream dataInputStream = new DataInputStream(inputStream); 
		// Reads straight from the byte stream; an empty payload reads -1, which sets all flags, so
		// readLong then fails with BinaryPacketException.
		byte header = (byte)inputStream.read();
		
		long messageId = -1;
		if((header & 2) > 0){
			try {
				messageId = dataInputStream.readLong();
				isChunk = true;
			} catch (IOException e) {
				throw new BinaryPacketException("Message Id is not existed for this chunk packet.", e);
			}
		}
		JSONObject metadata = null;
		if((header & 1) > 0){
			try {
				String str = dataInputStream.readUTF();
				metadata = new JSONObject(str);
			} catch (IOException e) {
				throw new BinaryPacketException("Corrupted metadata.", e);
			} catch (JSONException e) {
				throw new BinaryPacketException("Corrupted metadata.", e);
			}
		}
		
		BinaryPacket p = null;
		// Id plus metadata starts a chunked message, metadata alone is a single message, and an id
		// alone continues a cached message. A header with neither flag falls through to the
		// IllegalStateException.
		if(isNewChunkPacket(isChunk, metadata)
			|| isSingleBinaryPacket(isChunk, metadata)){
			if(isChunk){
				p = messageStore.createNewPacket(messageId, metadata);
				// The store does not record the id on the packet, and closePacket removes cache
				// entries by getMessageId, so it is set here.
				p.setMessageId(messageId);
			}else{
				p = messageStore.createNewPacket(metadata);
			}
		} else {
			if(messageId == -1){
				throw new IllegalStateException("S");
			}else{
				p = messageStore.get(messageId);
			}
		}
		
		// Locking the packet serialises writes and count updates for chunks of one message parsed
		// on different threads. Chunks carry no sequence number, so bytes land in the order they
		// are parsed.
		synchronized(p){
			byte[] buffer = new byte[1024*10];
			int tmp = 0;
			while( (tmp = dataInputStream.read(buffer)) != -1) {
				p.outputStream.write(buffer, 0, tmp);
			} 
			
			// With packetCount 3, the third parsed chunk makes the remaining count 0 and closes
			// the packet through the store.
			p.receivePacket++;
			if(p.isReady()){
				messageStore.closePacket(p);
			}
		}
		return p;
	}
	
	public static void setChunkMessageStore(IChunkMessageStore chunkMessageStore) {
		messageStore = chunkMessageStore;
	}
	
	private static boolean isNewChunkPacket(boolean isChunk,
			JSONObject metadata) {
		return isChunk && metadata != null;
	}

	private static boolean isSingleBinaryPacket(boolean isChunk, JSONObject metadata) {
		return !isChunk && metadata != null;
	}

	public boolean isReady(){
		return getRemainingPacket() == 0;
	}
	
	/**
	 * Decided by the expected packet count, not by the header flags, so a message sent whole
	 * reports false.
	 */
	public boolean isChunk() {
		return getPacketCount() > 1;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public int getRemainingPacket() {
		return packetCount - receivePacket;
	}

	public int getReceivePacket() {
		return receivePacket;
	}
	
	public JSONObject getMetadata() {
		return metadata;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public FileOutputStream getOutputStream() {
		return outputStream;
	}
	
	public void setOutputStream(FileOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setReceivePacket(int receivePacket) {
		this.receivePacket = receivePacket;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public void setPacketCount(int packetCount) {
		this.packetCount = packetCount;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + chunkSize;
		result = prime * result + ((filename == null) ? 0 : filename.hashCode());
		result = prime * result + ((metadata != null)?metadata.hashCode():0);
		result = prime * result + packetCount;
		// Folds the 64-bit size into an int by XOR of its high and low halves.
		result = prime * result + (int) (size ^ (size >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinaryPacket other = (BinaryPacket) obj;
		if (chunkSize != other.chunkSize)
			return false;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		if (metadata == null) {
			if (other.metadata != null)
				return false;
		} else if (!metadata.equals(other.metadata))
			return false;
		if (packetCount != other.packetCount)
			return false;
		if (size != other.size)
			return false;
		return true;
	}

	public String getAbsoluteFilePath() {
		return absoluteFilePath;
	}

	public void setAbsoluteFilePath(String absoluteFilePath) {
		this.absoluteFilePath = absoluteFilePath;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	
	
}
