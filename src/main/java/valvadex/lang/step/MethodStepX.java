/*
 * A method-call step: after the base step fields come hash, elapsed, an exception text and cpu,
 * and read takes them back in that same order.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class MethodStepX extends Step {
	public int hash;
	public int elapsed;
	public String exception;
	public int cpu;

	public byte getStepType() {
		// Step.create maps the METHOD code to this class, so the code and the class must stay
		// paired.
		return METHOD;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(elapsed);
		out.writeText(exception);
		out.writeDecimal(cpu);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.hash = (int) in.readDecimal();
		this.elapsed = (int) in.readDecimal();
		this.exception = in.readText();
		this.cpu = (int) in.readDecimal();
		return this;
	}
}
