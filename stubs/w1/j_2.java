/*
 * Stand-in for the SOAP client library's envelope (no registry serves that library): the body
 * sent (b) and the body received (a); n marks a .NET service.
 */
package w1;

public class j_2 {
	public final int version;
	public boolean n;
	public Object b;
	public Object a;

	public j_2(int version) {
		this.version = version;
	}

	public void d(h_2 body) {
		b = body;
	}

	/** The value of the received body's first property. */
	public Object n() {
		return ((h_2) a).properties.get(0).value;
	}
}
