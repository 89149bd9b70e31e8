package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One log line; category names its source (a logger or a watched file), time is when it was
 * logged.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public String content;

	public short getPackType() {
		return PackEnum.LOGSINK;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// A null category or content is sent as empty text and reads back as empty, not null.
		dout.writeText(category);
		dout.writeText(content);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.category = din.readText();
		this.content = din.readText();
		return this;
	}
}
