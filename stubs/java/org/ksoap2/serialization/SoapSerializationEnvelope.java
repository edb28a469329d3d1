// Stand-in for ksoap2's SoapSerializationEnvelope (not served by any registry): writes bodyOut as a
// SOAP 1.1 request and reads the reply's first body element into bodyIn, property by property.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public boolean dotNet;

	/**
	 * version is ignored and SOAP 1.1 is always written, unlike ksoap2, which picks the envelope
	 * namespace from it.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	@Override
	public byte[] createRequest() throws IOException {
		SoapObject out = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		sb.append("<n0:").append(out.name).append(" xmlns:n0=\"").append(escape(out.namespace)).append("\">");
		for (int i = 0; i < out.names.size(); i++) {
			String name = out.names.get(i);
			sb.append('<').append(name).append('>').append(escape(String.valueOf(out.values.get(i))))
					.append("</").append(name).append('>');
		}
		sb.append("</n0:").append(out.name).append("></v:Body></v:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	@Override
	public void parseResponse(InputStream in) throws IOException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser p = factory.newPullParser();
			p.setInput(in, "UTF-8");
			int event;
			do {
				event = p.next();
			} while (event != XmlPullParser.END_DOCUMENT
					&& !(event == XmlPullParser.START_TAG && ENV.equals(p.getNamespace()) && "Body".equals(p.getName())));
			if (event == XmlPullParser.END_DOCUMENT)
				throw new IOException("no SOAP Body in the reply");
			p.nextTag();
			SoapObject reply = new SoapObject(p.getNamespace(), p.getName());
			while (p.nextTag() == XmlPullParser.START_TAG)
				reply.addProperty(p.getName(), p.nextText());
			if (ENV.equals(reply.namespace) && "Fault".equals(reply.name))
				throw new IOException("SOAP Fault: " + reply);
			bodyIn = reply;
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
