/*
 * Keyed container of Values, written as an entry count and then, per entry, the key as text and
 * the value with its type code. Entries stay in put order, so a write followed by a read keeps the
 * same sequence. put with a String wraps it as TextValue, and newList inserts an empty ListValue
 * and returns it for the caller to fill.
 */
package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

/**
 * String to Value map that keeps insertion order.
 */
public class MapValue extends Value {
	public Map<String, Value> table = new LinkedHashMap<String, Value>();

	public Value get(String key) {
		return table.get(key);
	}

	public void put(String key, Value v) {
		// Putting an existing key replaces its value but keeps the key's original position in the
		// order.
		table.put(key, v);
	}

	public void put(String key, String v) {
		put(key, new TextValue(v));
	}

	/**
	 * The list is stored before it is filled. Later adds still show in the map because the map
	 * holds this same object.
	 */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}

	public StringEnumer keys() {
		// The enumeration walks the live key set of table, one key per nextString.
		final Iterator<String> it = table.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	public byte getValueType() {
		return MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		Iterator<Map.Entry<String, Value>> it = table.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Value> e = it.next();
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	/**
	 * Adds to the existing table rather than clearing it, and a repeated key keeps the last value
	 * read.
	 */
	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
		return this;
	}

	public String toString() {
		return table.toString();
	}
}
