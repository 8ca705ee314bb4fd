// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class JCSMPTransportException extends JCSMPException {
	private static final long serialVersionUID = 1L;

	public JCSMPTransportException(String message) {
		super(message);
	}

	public JCSMPTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
