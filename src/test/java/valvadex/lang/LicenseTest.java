/*
 * Checks that License.getKey decodes Base64 license keys and refuses malformed ones with
 * IllegalArgumentException. raw() builds the binary layout that the tests encode.
 */
package valvadex.lang;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.zip.CRC32;

import org.junit.Test;

public class LicenseTest {

	private static byte[] raw(long pcode, byte[] secu) {
		// The layout is an 8-byte pcode, a length byte, the key bytes, then a CRC32 over the first
		// 9 + length bytes. With a 16-byte key that makes 13 + 16 = 29 bytes.
		ByteBuffer b = ByteBuffer.allocate(13 + secu.length);
		b.putLong(pcode).put((byte) secu.length).put(secu);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 0, 9 + secu.length);
		b.putInt((int) crc.getValue());
		return b.array();
	}

	@Test
	public void decodesKey() {
		byte[] secu = new byte[32];
		for (int i = 0; i < secu.length; i++)
			secu[i] = (byte) (i * 37);
		long pcode = (12L << 32) | (101 << 16) | 3;
		// A trailing newline after the Base64 text is accepted.
		License.Key key = License.getKey(Base64.getEncoder().encodeToString(raw(pcode, secu)) + "\n");
		assertEquals(pcode, key.pcode);
		assertArrayEquals(secu, key.security_key);
	}

	@Test
	public void rejectsBadKeys() {
		byte[] good = raw(5, new byte[16]);
		byte[] flipped = good.clone();
		// The rejected inputs are: a bit flipped in the pcode so the CRC no longer matches, a key
		// missing its last CRC byte, a key of length 0, non-Base64 text, and an empty string.
		flipped[3] ^= 1;
		byte[] cut = new byte[good.length - 1];
		System.arraycopy(good, 0, cut, 0, cut.length);
		byte[] empty = raw(5, new byte[0]);
		String[] bad = { "not a key!", Base64.getEncoder().encodeToString(flipped),
				Base64.getEncoder().encodeToString(cut), Base64.getEncoder().encodeToString(empty), "" };
		for (int i = 0; i < bad.length; i++) {
			try {
				License.getKey(bad[i]);
				fail(bad[i]);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
