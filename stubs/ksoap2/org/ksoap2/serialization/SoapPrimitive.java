/*
 * A small stand-in replacement for the ksoap2 library: only the members the app calls.
 * The text result of a call; toString gives that text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
