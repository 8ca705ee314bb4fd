// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** Told before each reconnect try (false stops trying) and once the session is back. */
public interface JCSMPReconnectEventHandler {
	boolean preReconnect() throws JCSMPException;

	void postReconnect() throws JCSMPException;
}
