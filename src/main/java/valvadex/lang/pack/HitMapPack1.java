package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Response-time histogram of one period: hit[i] and error[i] count the transactions of bucket i.
 */
public class HitMapPack1 extends AbstractPack {
	public int[] hit;
	public int[] error;

	public short getPackType() {
		return PackEnum.HITMAP;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, hit);
		writeArray(dout, error);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.hit = readIntArray(din);
		this.error = readIntArray(din);
		return this;
	}
}
