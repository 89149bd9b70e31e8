package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit the agent sends: its type code goes ahead of the body (DataOutputX.writePack), and
 * PackEnum.create turns the code back into an empty pack that reads the body.
 */
public interface Pack {
	public short getPackType();

	public void write(DataOutputX dout);

	/**
	 * Fills this pack from din in write order and returns it.
	 */
	public Pack read(DataInputX din);
}
