package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Stands for a null entry (e.g. a configuration field without a value) in a list or map.
 */
public class NullValue extends Value {

	public byte getValueType() {
		return NULL;
	}

	public void write(DataOutputX out) {
	}

	public Value read(DataInputX in) {
		return this;
	}

	public String toString() {
		return null;
	}
}
