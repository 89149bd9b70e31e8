package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered int-key map, safe to share between threads. With setMax, a put beyond the
 * limit drops the oldest entry. intern fills a missing key with create(key).
 */
public class IntKeyLinkedMap<V> {
	private int max = 0;
	private LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
			return max > 0 && size() > max;
		}
	};

	public IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized V get(int key) {
		return table.get(key);
	}

	public synchronized V put(int key, V value) {
		return table.put(key, value);
	}

	public synchronized void clear() {
		table.clear();
	}

	public synchronized V intern(int key) {
		V v = table.get(key);
		if (v == null) {
			v = create(key);
			if (v != null)
				table.put(key, v);
		}
		return v;
	}

	protected V create(int key) {
		return null;
	}
}
