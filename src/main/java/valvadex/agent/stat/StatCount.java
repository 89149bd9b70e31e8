package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A count per int key for one statistics period.
 */
abstract class StatCount {
	private static final int MAX = 5000;

	private HashMap<Integer, int[]> table = new HashMap<Integer, int[]>();

	synchronized void inc(int key) {
		// 0 is an absent value (no IPv4 address, no user agent), not a key.
		if (key == 0) {
			return;
		}
		Integer k = Integer.valueOf(key);
		int[] c = table.get(k);
		if (c == null) {
			if (table.size() >= MAX) {
				return;
			}
			c = new int[1];
			table.put(k, c);
		}
		c[0]++;
	}

	/**
	 * Takes the period's table as {keys, counts}, or null when nothing was counted.
	 */
	int[][] take() {
		HashMap<Integer, int[]> t;
		synchronized (this) {
			t = table;
			table = new HashMap<Integer, int[]>();
		}
		if (t.size() == 0) {
			return null;
		}
		int[][] out = new int[2][t.size()];
		int i = 0;
		Iterator<Map.Entry<Integer, int[]>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, int[]> e = it.next();
			out[0][i] = e.getKey().intValue();
			out[1][i] = e.getValue()[0];
			i++;
		}
		return out;
	}

	abstract void send(long time);
}
