package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A count per int key for one statistics period.
 */
abstract class StatCount extends StatTable<Integer, int[]> {

	synchronized void inc(int key) {
		// 0 is an absent value (no IPv4 address, no user agent), not a key.
		if (key == 0) {
			return;
		}
		// A null from get leaves the key uncounted.
		int[] c = get(Integer.valueOf(key));
		if (c == null) {
			return;
		}
		c[0]++;
	}

	int[] create() {
		return new int[1];
	}

	/**
	 * Takes the period's table as {keys, counts}, or null when nothing was counted.
	 */
	int[][] takeCounts() {
		HashMap<Integer, int[]> t = take();
		if (t.size() == 0) {
			return null;
		}
		// out[0][i] is a key and out[1][i] is its count.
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
}
