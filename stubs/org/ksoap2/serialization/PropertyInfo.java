/*
 * Stand-in for ksoap2-android's PropertyInfo (no registry serves that library): one named value of
 * a SOAP request or reply.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
