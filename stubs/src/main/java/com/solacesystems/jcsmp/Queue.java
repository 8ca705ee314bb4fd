// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;

public class Queue implements Destination, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	Queue(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
