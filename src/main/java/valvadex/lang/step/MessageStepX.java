/*
 * A message step with a literal title, a description and a typed attribute map. These are written
 * after the base step fields as two texts, then the map's own count-and-entries encoding.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A message with a literal title and a map of typed attributes.
 */
public class MessageStepX extends Step {
	public String title;
	public String desc;
	/**
	 * Starts as an empty map, so setAttr needs no setup before use.
	 */
	public MapValue attr = new MapValue();

	public void setAttr(String key, Value value) {
		attr.put(key, value);
	}

	public byte getStepType() {
		return MESSAGE_X;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(title);
		out.writeText(desc);
		attr.write(out);
	}

	public Step read(DataInputX in) {
		super.read(in);
		this.title = in.readText();
		this.desc = in.readText();
		// read replaces attr with a freshly read map rather than merging into the current one.
		this.attr = (MapValue) new MapValue().read(in);
		return this;
	}
}
