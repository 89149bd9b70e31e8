package valvadex.agent.trace;

import valvadex.agent.Configure;

/**
 * Bind values of one prepared statement, by parameter index (1-based). toString gives them in
 * order, each cut to sql_param_max characters and joined with sql_param_separator.
 */
public class SqlParameter {

	private String[] values = new String[8];
	private int count;

	public void put(int idx, String value) {
		if (idx < 1)
			return;
		if (idx > values.length) {
			// Grows to at least idx and to at least double the size: from 8 slots, idx 9 gives 16
			// and idx 20 gives 20.
			String[] n = new String[Math.max(idx, values.length * 2)];
			System.arraycopy(values, 0, n, 0, values.length);
			values = n;
		}
		values[idx - 1] = value;
		if (idx > count)
			count = idx;
	}

	public String toString() {
		Configure conf = Configure.getInstance();
		StringBuilder sb = new StringBuilder();
		// Indexes up to the highest one set that were never set themselves print as "null".
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(conf.sql_param_separator);
			String v = values[i];
			if (v != null && v.length() > conf.sql_param_max) {
				v = v.substring(0, conf.sql_param_max);
			}
			sb.append(v);
		}
		return sb.toString();
	}
}
