// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** Hands the session's topic messages to its listener once started. */
public class XMLMessageConsumer {
	private final XMLMessageListener listener;
	private volatile boolean started = false;

	XMLMessageConsumer(XMLMessageListener listener) {
		this.listener = listener;
	}

	public void start() throws JCSMPException {
		started = true;
	}

	public void close() {
		started = false;
	}

	void deliver(BytesXMLMessage message) {
		if (started && listener != null) {
			listener.onReceive(message);
		}
	}
}
