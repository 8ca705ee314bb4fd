// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** An error the broker answered with; subcode tells which. */
public class JCSMPErrorResponseException extends JCSMPException {
	private static final long serialVersionUID = 1L;

	private final int subcode;

	public JCSMPErrorResponseException(String message, int subcode) {
		super(message);
		this.subcode = subcode;
	}

	public int getSubcodeEx() {
		return subcode;
	}
}
