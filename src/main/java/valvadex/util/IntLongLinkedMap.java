package valvadex.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Insertion-ordered int to long counters, safe to share between threads.
 */
public class IntLongLinkedMap {
	private LinkedHashMap<Integer, Long> table = new LinkedHashMap<Integer, Long>();

	public synchronized long add(int key, long delta) {
		Long v = table.get(key);
		long n = (v == null ? 0 : v.longValue()) + delta;
		table.put(key, n);
		return n;
	}

	/**
	 * Enumerates a snapshot, in insertion order.
	 */
	public synchronized Enumeration<IntLongLinkedEntry> entries() {
		Vector<IntLongLinkedEntry> out = new Vector<IntLongLinkedEntry>(table.size());
		Iterator<Map.Entry<Integer, Long>> it = table.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Long> e = it.next();
			out.add(new IntLongLinkedEntry(e.getKey(), e.getValue()));
		}
		return out.elements();
	}

	public static class IntLongLinkedEntry {
		private int key;
		private long value;

		IntLongLinkedEntry(int key, long value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public long getValue() {
			return value;
		}
	}
}
