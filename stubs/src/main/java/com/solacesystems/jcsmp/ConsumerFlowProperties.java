// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class ConsumerFlowProperties {
	private Queue endpoint;

	public Queue getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Queue endpoint) {
		this.endpoint = endpoint;
	}

	/** The stand-in broker sends a flow's messages without a window. */
	public void setTransportWindowSize(int size) {
	}

}
