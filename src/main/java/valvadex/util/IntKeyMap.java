package valvadex.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * int-key map whose entries() enumerates a snapshot of IntKeyEntry.
 */
public class IntKeyMap<V> {
	private HashMap<Integer, V> table = new HashMap<Integer, V>();

	public synchronized int size() {
		return table.size();
	}

	public synchronized V put(int key, V value) {
		return table.put(key, value);
	}

	public synchronized V remove(int key) {
		return table.remove(key);
	}

	public synchronized Enumeration<IntKeyEntry<V>> entries() {
		Vector<IntKeyEntry<V>> out = new Vector<IntKeyEntry<V>>(table.size());
		Iterator<Map.Entry<Integer, V>> it = table.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, V> e = it.next();
			out.add(new IntKeyEntry<V>(e.getValue()));
		}
		return out.elements();
	}

	public static class IntKeyEntry<V> {
		private V value;

		IntKeyEntry(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}
	}
}
