package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered long to int map, safe to share between threads; get gives 0 for a missing
 * key. With setMax, the oldest entry goes when the limit is passed.
 */
public class LongIntLinkedMap {
	private int max = 0;
	private LinkedHashMap<Long, Integer> table = new LinkedHashMap<Long, Integer>() {
		protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
			return max > 0 && size() > max;
		}
	};

	public LongIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(long key) {
		Integer v = table.get(key);
		return v == null ? 0 : v.intValue();
	}

	public synchronized int put(long key, int value) {
		Integer old = table.put(key, value);
		return old == null ? 0 : old.intValue();
	}

	public synchronized void clear() {
		table.clear();
	}
}
