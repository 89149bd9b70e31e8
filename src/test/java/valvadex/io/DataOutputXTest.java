/*
 * Checks DataOutputX and DataInputX as a pair: values written in sequence read back in the same
 * order with the same content. It also checks that bad lengths, short input and failing streams
 * all surface as DataIOException. The first test also pins the byte size of writeDecimal at each
 * numeric boundary.
 */
package valvadex.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class DataOutputXTest {

	@Test
	public void decimalAndBlobLengths() {
		long[] dec = { 0, 1, -1, 127, -128, 128, -129, 32767, -32768, 32768, Integer.MAX_VALUE,
				Integer.MIN_VALUE, Integer.MAX_VALUE + 1L, Long.MIN_VALUE, Long.MAX_VALUE };
		// Zero takes 1 byte; other values take one leading byte plus the smallest of 1, 2, 4 or 8
		// bytes that fits. For example, 127 gives 2 bytes, 128 gives 3, 32768 gives 5 and
		// Integer.MAX_VALUE + 1 gives 9.
		int[] size = { 1, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 5, 9, 9, 9 };
		// Blob lengths around 254 and 65535 test the length prefix at its edges. Each blob's last
		// byte is set to 9 to show its content survives.
		int[] blob = { 0, 1, 253, 254, 65535, 65536 };
		DataOutputX out = new DataOutputX();
		for (int i = 0; i < dec.length; i++) {
			DataOutputX one = new DataOutputX().writeDecimal(dec[i]);
			assertEquals("size of " + dec[i], size[i], one.toByteArray().length);
			out.writeDecimal(dec[i]);
		}
		for (int i = 0; i < blob.length; i++) {
			byte[] b = new byte[blob[i]];
			if (b.length > 0)
				b[b.length - 1] = 9;
			out.writeBlob(b);
		}
		// A null text is written so that it reads back as an empty string.
		out.writeText(null).writeIntBytes(new byte[] { 1, 2 }).writeFloat(1.5f).writeDouble(-2.25)
				.writeBoolean(true).writeLong(-5L);

		DataInputX in = new DataInputX(out.toByteArray());
		for (int i = 0; i < dec.length; i++)
			assertEquals(dec[i], in.readDecimal());
		for (int i = 0; i < blob.length; i++) {
			byte[] b = in.readBlob();
			assertEquals(blob[i], b.length);
			if (b.length > 0)
				assertEquals(9, b[b.length - 1]);
		}
		assertEquals("", in.readText());
		assertArrayEquals(new byte[] { 1, 2 }, in.readIntBytes(2));
		assertEquals(1.5f, in.readFloat(), 0);
		assertEquals(-2.25, in.readDouble(), 0);
		assertTrue(in.readBoolean());
		assertEquals(-5L, in.readLong());
		// toInt reads big-endian, so bytes 1, 16, 0, 0 give 0x01100000.
		assertEquals(0x01100000, DataInputX.toInt(new byte[] { 1, 16, 0, 0 }, 0));
	}

	@Test
	public void errors() {
		try {
			// readIntBytes(4) refuses a stored length of 5 with a DataIOException that has no
			// cause, since no I/O failed.
			new DataInputX(new DataOutputX().writeIntBytes(new byte[5]).toByteArray()).readIntBytes(4);
			fail();
		} catch (DataIOException e) {
			assertNull(e.getCause());
		}
		try {
			// Three bytes cannot hold a four-byte int, so the stream's EOFException comes back
			// wrapped as the cause.
			new DataInputX(new ByteArrayInputStream(new byte[3])).readInt();
			fail();
		} catch (DataIOException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
		try {
			// A leading decimal byte that the reader does not accept is also reported as a
			// DataIOException.
			new DataInputX(new byte[] { 3, 0, 0, 0 }).readDecimal();
			fail();
		} catch (DataIOException e) {
		}
		// The stream fails on every byte, and the IOException is kept as the cause together with
		// its message.
		DataOutputX out = new DataOutputX(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("broken");
			}
		});
		try {
			out.writeInt(1);
			fail();
		} catch (DataIOException e) {
			assertEquals("broken", e.getCause().getMessage());
		}
	}
}
