/*
 * Keeps per-client records of arrived messages and outgoing publications, each keyed by the client
 * handle. The store methods return a string id, which the discard methods take. Publications are
 * also addressed by a long message id for removal and progress updates.
 */
package com.ibm.mqtt.android.service;

import java.util.Iterator;

public interface MessageStore {
	public String storeArrived(String clientHandle, MessagingMessage message);
	public void clearArrivedMessages(String clientHandle);
	public boolean discardArrived(String clientHandle, String id);
	public Iterator<MessagingMessage> getAllArrivedMessages(String clientHandle);	
	
	public String storePublication(String clientHandle, MessagingMessage message);
	public void removePublication(String clientHandle, long messageId);
	public void clearPublications(String clientHandle);
	public boolean discardPublication(String clientHandle, String id);
	public void updatePublicationProgress(String clientHandle, long messageId, int progress);
	public Iterator<MessagingMessage> getAllPublications(String clientHandle);
	
}
