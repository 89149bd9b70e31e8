package valvadex.agent.asm;

import java.util.Collection;
import java.util.HashSet;

/**
 * Internal names of the classes that visitors claim.
 */
public class ReservedSet {
	/**
	 * Being a set, a class claimed by several visitors is stored once.
	 */
	private HashSet<String> classes = new HashSet<String>();

	public void addClass(Collection<String> names) {
		classes.addAll(names);
	}
}
