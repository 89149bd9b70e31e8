package valvadex.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * long-key map safe to share between threads; its enumerations do not fail while the map
 * changes.
 */
public class LongKeyMap<V> {
	private Hashtable<Long, V> table;

	public LongKeyMap(int capacity, float loadFactor) {
		table = new Hashtable<Long, V>(capacity, loadFactor);
	}

	public int size() {
		return table.size();
	}

	public V get(long key) {
		return table.get(key);
	}

	public V put(long key, V value) {
		return table.put(key, value);
	}

	public V remove(long key) {
		return table.remove(key);
	}

	public Enumeration<V> values() {
		return table.elements();
	}

	public LongEnumer keys() {
		final Enumeration<Long> en = table.keys();
		return new LongEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public long nextLong() {
				return en.nextElement();
			}
		};
	}
}
