/*
 * Stand-in for the SOAP client library's object (no registry serves that library): an element
 * with a namespace, a name and its properties, as a request body or a parsed reply body.
 */
package w1;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
	public final String namespace;
	public final String name;
	public final List<g_2> properties = new ArrayList<>();

	public h_2(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public h_2 p(g_2 property) {
		properties.add(property);
		return this;
	}
}
