// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

public class JCSMPChannelProperties {
	private int reconnectRetries = 3;
	private int reconnectRetryWaitInMillis = 3000;

	/** The stand-in sends everything uncompressed. */
	public void setCompressionLevel(int level) {
	}

	public int getReconnectRetries() {
		return reconnectRetries;
	}

	public void setReconnectRetries(int reconnectRetries) {
		this.reconnectRetries = reconnectRetries;
	}

	public int getReconnectRetryWaitInMillis() {
		return reconnectRetryWaitInMillis;
	}

	public void setReconnectRetryWaitInMillis(int reconnectRetryWaitInMillis) {
		this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
	}
}
