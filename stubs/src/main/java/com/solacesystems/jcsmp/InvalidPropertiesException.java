// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class InvalidPropertiesException extends JCSMPException {
	private static final long serialVersionUID = 1L;

	public InvalidPropertiesException(String message) {
		super(message);
	}

	public InvalidPropertiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
