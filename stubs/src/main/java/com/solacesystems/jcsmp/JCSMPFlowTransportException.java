// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class JCSMPFlowTransportException extends JCSMPTransportException {
	private static final long serialVersionUID = 1L;

	public JCSMPFlowTransportException(String message) {
		super(message);
	}

	public JCSMPFlowTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
