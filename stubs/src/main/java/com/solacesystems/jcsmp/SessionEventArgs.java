// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class SessionEventArgs {
	private final String info;

	public SessionEventArgs(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return info;
	}
}
