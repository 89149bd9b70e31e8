/*
 * A socket step. The address travels as a blob of raw bytes, followed by port, elapsed and error
 * as decimals, all after the base step fields.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class SocketStep extends Step {
	/**
	 * Blob encoding keeps the byte length, so an address of any length round-trips.
	 */
	public byte[] ipaddr;
	public int port;
	public int elapsed;
	public long error;

	public byte getStepType() {
		return SOCKET;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeBlob(ipaddr);
		out.writeDecimal(port);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.ipaddr = in.readBlob();
		this.port = (int) in.readDecimal();
		this.elapsed = (int) in.readDecimal();
		this.error = in.readDecimal();
		return this;
	}
}
