/*
 * Binds OpenRecordsPack to OpenMxHelp records under the OPENMX_HELP type code, delegating each
 * record to OpenMxHelp.write and to read on a new instance.
 */
package valvadex.lang.pack.open;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;

public class OpenMxHelpPack extends OpenRecordsPack<OpenMxHelp> {

	public short getPackType() {
		return PackEnum.OPENMX_HELP;
	}

	protected void writeRecord(DataOutputX dout, OpenMxHelp record) {
		record.write(dout);
	}

	protected OpenMxHelp readRecord(DataInputX din) {
		return new OpenMxHelp().read(din);
	}
}
