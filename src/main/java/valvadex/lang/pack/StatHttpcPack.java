package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Outgoing calls per (url, host, port, service) for one period, one entry per index across
 * the arrays.
 */
public class StatHttpcPack extends AbstractPack {
	public int[] url;
	public int[] host;
	public int[] port;
	public int[] service;
	public TimeCount[] stat;

	public short getPackType() {
		return PackEnum.STAT_HTTPC;
	}

	/**
	 * Index i across all five arrays is one entry; read takes them back in exactly this order:
	 * url, host, port, service, then stat.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, url);
		writeArray(dout, host);
		writeArray(dout, port);
		writeArray(dout, service);
		TimeCount.writeArray(dout, stat);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.url = readIntArray(din);
		this.host = readIntArray(din);
		this.port = readIntArray(din);
		this.service = readIntArray(din);
		this.stat = TimeCount.readArray(din);
		return this;
	}
}
