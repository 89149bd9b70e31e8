package valvadex.lang.pack.bsm;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;

/**
 * Business-monitoring record; nothing in the agent fills it yet, so it carries only the header.
 */
public class BsmRecordPack extends AbstractPack {
	/**
	 * write and read come from AbstractPack unchanged.
	 */
	public short getPackType() {
		return PackEnum.BSM_RECORD;
	}
}
