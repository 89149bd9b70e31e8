/*
 * Serializes the detail of one error after the common header. write sends the error id, the
 * service and three texts in a fixed order, and read takes them back in that same order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Detail of one error id: the exception class, its message and stack as text.
 */
public class ErrorSnapPack1 extends AbstractPack {
	public long error;
	public int service;
	public String className;
	public String message;
	public String stack;

	public short getPackType() {
		return PackEnum.ERROR_SNAP;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// The error id goes out as a decimal long and the service as a decimal int, followed by
		// className, message and stack as texts.
		dout.writeDecimal(error);
		dout.writeDecimal(service);
		dout.writeText(className);
		dout.writeText(message);
		dout.writeText(stack);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.error = din.readDecimal();
		this.service = (int) din.readDecimal();
		this.className = din.readText();
		this.message = din.readText();
		this.stack = din.readText();
		return this;
	}
}
