// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class XMLMessageProducer {
	private final JCSMPSession session;
	private final JCSMPStreamingPublishEventHandler handler;
	private volatile boolean closed = false;

	XMLMessageProducer(JCSMPSession session, JCSMPStreamingPublishEventHandler handler) {
		this.session = session;
		this.handler = handler;
	}

	public void send(BytesXMLMessage message, Destination destination) throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("producer closed");
		}
		session.send(message, destination, handler);
	}

	/** Sends reply to the request's replyTo. */
	public void sendReply(BytesXMLMessage request, BytesXMLMessage reply) throws JCSMPException {
		if (request.getReplyTo() == null) {
			throw new InvalidOperationException("the request has no replyTo");
		}
		reply.setAsReplyMessage(true);
		send(reply, request.getReplyTo());
	}

	public void close() {
		closed = true;
	}
}
