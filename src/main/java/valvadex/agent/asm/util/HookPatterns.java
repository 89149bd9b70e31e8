package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hook targets from a ConfHook pattern setting, one entry each: <class>.<method> with a dotted
 * class name, where '*' matches any run of characters, e.g. "com.shop.OrderService.place" or
 * "com.shop.*Job.run*". A method part holding '(' is matched against name plus descriptor, e.g.
 * "com.shop.A.run(I)V".
 */
public class HookPatterns {
	private final List<String[]> entries = new ArrayList<String[]>();

	public HookPatterns(String[] parts) {
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			int paren = p.indexOf('(');
			// The last dot before any '(' splits class from method: "com.shop.A.run(I)V" gives
			// "com/shop/A" and "run(I)V".
			int dot = p.lastIndexOf('.', paren < 0 ? p.length() : paren);
			// Entries with no dot, a leading dot or a trailing dot are skipped.
			if (dot <= 0 || dot == p.length() - 1)
				continue;
			entries.add(new String[] { p.substring(0, dot).replace('.', '/'), p.substring(dot + 1) });
		}
	}

	/** className is the internal name, as visitors receive it. */
	public boolean isClass(String className) {
		for (int i = 0; i < entries.size(); i++) {
			if (match(entries.get(i)[0], className))
				return true;
		}
		return false;
	}

	public boolean isMethod(String className, String name, String desc) {
		for (int i = 0; i < entries.size(); i++) {
			String[] e = entries.get(i);
			if (match(e[0], className) && match(e[1], e[1].indexOf('(') < 0 ? name : name + desc))
				return true;
		}
		return false;
	}

	private static boolean match(String pattern, String text) {
		int star = pattern.indexOf('*');
		// '*' splits the pattern; the remainder is tried against every suffix, and further stars
		// are handled by recursion.
		if (star < 0)
			return pattern.equals(text);
		if (text.startsWith(pattern.substring(0, star)) == false)
			return false;
		String rest = pattern.substring(star + 1);
		// i starts after the matched prefix and may reach the end, so a star can match nothing.
		// "*Job" matches "OrderJob" at i = 5.
		for (int i = star; i <= text.length(); i++) {
			if (match(rest, text.substring(i)))
				return true;
		}
		return false;
	}
}
