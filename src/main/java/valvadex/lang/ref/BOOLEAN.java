/*
 * A mutable box around one boolean that can be passed to a method and updated in place.
 */
package valvadex.lang.ref;

public class BOOLEAN {
	public boolean value;
}
