/*
 * An ordered list of Values whose types may be mixed. The add overloads wrap strings as TextValue
 * and longs as DecimalValue, and each returns this for chaining.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue extends Value {
	public List<Value> value = new ArrayList<Value>();

	public ListValue add(Value v) {
		value.add(v);
		return this;
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	public byte getValueType() {
		return LIST;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value.size());
		for (int i = 0; i < value.size(); i++) {
			// writeValue prefixes each element with its type code, so readValue can rebuild a
			// mixed list element by element.
			out.writeValue(value.get(i));
		}
	}

	/**
	 * Appends to the current list without clearing it. An instance made by Value.create starts
	 * empty, so it ends up with exactly n elements.
	 */
	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			value.add(in.readValue());
		}
		return this;
	}

	public String toString() {
		return value.toString();
	}
}
