/*
 * Stand-in for ksoap2-android's SoapPrimitive (no registry serves that library): the text of a
 * reply element.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	public final String text;

	public SoapPrimitive(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
