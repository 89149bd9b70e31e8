/*
 * Reads back what DataOutputX writes: fixed-size big-endian numbers through DataInputStream, and
 * decimals, blobs, text and int-prefixed bytes that each lead with a length. Values and steps
 * start with a type byte that picks the class which then reads its own fields.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Big-endian reader over a stream or a byte[], the mirror of DataOutputX. Every I/O error
 * becomes a DataIOException.
 */
public class DataInputX implements Closeable {
	private DataInputStream in;

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public static int toInt(byte[] b, int off) {
		// Big-endian from off; & 0xff keeps a negative byte from spreading sign bits, e.g. 00 00
		// 01 FF gives 511.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public byte[] read(int len) {
		try {
			byte[] b = new byte[len];
			// Waits for exactly len bytes; a stream that ends first throws, surfacing as
			// DataIOException.
			in.readFully(b);
			return b;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public long readDecimal() {
		// The length byte tells how many bytes hold the long; narrower reads are sign-extended, so
		// -5 stored in one byte reads as -5.
		int len = readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		default:
			throw new DataIOException("bad decimal length " + len);
		}
	}

	public byte[] readBlob() {
		// Masked because 254 and 255 arrive as negative bytes; they mean a 4-byte or 2-byte length
		// follows, e.g. 255 then 0x0400 reads 1024 bytes.
		int len = readByte() & 0xff;
		if (len == 255) {
			len = readShort() & 0xffff;
		} else if (len == 254) {
			len = readInt();
		}
		return read(len);
	}

	public String readText() {
		try {
			return new String(readBlob(), "UTF-8");
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public byte[] readIntBytes(int max) {
		int len = readInt();
		// A negative or too large length is refused before an array of that size is made.
		if (len < 0 || len > max) {
			throw new DataIOException("read length " + len + " over max " + max);
		}
		return read(len);
	}

	public Value readValue() {
		return Value.create(readByte()).read(this);
	}

	public Step readStep() {
		return Step.create(readByte()).read(this);
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}
}
