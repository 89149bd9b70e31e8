/*
 * Binds OpenRecordsPack to OpenMx records under the OPENMX type code, encoding each record with
 * OpenMx.write and decoding it into a new OpenMx.
 */
package valvadex.lang.pack.open;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;

public class OpenMxPack extends OpenRecordsPack<OpenMx> {

	public short getPackType() {
		return PackEnum.OPENMX;
	}

	protected void writeRecord(DataOutputX dout, OpenMx record) {
		record.write(dout);
	}

	protected OpenMx readRecord(DataInputX din) {
		return new OpenMx().read(din);
	}
}
