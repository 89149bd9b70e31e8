package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered int to int map; with setMax, a put beyond the limit drops the oldest entry.
 */
public class IntIntLinkedMap extends LinkedHashMap<Integer, Integer> {
	private int max = 0;

	public IntIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
		return max > 0 && size() > max;
	}
}
