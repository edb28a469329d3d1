// Stand-in for ksoap2's SoapEnvelope (not served by any registry): the SOAP 1.1 version constant and
// the request and reply bodies; SoapSerializationEnvelope writes and reads them.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;

	/** The request document for bodyOut, UTF-8. */
	public abstract byte[] createRequest() throws IOException;

	/** Reads a reply document into bodyIn; a SOAP Fault throws. */
	public abstract void parseResponse(InputStream in) throws IOException;
}
