package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Requests per remote IP for one period: ip[i] was seen count[i] times.
 */
public class StatRemoteIpPack extends AbstractPack {
	public int[] ip;
	public int[] count;

	public short getPackType() {
		return PackEnum.STAT_REMOTE_IP;
	}

	/**
	 * ip and count are parallel by index and are read back in the same order, ip first.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, ip);
		writeArray(dout, count);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.ip = readIntArray(din);
		this.count = readIntArray(din);
		return this;
	}
}
