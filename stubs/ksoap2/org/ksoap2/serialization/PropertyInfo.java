/*
 * A small stand-in replacement for the ksoap2 library: only the members the app calls.
 * One named parameter of a request; the value is sent as its text.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

	private String name;
	private Object value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** Kept for the callers; every value goes on the wire as text whatever its type. */
	public void setType(Object type) {
	}
}
