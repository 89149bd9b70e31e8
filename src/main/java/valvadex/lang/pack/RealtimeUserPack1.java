package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Number of distinct users (client ids) seen in the period.
 */
public class RealtimeUserPack1 extends AbstractPack {
	public int users;

	public short getPackType() {
		return PackEnum.REALTIME_USER;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// Only the count is sent, not the distinct ids themselves.
		dout.writeDecimal(users);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.users = (int) din.readDecimal();
		return this;
	}
}
