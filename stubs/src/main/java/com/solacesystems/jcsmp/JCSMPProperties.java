// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.util.HashMap;
import java.util.Map;

/** Session settings by name. The stand-in reads HOST, CLIENT_NAME and CLIENT_CHANNEL_PROPERTIES. */
public class JCSMPProperties {
	public static final String HOST = "host";
	public static final String USERNAME = "username";
	public static final String VPN_NAME = "vpn_name";
	public static final String PASSWORD = "password";
	public static final String REAPPLY_SUBSCRIPTIONS = "reapply_subscriptions";
	public static final String SSL_VALIDATE_CERTIFICATE = "ssl_validate_certificate";
	public static final String PUB_ACK_WINDOW_SIZE = "pub_ack_window_size";
	public static final String MESSAGE_ACK_MODE = "message_ack_mode";
	public static final String SUPPORTED_MESSAGE_ACK_CLIENT = "client_ack";
	public static final String CLIENT_NAME = "client_name";
	public static final String MESSAGE_CALLBACK_ON_REACTOR = "message_callback_on_reactor";
	public static final String GENERATE_SEND_TIMESTAMPS = "generate_send_timestamps";
	public static final String GENERATE_RCV_TIMESTAMPS = "generate_rcv_timestamps";
	public static final String CLIENT_CHANNEL_PROPERTIES = "client_channel_properties";
	public static final String P2PINBOX_IN_USE = "p2pinbox_in_use";
	public static final String SUB_ACK_TIME = "sub_ack_time";

	private final Map<String, Object> values = new HashMap<String, Object>();

	public JCSMPProperties() {
		values.put(CLIENT_CHANNEL_PROPERTIES, new JCSMPChannelProperties());
	}

	/**
	 * Unset names read null in this stub, whereas JCSMP properties give a default for most
	 * settings.
	 */
	public Object getProperty(String name) {
		return values.get(name);
	}

	public void setProperty(String name, Object value) {
		values.put(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		values.put(name, value);
	}
}
