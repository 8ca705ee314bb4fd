// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class ClosedFacilityException extends InvalidOperationException {
	private static final long serialVersionUID = 1L;

	public ClosedFacilityException(String message) {
		super(message);
	}

	public ClosedFacilityException(String message, Throwable cause) {
		super(message, cause);
	}
}
