package valvadex.agent.stat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.lang.pack.TimeCount;

/**
 * A TimeCount table keyed by a row of ints, sent as one array per key column beside the counts.
 */
abstract class StatColumnTable extends StatTimeTable<StatColumnTable.Row> {
	private final int width;

	StatColumnTable(int width) {
		this.width = width;
	}

	void send(long time) {
		HashMap<Row, TimeCount> t = take();
		if (t.size() == 0) {
			return;
		}
		// Column values and counts share index i, so each row's keys line up with its TimeCount.
		int[][] cols = new int[width][t.size()];
		TimeCount[] stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Row, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Row, TimeCount> e = it.next();
			for (int c = 0; c < width; c++) {
				// Every Row needs at least width values, or this throws.
				cols[c][i] = e.getKey().v[c];
			}
			stat[i] = e.getValue();
			i++;
		}
		sendColumns(time, cols, stat);
	}

	/**
	 * cols[c] is key column c of the period, in the order of the Row values.
	 */
	abstract void sendColumns(long time, int[][] cols, TimeCount[] stat);

	static class Row {
		/**
		 * The array is not copied, so it must not change while the Row is a map key.
		 */
		final int[] v;

		Row(int... v) {
			this.v = v;
		}

		public int hashCode() {
			int h = 0;
			for (int i = 0; i < v.length; i++) {
				// It matches equals: equal value arrays give equal hashes.
				h = h * 31 + v[i];
			}
			return h;
		}

		public boolean equals(Object o) {
			return o instanceof Row && Arrays.equals(v, ((Row) o).v);
		}
	}
}
