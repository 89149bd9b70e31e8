/*
 * Carries one event after the common header, made of an id string, title, message, a one-byte
 * level and a status. write and read use the same field order. toString gives a one-line view for
 * logs.
 */
package valvadex.lang.pack;

import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class EventPack extends AbstractPack {
	public String uuid;
	public String title;
	public String message;
	public byte level;
	public int status;

	/**
	 * Gives the event a fresh id just before it is sent, so the server can drop a repeat.
	 */
	public void setUuid() {
		// Each call makes a new random UUID and replaces any earlier one.
		this.uuid = UUID.randomUUID().toString();
	}

	public short getPackType() {
		return PackEnum.EVENT;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(uuid);
		dout.writeText(title);
		dout.writeText(message);
		// The level takes a single raw byte, while status is a variable-length decimal.
		dout.writeByte(level);
		dout.writeDecimal(status);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.uuid = din.readText();
		this.title = din.readText();
		this.message = din.readText();
		this.level = din.readByte();
		this.status = (int) din.readDecimal();
		return this;
	}

	/**
	 * time is printed as the raw long, not formatted as in toFormatString.
	 */
	public String toString() {
		return "EventPack uuid=" + uuid + " title=" + title + " message=" + message + " level=" + level
				+ " status=" + status + " oid=" + oid + " time=" + time;
	}
}
