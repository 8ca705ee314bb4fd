// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** Gets back the correlation key of each guaranteed message the broker has taken. */
public interface JCSMPStreamingPublishCorrelatingEventHandler extends JCSMPStreamingPublishEventHandler {
	void responseReceivedEx(Object key);

	void handleErrorEx(Object key, JCSMPException cause, long timestamp);
}
