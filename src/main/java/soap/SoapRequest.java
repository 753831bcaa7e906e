package soap;

import w1.h_2;

/** A SOAP request: the method's namespace and name. */
public class SoapRequest extends h_2 {
	public SoapRequest(String namespace, String name) {
		super(namespace, name);
	}
}
