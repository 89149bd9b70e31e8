package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered String-key map, safe to share between threads. With setMax, a put beyond
 * the limit drops the oldest entry.
 */
public class StringKeyLinkedMap<V> {
	/**
	 * 0 or below means no limit.
	 */
	private int max = 0;
	private LinkedHashMap<String, V> table = new LinkedHashMap<String, V>() {
		protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
			// Runs after each insertion and drops at most one entry. With max 3, the fourth
			// distinct key evicts the first.
			return max > 0 && size() > max;
		}
	};

	/**
	 * Returns this so it can follow the constructor.
	 */
	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized boolean isEmpty() {
		return table.isEmpty();
	}

	public synchronized boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public synchronized V get(String key) {
		return table.get(key);
	}

	public synchronized V put(String key, V value) {
		return table.put(key, value);
	}

	public synchronized V remove(String key) {
		return table.remove(key);
	}

	public synchronized void clear() {
		table.clear();
	}

	/**
	 * Keys come from a snapshot of other, and each get and put takes its own lock, so the copy is
	 * not one atomic step. A key removed from other meanwhile is put with a null value.
	 */
	public void putAll(StringKeyLinkedMap<V> other) {
		StringEnumer en = other.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			put(key, other.get(key));
		}
	}

	public synchronized String[] keyArray() {
		// Sized and filled under one lock so the length matches the keys.
		return table.keySet().toArray(new String[table.size()]);
	}

	/**
	 * Enumerates a snapshot of the keys, so the map may change while it is read.
	 */
	public StringEnumer keys() {
		final String[] keys = keyArray();
		return new StringEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}
}
