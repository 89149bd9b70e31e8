/*
 * Serializes one bucket's three counters as decimals in the order count, error, time, and read
 * must mirror that order. writeArray and readArray frame a whole array with a leading decimal
 * length.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Count, errors and summed elapsed time of one (key, service) bucket in the statistics tables.
 */
public class TimeCount {
	public int count;
	public int error;
	public long time;

	public void write(DataOutputX dout) {
		dout.writeDecimal(count);
		dout.writeDecimal(error);
		dout.writeDecimal(time);
	}

	public TimeCount read(DataInputX din) {
		this.count = (int) din.readDecimal();
		this.error = (int) din.readDecimal();
		this.time = din.readDecimal();
		return this;
	}

	static void writeArray(DataOutputX dout, TimeCount[] v) {
		// A null array is written as length 0, so readArray returns an empty array for it, not
		// null.
		int n = v == null ? 0 : v.length;
		dout.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			v[i].write(dout);
		}
	}

	static TimeCount[] readArray(DataInputX din) {
		TimeCount[] v = new TimeCount[(int) din.readDecimal()];
		for (int i = 0; i < v.length; i++) {
			v[i] = new TimeCount().read(din);
		}
		return v;
	}
}
