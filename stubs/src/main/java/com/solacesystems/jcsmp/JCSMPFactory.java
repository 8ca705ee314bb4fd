// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.util.UUID;

public class JCSMPFactory {
	private static final JCSMPFactory INSTANCE = new JCSMPFactory();

	private final Context defaultContext = new Context();

	public static JCSMPFactory onlyInstance() {
		return INSTANCE;
	}

	public Topic createTopic(String name) {
		return new Topic(name);
	}

	public Queue createQueue(String name) {
		return new Queue(name);
	}

	/**
	 * Always builds a BytesXMLMessage, so asking for any other message type fails the cast, unlike
	 * JCSMP.
	 */
	public <T> T createMessage(Class<T> type) {
		return type.cast(new BytesXMLMessage());
	}

	public SDTMap createMap() {
		return new SDTMap();
	}

	public Context getDefaultContext() {
		return defaultContext;
	}

	public String createUniqueName(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	public JCSMPSession createSession(JCSMPProperties properties, Context context, SessionEventHandler handler)
			throws InvalidPropertiesException {
		String host = (String) properties.getProperty(JCSMPProperties.HOST);
		if (host == null || host.indexOf(':') < 0) {
			throw new InvalidPropertiesException("host must be ip:port, got " + host);
		}
		JCSMPSession session = new JCSMPSession(properties, handler);
		if (context != null) {
			context.add(session);
		}
		return session;
	}
}
