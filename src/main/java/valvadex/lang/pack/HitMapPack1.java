package valvadex.lang.pack;

/**
 * Response-time histogram; nothing in the agent fills it yet, so it carries only the header.
 */
public class HitMapPack1 extends AbstractPack {
	/**
	 * Only the AbstractPack header is written and read for this type.
	 */
	public short getPackType() {
		return PackEnum.HITMAP;
	}
}
