// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class FlowEventArgs {
	private final String info;

	public FlowEventArgs(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return info;
	}
}
