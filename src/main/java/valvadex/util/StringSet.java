package valvadex.util;

import java.util.HashSet;

public class StringSet {
	private HashSet<String> set = new HashSet<String>();

	public StringSet() {
	}

	/**
	 * Duplicates collapse; a null array throws NullPointerException.
	 */
	public StringSet(String[] values) {
		for (int i = 0; i < values.length; i++) {
			set.add(values[i]);
		}
	}

	public boolean hasKey(String key) {
		return set.contains(key);
	}

	public int size() {
		return set.size();
	}
}
