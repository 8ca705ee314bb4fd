package cn.renberia.rmb.destination;

import java.io.Serializable;

/**
 * A logical target: name is its topic, type is "s" (service), "e" (event) or "se" (simple).
 */
public abstract class Destination implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected String type;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
