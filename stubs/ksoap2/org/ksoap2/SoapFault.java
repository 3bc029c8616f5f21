/*
 * A small stand-in replacement for the ksoap2 library: only the members the app calls.
 * A SOAP Fault the server answered, thrown by the transport and by getResponse.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public SoapFault(String faultcode, String faultstring) {
		// getMessage gives "code: text" here, while ksoap2's SoapFault gives the faultstring
		// alone.
		super(faultcode + ": " + faultstring);
	}
}
