package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map; with setMax, a put beyond the limit drops the oldest entry.
 */
public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private int max = 0;

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return max > 0 && size() > max;
	}
}
