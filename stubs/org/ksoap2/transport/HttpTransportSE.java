/*
 * Stand-in for ksoap2-android's HttpTransportSE (no registry serves that library): posts a SOAP 1.1
 * envelope and parses the reply's body into the envelope.
 */
package org.ksoap2.transport;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public final String url;
	public final int timeout;
	/** Debug: logs each request and reply. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		String request = serialize(envelope);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			OutputStream out = connection.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			String reply = read(connection.getInputStream());
			if (debug) {
				// With debug set, this stub only logs the two texts, whereas ksoap2 keeps them in
				// requestDump and responseDump.
				Log.d("SOAP", request + "\n" + reply);
			}
			envelope.bodyIn = parseBody(reply);
		} finally {
			connection.disconnect();
		}
	}

	public static String serialize(SoapSerializationEnvelope envelope) throws IOException {
		SoapObject body = (SoapObject) envelope.bodyOut;
		XmlSerializer xml = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xml.setOutput(writer);
		xml.startDocument("utf-8", null);
		xml.setPrefix("v", ENV);
		xml.startTag(ENV, "Envelope");
		xml.startTag(ENV, "Body");
		// A .NET service takes the method in its namespace as the default one, and so its
		// properties too; otherwise the properties carry no namespace.
		xml.setPrefix(envelope.dotNet ? "" : "n0", body.namespace);
		xml.startTag(body.namespace, body.name);
		String propertyNamespace = envelope.dotNet ? body.namespace : "";
		for (PropertyInfo property : body.properties) {
			xml.startTag(propertyNamespace, property.name);
			xml.text(String.valueOf(property.value));
			xml.endTag(propertyNamespace, property.name);
		}
		xml.endTag(body.namespace, body.name);
		xml.endTag(ENV, "Body");
		xml.endTag(ENV, "Envelope");
		xml.endDocument();
		return writer.toString();
	}

	/** The first element inside Body, with each child element as a property holding its text. */
	public static SoapObject parseBody(String reply) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(reply));
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")) {
				parser.nextTag();
				SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
				// A child with nested elements makes nextText throw here, where ksoap2 would parse
				// it into a nested SoapObject. Every property value is a SoapPrimitive.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					PropertyInfo property = new PropertyInfo();
					property.setName(parser.getName());
					property.setValue(new SoapPrimitive(parser.nextText()));
					body.addProperty(property);
				}
				return body;
			}
		}
		throw new XmlPullParserException("no SOAP Body in the reply");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
