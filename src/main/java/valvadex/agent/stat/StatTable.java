package valvadex.agent.stat;

import java.util.HashMap;

/**
 * A table for one statistics period, of at most MAX keys. The period's table is taken whole by
 * TimingSender and a new one starts.
 */
abstract class StatTable<K, V> {
	private static final int MAX = 5000;

	private HashMap<K, V> table = new HashMap<K, V>();

	abstract V create();

	/**
	 * Returns null when the key is new and the period's table is full.
	 */
	synchronized V get(K key) {
		V v = table.get(key);
		if (v == null) {
			// A new key is dropped for the rest of the period once 5000 keys exist. Keys already
			// present keep counting.
			if (table.size() >= MAX) {
				return null;
			}
			v = create();
			table.put(key, v);
		}
		return v;
	}

	/**
	 * The map is swapped, not cleared, so what is counted after this call goes into the next
	 * period while the caller reads the old map.
	 */
	synchronized HashMap<K, V> take() {
		HashMap<K, V> t = table;
		table = new HashMap<K, V>();
		return t;
	}

	abstract void send(long time);
}
