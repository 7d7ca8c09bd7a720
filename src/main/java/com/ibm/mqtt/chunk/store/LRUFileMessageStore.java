/*
 * Writes incoming binary messages to files in one destination folder and keeps each chunked
 * message in a map by id until all its chunks have arrived. For a chunked message,
 * createNewPacket(messageId, metadata) works out how many packets to expect, opens a file named
 * after the id and caches the packet. For a single message, createNewPacket(metadata) opens a file
 * under the metadata name and does not cache it. closePacket closes the stream and renames a
 * finished multi-chunk file to its metadata name. Every metadata name is checked to stay inside
 * the folder.
 */
package com.ibm.mqtt.chunk.store;

import com.ibm.mqtt.chunk.util.BinaryPacket;
import com.ibm.mqtt.chunk.util.BinaryPacketException;
import com.ibm.mqtt.chunk.util.MqttConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LRUFileMessageStore implements IChunkMessageStore {

	/**
	 * Insertion-ordered map, synchronized because chunks may arrive on several threads. A packet
	 * stays here from its first chunk until closePacket.
	 */
	private Map<Long, BinaryPacket> cache = Collections.synchronizedMap(new LinkedHashMap<Long, BinaryPacket>());

	private String destinationFolder = null;

	/**
	 * mkdir only creates the last path element, and its result is not checked, so a folder that
	 * cannot be made only shows up later when a file is created in it.
	 */
	public LRUFileMessageStore(String dest) {
		this.destinationFolder = dest;
		File folder = new File(dest);
		if(!folder.isDirectory()){
			folder.mkdir();
		}
	}
	
	@Override
	public BinaryPacket get(long messageId) {
		BinaryPacket p = cache.get(messageId);
		if(p == null){
			throw new RuntimeException(messageId + " is not found.");
		}
		return p;
	}

	@Override
	public BinaryPacket createNewPacket(long messageId, JSONObject metadata) throws BinaryPacketException{
		// A first chunk delivered again leaves the packet being received as it is.
		if(cache.containsKey(messageId)){
			throw new BinaryPacketException(String.format("Message Id(%s) is already being received.", messageId));
		}
		BinaryPacket p = _createNewPacket(metadata);
		try {
			int chunkSize = metadata.getInt(MqttConstant.METADATA_CHUNK);
			long size = metadata.getLong(MqttConstant.METADATA_SIZE);
			p.setChunkSize(chunkSize);
			p.setSize(size);
			// Chunk size is in KB, so size 2500000 with chunk 1 gives 2500000 / 1024 = 2441.4,
			// rounded up to 2442 packets.
			int packetCount = (int)Math.ceil((double)size/(chunkSize * 1024));
			p.setPacketCount(packetCount);
			p.setFilename(Long.toString(messageId));
			String path = destinationFolder + "/" + p.getFilename();
			File file = new File(path);

			// An existing file with this id name is only reported; the FileOutputStream below then
			// truncates and reuses it.
			if(!file.createNewFile()){
				System.out.println(String.format("Message Id(%s) conflict.", p.getFilename()));
			}
			p.setOutputStream(new FileOutputStream(file));
		} catch (JSONException e) {
			throw new BinaryPacketException("", e);
		} catch (IOException e) {
			throw new BinaryPacketException("", e);
		}
		
		// Cached only once the file is open, so any exception above leaves no entry behind.
		cache.put(messageId, p);
		
		return p;
	}
	
	/**
	 * A message that is not chunked gets packetCount 1 and no message id, so it is complete after
	 * the first write and is never looked up by id.
	 */
	@Override
	public BinaryPacket createNewPacket(JSONObject metadata) throws BinaryPacketException {
		BinaryPacket p = _createNewPacket(metadata);
		// don't chunk
		p.setPacketCount(1);
		try {
			String name = metadata.getString(MqttConstant.METADATA_NAME);
			File file = createFile(name);
			p.setFilename(file.getName());
			p.setOutputStream(new FileOutputStream(file));
			
			p.setAbsoluteFilePath(file.getAbsolutePath());
		} catch (JSONException e) {
			throw new BinaryPacketException("name field is not found.", e);
		} catch (IOException e) {
			throw new BinaryPacketException("", e);
		}
		return p;
	}
	
	/**
	 * Tries the plain name first, then a time-stamped one, for example "photo.jpg" then
	 * "photo_<millis>.jpg"; a second failure throws.
	 */
	private File createFile(String name) throws BinaryPacketException, IOException{
		File file = resolveFile(name);

		if(!file.createNewFile()){
			String newName = addCurrentTimeMillis(name);
			
			file = resolveFile(newName);
			
			if(!file.createNewFile()){
				throw new BinaryPacketException("Cannot create file. Should never happen.");
			}
		}
		return file;
	}

	/**
	 * Compares canonical paths, so a name such as "../x" that resolves outside the folder is
	 * rejected. The trailing separator on the prefix stops a sibling folder such as "in2" from
	 * matching "in".
	 */
	private File resolveFile(String name) throws IOException {
		String basePath = new File(destinationFolder + "/").getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File file = new File(destinationFolder + "/" + name);
		if(!file.getCanonicalPath().startsWith(prefix)){
			throw new BinaryPacketException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Creates an empty packet holding the given metadata, with no packet received yet.
	 */
	public BinaryPacket _createNewPacket(JSONObject metadata) {
		BinaryPacket p = new BinaryPacket();
		p.setMetadata(metadata);
		// Starts at 0 rather than the field's -1, so getRemainingPacket equals packetCount until
		// parseChunkPackage counts the first packet.
		p.setReceivePacket(0);
		return p;
	}
	
	@Override
	public void close() {
		
	}

	/**
	 * Single packets keep message id -1, so this removal only affects chunked messages; stream
	 * errors are printed, not thrown.
	 */
	@Override
	public void closePacket(BinaryPacket p) {
		cache.remove(p.getMessageId());
		FileOutputStream stream = p.getOutputStream();
		if(stream != null){
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(p.getPacketCount() > 1){
			File file = new File(destinationFolder + "/" + p.getFilename());
			// Only multi-chunk files are handled here, since they were written under their id name
			// and still need their metadata name.
			if(!file.exists()){
				throw new RuntimeException("File [" + file.getAbsolutePath() + "] is not existed.");
			}
			JSONObject metaObject = p.getMetadata();
			try {
				String name = metaObject.getString(MqttConstant.METADATA_NAME);
				File renameToFile = resolveFile(name);
				// if the name already exists, append the current time to it.
				if(renameToFile.exists()) {
					name = addCurrentTimeMillis(name);
					renameToFile = resolveFile(name);
				}
				// If the rename fails, the packet keeps the file under its id name.
				if(!file.renameTo(renameToFile)){
					renameToFile = file;
					name = file.getName();
				}
				p.setFilename(name);
				p.setAbsoluteFilePath(renameToFile.getAbsolutePath());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
	}

	/**
	 * Inserts "_" and the current millis before the last dot, for example "report.tar.gz" becomes
	 * "report.tar_<millis>.gz" and "README" becomes "README_<millis>".
	 */
	private String addCurrentTimeMillis(String name) {
		int lastIndexOfdot = name.lastIndexOf('.');
		String newName;
		if(lastIndexOfdot == -1){
			newName = name + "_" + System.currentTimeMillis();
		}else{
			newName = String.format("%s_%s%s", name.substring(0,lastIndexOfdot), System.currentTimeMillis(), name.substring(lastIndexOfdot));
		}
		return newName;
	}
}
