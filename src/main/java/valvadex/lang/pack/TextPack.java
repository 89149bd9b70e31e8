/*
 * Carries one dictionary entry: a one-byte dictionary type, a hash and its text, written and read
 * in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One hash-to-text dictionary entry; xtype names the dictionary (service, method, sql, ...).
 */
public class TextPack extends AbstractPack {
	public byte xtype;
	public int hash;
	public String text;

	public short getPackType() {
		return PackEnum.TEXT;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeByte(xtype);
		// The hash is a fixed 4-byte int rather than a decimal, and read matches it with readInt.
		dout.writeInt(hash);
		dout.writeText(text);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.xtype = din.readByte();
		this.hash = din.readInt();
		this.text = din.readText();
		return this;
	}
}
