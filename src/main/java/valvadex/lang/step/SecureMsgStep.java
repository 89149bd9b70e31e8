package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A message whose body is encrypted; crc identifies the key it was encrypted with.
 */
public class SecureMsgStep extends Step {
	public int hash;
	public byte[] value;
	public byte crc;

	public byte getStepType() {
		return SECURE_MSG;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeBlob(value);
		// crc is written after the blob, so a reader must take the whole value before reaching
		// crc.
		out.writeByte(crc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.hash = (int) in.readDecimal();
		this.value = in.readBlob();
		this.crc = in.readByte();
		return this;
	}
}
