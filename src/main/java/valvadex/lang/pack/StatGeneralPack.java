package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A keyed statistics table named by name (login, domain, referer, ...): entry i is
 * (key[i], service[i]) -> stat[i].
 */
public class StatGeneralPack extends AbstractPack {
	public String name;
	public int[] key;
	public int[] service;
	public TimeCount[] stat;

	public short getPackType() {
		return PackEnum.STAT_GENERAL;
	}

	/**
	 * The fields go out as name, key, service, then stat, with no tags between them, so read must
	 * take them in exactly this order.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(name);
		writeArray(dout, key);
		writeArray(dout, service);
		TimeCount.writeArray(dout, stat);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.name = din.readText();
		this.key = readIntArray(din);
		this.service = readIntArray(din);
		this.stat = TimeCount.readArray(din);
		return this;
	}
}
