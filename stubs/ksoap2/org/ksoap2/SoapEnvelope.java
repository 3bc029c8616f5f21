/*
 * A small stand-in replacement for the ksoap2 library: only the members the app calls.
 * The envelope of one SOAP 1.1 call: writes the request and keeps the reply.
 */
package org.ksoap2;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The whole request document, as the transport posts it. */
	public abstract String toXml();

	/** Takes the reply document the transport received; throws the fault it carries, if any. */
	public abstract void readReply(String xml) throws SoapFault;

	/** Escapes text for an XML element or attribute. */
	public static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
