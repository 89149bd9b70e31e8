/*
 * Sends a category name, a map of tags and a map of metric data after the header. putTag fills the
 * tags, and write and read handle the category text, the tags and the data in that fixed order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Metric values of one category, labelled by tags (DataPackSender adds oname, okindName and
 * onodeName).
 */
public class TagCountPack extends AbstractPack {
	public String category;
	/**
	 * Both maps start empty so putTag and direct puts work on a new pack.
	 */
	public MapValue tags = new MapValue();
	public MapValue data = new MapValue();

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public short getPackType() {
		return PackEnum.TAG_COUNT;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(category);
		tags.write(dout);
		data.write(dout);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.category = din.readText();
		// read replaces both maps with fresh ones, so values from an earlier use never carry over.
		this.tags = new MapValue();
		tags.read(din);
		this.data = new MapValue();
		data.read(din);
		return this;
	}
}
