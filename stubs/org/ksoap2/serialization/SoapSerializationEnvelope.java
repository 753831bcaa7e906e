/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (no registry serves that library): the
 * body sent (bodyOut) and the body received (bodyIn); dotNet marks a .NET service.
 */
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public final int version;
	public boolean dotNet;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object body) {
		bodyOut = body;
	}

	/** The value of the received body's first property. */
	public Object getResponse() {
		// With no properties this throws, unlike ksoap2, which gives null.
		return ((SoapObject) bodyIn).properties.get(0).value;
	}
}
