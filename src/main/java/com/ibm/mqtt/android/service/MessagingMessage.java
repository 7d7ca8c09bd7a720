package com.ibm.mqtt.android.service;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message with its destination, as MqttService builds it from JSON for publishing and as the
 * message store keeps it; a binary message is sent in chunks to the client's binary topic.
 */
public class MessagingMessage extends MqttMessage {
    private final String destinationName;
    private boolean binary = false;
    private long messageId;
    private int progress;

    public MessagingMessage(String destinationName, byte[] payload, int qos, boolean retained, boolean duplicate) {
        super(payload);
        this.destinationName = destinationName;
        this.setQos(qos);
        this.setRetained(retained);
        this.setDuplicate(duplicate);
    }

    public String getDestinationName() {
        return this.destinationName;
    }

    public boolean isBinary() {
        return this.binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /** The id and the chunks already sent, as the message store keeps them. */
    void setStored(long messageId, int progress) {
        this.messageId = messageId;
        this.progress = progress;
    }

    long getMessageId() {
        return this.messageId;
    }

    int getProgress() {
        return this.progress;
    }
}
