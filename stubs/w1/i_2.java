/*
 * Stand-in for the SOAP client library's primitive (no registry serves that library): the text of
 * a reply element.
 */
package w1;

public class i_2 {
	public final String text;

	public i_2(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
