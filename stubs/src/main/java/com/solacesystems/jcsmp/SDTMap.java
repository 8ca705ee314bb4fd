// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;
import java.util.HashMap;

/** Typed message properties; a missing key reads null. */
public class SDTMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void putString(String key, String value) throws SDTException {
		values.put(key, value);
	}

	public void putLong(String key, Long value) throws SDTException {
		values.put(key, value);
	}

	public void putInteger(String key, Integer value) throws SDTException {
		values.put(key, value);
	}

	public String getString(String key) throws SDTException {
		return (String) get(key, String.class);
	}

	public Long getLong(String key) throws SDTException {
		return (Long) get(key, Long.class);
	}

	public Integer getInteger(String key) throws SDTException {
		return (Integer) get(key, Integer.class);
	}

	private Object get(String key, Class<?> type) throws SDTException {
		Object value = values.get(key);
		if (value != null && !type.isInstance(value)) {
			throw new SDTException(key + " is not a " + type.getSimpleName());
		}
		return value;
	}
}
