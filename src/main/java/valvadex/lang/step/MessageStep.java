package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A message whose title is sent as a hash (its text is registered as a MESSAGE text).
 */
public class MessageStep extends Step {
	public int hash;
	public String desc;

	public byte getStepType() {
		return MESSAGE;
	}

	/**
	 * The base step fields come first, then hash and desc; read follows the same order.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeText(desc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.hash = (int) in.readDecimal();
		this.desc = in.readText();
		return this;
	}
}
