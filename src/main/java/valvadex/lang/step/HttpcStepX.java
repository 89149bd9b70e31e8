/*
 * Encodes an outgoing HTTP call step with a version byte placed before the base Step fields. read
 * takes the version from the stream, not from VERSION, so bodies in either layout can be read. For
 * a body older than 2, a fresh instance keeps stepId 0 and driver null.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The body starts with the layout version it was written in (VERSION at write time);
 * version 2 adds stepId and driver.
 */
public class HttpcStepX extends Step {
	/**
	 * Not final. Setting it to 1 makes write omit stepId and driver, producing the older layout.
	 */
	public static int VERSION = 2;

	public int url;
	public int host;
	public int port;
	public int status;
	public int elapsed;
	public long error;
	public int start_cpu;
	public int start_mem;
	public long stepId;
	public String driver;

	public byte getStepType() {
		return HTTPC;
	}

	public void write(DataOutputX out) {
		// Read once, so the version byte written and the branch below agree even if VERSION
		// changes during the call.
		int ver = VERSION;
		out.writeByte(ver);
		super.write(out);
		out.writeDecimal(url);
		out.writeDecimal(host);
		out.writeDecimal(port);
		out.writeDecimal(status);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		if (ver >= 2) {
			out.writeDecimal(stepId);
			out.writeText(driver);
		}
	}

	public Step read(DataInputX in) {
		int ver = in.readByte();
		super.read(in);
		this.url = (int) in.readDecimal();
		this.host = (int) in.readDecimal();
		this.port = (int) in.readDecimal();
		this.status = (int) in.readDecimal();
		this.elapsed = (int) in.readDecimal();
		this.error = in.readDecimal();
		this.start_cpu = (int) in.readDecimal();
		this.start_mem = (int) in.readDecimal();
		if (ver >= 2) {
			this.stepId = in.readDecimal();
			this.driver = in.readText();
		}
		return this;
	}
}
