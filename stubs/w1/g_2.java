/*
 * Stand-in for the SOAP client library's property (no registry serves that library): one named
 * value of a SOAP request or reply.
 */
package w1;

public class g_2 {
	public String name;
	public Object value;

	public void d(String name) {
		this.name = name;
	}

	public void g(Object value) {
		this.value = value;
	}
}
