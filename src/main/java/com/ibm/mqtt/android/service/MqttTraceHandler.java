package com.ibm.mqtt.android.service;

/**
 * Trace handler for the MQTT service.
 */
public interface MqttTraceHandler {
	/**
	 * Trace debugging information
	 * @param tag identifier for the source of the trace 
	 * @param message the text to trace
	 */
	void traceDebug(String tag, String message);
	
	/**
	 * Trace error information
	 * @param tag identifier for the source of the trace 
	 * @param message the text to trace
	 */
	void traceError(String tag, String message);
	
	/**
	 * Trace an exception
	 * @param tag identifier for the source of the trace 
	 * @param message the text to trace
	 * @param e the exception being traced
	 */
	void traceException(String tag, String message, Exception e);
}
