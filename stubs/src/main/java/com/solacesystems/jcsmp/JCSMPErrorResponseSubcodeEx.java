// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** Subcodes of JCSMPErrorResponseException.getSubcodeEx. */
public final class JCSMPErrorResponseSubcodeEx {
	public static final int UNKNOWN_FLOW_NAME = 55;
}
