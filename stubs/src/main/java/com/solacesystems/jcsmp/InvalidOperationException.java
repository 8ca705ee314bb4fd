// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class InvalidOperationException extends JCSMPException {
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message) {
		super(message);
	}

	public InvalidOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
