package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Errors of one period: the error id error[i] (as StatError.addError returned it) occurred
 * count[i] times in the service service[i].
 */
public class StatErrorPack extends AbstractPack {
	public long[] error;
	public int[] service;
	public int[] count;

	public short getPackType() {
		return PackEnum.STAT_ERROR;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// A null error array is sent as count 0, so read always leaves error non-null, though
		// possibly empty.
		int n = error == null ? 0 : error.length;
		dout.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			dout.writeDecimal(error[i]);
		}
		writeArray(dout, service);
		writeArray(dout, count);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.error = new long[(int) din.readDecimal()];
		for (int i = 0; i < error.length; i++) {
			error[i] = din.readDecimal();
		}
		this.service = readIntArray(din);
		this.count = readIntArray(din);
		return this;
	}
}
