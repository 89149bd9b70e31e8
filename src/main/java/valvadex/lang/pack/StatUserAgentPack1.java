package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Requests per user-agent hash for one period: userAgent[i] was seen count[i] times.
 */
public class StatUserAgentPack1 extends AbstractPack {
	public int[] userAgent;
	public int[] count;

	public short getPackType() {
		return PackEnum.STAT_USER_AGENT;
	}

	/**
	 * userAgent and count are parallel by index; read takes them back in this same order.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, userAgent);
		writeArray(dout, count);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.userAgent = readIntArray(din);
		this.count = readIntArray(din);
		return this;
	}
}
