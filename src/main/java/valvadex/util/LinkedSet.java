package valvadex.util;

import java.util.LinkedHashSet;

public class LinkedSet<V> {
	private LinkedHashSet<V> set = new LinkedHashSet<V>();

	public boolean put(V value) {
		return set.add(value);
	}

	public int size() {
		return set.size();
	}

	public V[] getArray(V[] a) {
		return set.toArray(a);
	}
}
