/*
 * Sends a keyed table of parameters after the header and an int id. The put overloads fill the
 * table, write appends id and then the table, and read rebuilds both. toFormatString lists every
 * entry.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * Key/value parameters; id tells the server what they are (2 boot info, 5 component versions,
 * 111 shutdown).
 */
public class ParamPack extends AbstractPack {
	public int id;
	/**
	 * The table is created up front so put works on a new pack.
	 */
	public MapValue table = new MapValue();

	public void put(String key, String value) {
		table.put(key, value);
	}

	public void put(String key, long value) {
		// A long is wrapped as a DecimalValue before it is stored.
		table.put(key, new DecimalValue(value));
	}

	public void put(String key, Value value) {
		table.put(key, value);
	}

	public short getPackType() {
		return PackEnum.PARAM;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeDecimal(id);
		table.write(dout);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.id = (int) din.readDecimal();
		// read starts from a fresh map, so entries from an earlier use of this pack never mix in.
		this.table = new MapValue();
		table.read(din);
		return this;
	}

	public String toFormatString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toFormatString());
		buf.append("\tid=").append(id).append("\n");
		// Each key is printed with the string form of its stored Value.
		StringEnumer en = table.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			buf.append("\t").append(key).append("=").append(table.get(key)).append("\n");
		}
		return buf.toString();
	}
}
