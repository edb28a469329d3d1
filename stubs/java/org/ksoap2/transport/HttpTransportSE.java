// Stand-in for ksoap2's HttpTransportSE (not served by any registry): posts the envelope's SOAP 1.1
// request to the URL over HTTP and reads the reply into it; a non-200 reply throws an IOException.
package org.ksoap2.transport;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {

	public boolean debug;

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 0);
	}

	/** timeout in milliseconds for connecting and for reading; 0 waits without limit. */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequest();
		// The request is logged here, where ksoap2 keeps it in requestDump and the reply in
		// responseDump.
		if (debug)
			Log.d("HttpTransportSE", url + " " + new String(request, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " from " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				reply.write(buf, 0, n);
			in.close();
			if (debug)
				Log.d("HttpTransportSE", reply.toString("UTF-8"));
			envelope.parseResponse(new ByteArrayInputStream(reply.toByteArray()));
		} finally {
			conn.disconnect();
		}
	}
}
