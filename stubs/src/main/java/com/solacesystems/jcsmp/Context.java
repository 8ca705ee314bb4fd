// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.util.ArrayList;
import java.util.List;

/** Groups sessions; destroy() closes them all. */
public class Context {
	private final List<JCSMPSession> sessions = new ArrayList<JCSMPSession>();

	synchronized void add(JCSMPSession session) {
		sessions.add(session);
	}

	public synchronized void destroy() {
		for (JCSMPSession session : sessions) {
			session.closeSession();
		}
		sessions.clear();
	}
}
