// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class SDTException extends JCSMPException {
	private static final long serialVersionUID = 1L;

	public SDTException(String message) {
		super(message);
	}

	public SDTException(String message, Throwable cause) {
		super(message, cause);
	}
}
