package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Transactions per HTTP status and service for one period: entry i is
 * (status[i], service[i]) -> stat[i].
 */
public class StatStatusPack extends AbstractPack {
	public int[] status;
	public int[] service;
	public TimeCount[] stat;

	public short getPackType() {
		return PackEnum.STAT_STATUS;
	}

	/**
	 * status, service and stat are parallel by index and must be read back in this order, since
	 * the stream has no field tags.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, status);
		writeArray(dout, service);
		TimeCount.writeArray(dout, stat);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.status = readIntArray(din);
		this.service = readIntArray(din);
		this.stat = TimeCount.readArray(din);
		return this;
	}
}
