// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;

/**
 * A message: content and attachment bytes, properties and delivery settings. It travels to the
 * stand-in broker as it is; one that came from a queue flow knows where to send its ack.
 */
public class BytesXMLMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] content = new byte[0];
	private byte[] attachment;
	private SDTMap properties;
	private Destination destination;
	private Destination replyTo;
	private String correlationId;
	private DeliveryMode deliveryMode = DeliveryMode.DIRECT;
	private long timeToLive;
	private transient Object correlationKey;
	private transient FlowReceiver flow;
	private transient long spoolId;

	public void writeBytes(byte[] data) {
		content = data.clone();
	}

	public int getContentLength() {
		return content.length;
	}

	public int readContentBytes(byte[] buffer) {
		int length = Math.min(buffer.length, content.length);
		System.arraycopy(content, 0, buffer, 0, length);
		return length;
	}

	public void writeAttachment(byte[] data) {
		attachment = data.clone();
	}

	public boolean hasAttachment() {
		return attachment != null;
	}

	public int getAttachmentContentLength() {
		return attachment == null ? 0 : attachment.length;
	}

	public int readAttachmentBytes(byte[] buffer) {
		int length = Math.min(buffer.length, getAttachmentContentLength());
		if (length > 0) {
			System.arraycopy(attachment, 0, buffer, 0, length);
		}
		return length;
	}

	public SDTMap getProperties() {
		return properties;
	}

	public void setProperties(SDTMap properties) {
		this.properties = properties;
	}

	public Destination getDestination() {
		return destination;
	}

	void setDestination(Destination destination) {
		this.destination = destination;
	}

	public Destination getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(Destination replyTo) {
		this.replyTo = replyTo;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public Object getCorrelationKey() {
		return correlationKey;
	}

	public void setCorrelationKey(Object correlationKey) {
		this.correlationKey = correlationKey;
	}

	public DeliveryMode getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(DeliveryMode deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setDMQEligible(boolean eligible) {
	}

	/** Replies travel like any other message here. */
	public void setAsReplyMessage(boolean replyMessage) {
	}

	void setSpool(FlowReceiver flow, long spoolId) {
		this.flow = flow;
		this.spoolId = spoolId;
	}

	/** Takes the message off its queue; a message that came from no queue has nothing to ack. */
	public void ackMessage() {
		if (flow != null) {
			flow.ack(spoolId);
		}
	}
}
