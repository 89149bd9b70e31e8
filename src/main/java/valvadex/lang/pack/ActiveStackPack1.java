package valvadex.lang.pack;

/**
 * Active-thread stack snapshot; nothing in the agent fills it yet, so it carries only the header.
 */
public class ActiveStackPack1 extends AbstractPack {
	/**
	 * Only the AbstractPack header is written and read for this type.
	 */
	public short getPackType() {
		return PackEnum.ACTIVE_STACK;
	}
}
