package valvadex.util;

import java.util.HashMap;

/**
 * String to int map; get gives 0 for a missing key.
 */
public class StringIntMap {
	private HashMap<String, Integer> table = new HashMap<String, Integer>();

	public int get(String key) {
		Integer v = table.get(key);
		return v == null ? 0 : v.intValue();
	}

	/**
	 * Returns the previous value, or 0 when the key was absent, so a stored 0 and a missing key
	 * look alike.
	 */
	public int put(String key, int value) {
		Integer old = table.put(key, value);
		return old == null ? 0 : old.intValue();
	}
}
