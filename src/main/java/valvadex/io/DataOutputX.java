package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valvadex.lang.pack.Pack;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Big-endian writer to memory or to a stream. Every I/O error becomes a DataIOException.
 * <pre>
 * decimal : byte n (0,1,2,4,8) then n bytes of the long
 * blob    : byte n (0..253) then n bytes, or 255 + short n, or 254 + int n
 * text    : blob of the UTF-8 bytes (null is written as empty)
 * intBytes: int n then n bytes
 * value   : byte type then its fields; step: byte type then its fields; pack: short type then its body
 * </pre>
 */
public class DataOutputX implements Closeable {
	private ByteArrayOutputStream bout;
	private DataOutputStream out;

	public DataOutputX() {
		this.bout = new ByteArrayOutputStream();
		this.out = new DataOutputStream(bout);
	}

	public DataOutputX(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public byte[] toByteArray() {
		return bout.toByteArray();
	}


	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Uses the smallest signed width that holds v. Example: 300 becomes 02 01 2C (3 bytes), and -5
	 * becomes 01 FB.
	 */
	public DataOutputX writeDecimal(long v) {
		if (v == 0) {
			return writeByte(0);
		} else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			return writeByte(1).writeByte((int) v);
		} else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			return writeByte(2).writeShort((int) v);
		} else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			return writeByte(4).writeInt((int) v);
		} else {
			return writeByte(8).writeLong(v);
		}
	}

	public DataOutputX writeBlob(byte[] b) {
		// null and empty both encode as a single zero byte and read back as an empty array.
		if (b == null || b.length == 0) {
			return writeByte(0);
		}
		// 253 is the largest inline length because 254 and 255 mark the longer forms. Example: 300
		// bytes are written as FF 01 2C, then the data.
		if (b.length <= 253) {
			writeByte(b.length);
		} else if (b.length <= 65535) {
			writeByte(255).writeShort(b.length);
		} else {
			writeByte(254).writeInt(b.length);
		}
		return write(b);
	}

	public DataOutputX writeText(String s) {
		if (s == null) {
			// null is written the same as an empty string, so readText returns empty text, not
			// null.
			return writeByte(0);
		}
		try {
			return writeBlob(s.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeIntBytes(byte[] b) {
		// null becomes length 0 and reads back as an empty array.
		if (b == null) {
			return writeInt(0);
		}
		return writeInt(b.length).write(b);
	}

	public DataOutputX writeValue(Value v) {
		// The type byte goes first because DataInputX.readValue needs it to create the value that
		// reads the fields.
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public DataOutputX writeStep(Step s) {
		writeByte(s.getStepType());
		s.write(this);
		return this;
	}

	public DataOutputX writePack(Pack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}
}
