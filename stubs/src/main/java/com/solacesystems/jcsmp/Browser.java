// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.util.Iterator;
import java.util.List;

/** The queue's messages at the time it was created, in order, without taking them. */
public class Browser {
	private final Iterator<BytesXMLMessage> messages;

	Browser(List<BytesXMLMessage> messages) {
		this.messages = messages.iterator();
	}

	public BytesXMLMessage getNext(int timeoutInMillis) throws JCSMPException {
		return messages.hasNext() ? messages.next() : null;
	}

	public void close() {
	}
}
