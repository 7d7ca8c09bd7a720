/*
 * Default broker URL, topic and size value, plus the metadata JSON keys read by the packet framing
 * and the store.
 */
package com.ibm.mqtt.chunk.util;

public class MqttConstant {
	
	public static String SERVER_URL = "tcp://localhost:1883";
	public static String BINARY_TOPIC = "mqtt/chunkMessage";
	public static int SIZE = 100;
	
	public static String METADATA_SIZE = "size";
	public static String METADATA_CHUNK = "chunk";
	public static String METADATA_NAME = "name";
}
