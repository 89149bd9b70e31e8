/*
 * An SQL step, built by Step.create for the SQL type code. hash, dbc, elapsed and error are
 * written after the base step fields in that order.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public int elapsed;
	/**
	 * Only error is long. All four go out as decimals, so only read's casts differ.
	 */
	public long error;

	public byte getStepType() {
		return SQL;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(dbc);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.hash = (int) in.readDecimal();
		this.dbc = (int) in.readDecimal();
		this.elapsed = (int) in.readDecimal();
		this.error = in.readDecimal();
		return this;
	}
}
