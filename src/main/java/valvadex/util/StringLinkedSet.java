package valvadex.util;

import java.util.LinkedHashSet;

/**
 * Insertion-ordered set; re-adding a value keeps its first position.
 */
public class StringLinkedSet {
	private LinkedHashSet<String> set = new LinkedHashSet<String>();

	/**
	 * False when the value is already present.
	 */
	public boolean put(String value) {
		return set.add(value);
	}

	public boolean remove(String value) {
		return set.remove(value);
	}

	public boolean isEmpty() {
		return set.isEmpty();
	}

	public int size() {
		return set.size();
	}

	public String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Walks a snapshot, so puts and removes during the walk are not seen.
	 */
	public StringEnumer elements() {
		final String[] values = getArray();
		return new StringEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < values.length;
			}

			public String nextString() {
				return values[i++];
			}
		};
	}
}
