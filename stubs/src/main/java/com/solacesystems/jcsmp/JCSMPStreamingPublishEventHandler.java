// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public interface JCSMPStreamingPublishEventHandler {
	void handleError(String messageID, JCSMPException cause, long timestamp);

	void responseReceived(String messageID);
}
