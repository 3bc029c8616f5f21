/*
 * A small stand-in replacement for the ksoap2 library: only the members the app calls.
 * Writes a SoapObject request as a SOAP 1.1 envelope and reads back the one text result
 * (or the fault) of the reply.
 */
package org.ksoap2.serialization;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the parameters are written in the method's namespace. */
	public boolean dotNet;

	private SoapObject request;
	private Object response;
	private SoapFault fault;

	/** Every envelope is SOAP 1.1 (SoapEnvelope.VER11, the only version the app asks for). */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object request) {
		this.request = (SoapObject) request;
	}

	/** The result of the last call: a SoapPrimitive, or null when the reply held none. */
	public Object getResponse() throws SoapFault {
		if (fault != null)
			throw fault;
		return response;
	}

	@Override
	public String toXml() {
		if (request == null)
			throw new IllegalStateException("no request set");
		String ns = escape(request.getNamespace());
		String method = request.getName();
		StringBuilder xml = new StringBuilder();
		// This stub writes no soap:Header and no xsi/xsd namespace declarations; ksoap2 writes
		// both.
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		String open = dotNet ? method : "n0:" + method;
		xml.append('<').append(open).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(ns).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			PropertyInfo property = request.getPropertyInfo(i);
			Object value = property.getValue();
			xml.append('<').append(property.getName()).append('>');
			if (value != null)
				xml.append(escape(value.toString()));
			xml.append("</").append(property.getName()).append('>');
		}
		xml.append("</").append(open).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	@Override
	public void readReply(String xml) throws SoapFault {
		response = null;
		fault = null;
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
				// not every parser knows this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			body = firstChild(document.getDocumentElement(), "Body");
		} catch (Exception e) {
			fault = new SoapFault("Client", "unreadable reply: " + e.getMessage());
			throw fault;
		}
		if (body == null) {
			fault = new SoapFault("Client", "reply has no SOAP Body");
			throw fault;
		}
		Element content = firstChild(body, null);
		if (content == null)
			return;
		if ("Fault".equals(content.getLocalName())) {
			Element code = firstChild(content, "faultcode");
			Element text = firstChild(content, "faultstring");
			fault = new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
			throw fault;
		}
		// Only the text of the first result element is kept, while ksoap2 gives a SoapObject when
		// that element has child elements.
		Element result = firstChild(content, null);
		if (result != null)
			response = new SoapPrimitive(result.getTextContent());
	}

	/** The first child element with that local name, or the first child element at all when name is null. */
	private static Element firstChild(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getLocalName())))
				return (Element) node;
		}
		return null;
	}
}
