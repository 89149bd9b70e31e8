/*
 * Wraps one boolean as the BOOLEAN value type. The body is a single writeBoolean, because
 * DataOutputX.writeValue writes the type code separately.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return BOOLEAN;
	}

	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	public Value read(DataInputX in) {
		this.value = in.readBoolean();
		return this;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
