package valvadex.lang;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.zip.CRC32;

/**
 * Decodes an access key. The collector issues the key; the agent only reads it.
 * <p>
 * Format: the access key is the standard Base64 (RFC 4648, with padding) of
 * <pre>
 *   8 bytes  pcode          (big-endian long; the high 32 bits are the workspace id of a workspace key)
 *   1 byte   n              (length of the security key, 1..255; 16 or 32 for the cypher)
 *   n bytes  security_key   (random bytes)
 *   4 bytes  check          (big-endian CRC-32 of the 9 + n bytes above)
 * </pre>
 * A key that is not Base64, has another length or fails the check is rejected with an
 * IllegalArgumentException.
 */
public class License {

	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	public static Key getKey(String accessKey) {
		// Base64 decoding throws IllegalArgumentException for input that is not Base64.
		byte[] b = Base64.getDecoder().decode(accessKey.trim());
		// The length test runs first so that b[8] exists. The total is 13 + n, e.g. a 16-byte
		// security key gives 29 bytes.
		if (b.length < 14 || b.length != 13 + (b[8] & 0xff) || (b[8] & 0xff) == 0) {
			throw new IllegalArgumentException("invalid access key length");
		}
		ByteBuffer buf = ByteBuffer.wrap(b);
		CRC32 crc = new CRC32();
		crc.update(b, 0, b.length - 4);
		// CRC32 returns the unsigned 32-bit value in a long; the int cast makes it comparable with
		// the stored signed int.
		if ((int) crc.getValue() != buf.getInt(b.length - 4)) {
			throw new IllegalArgumentException("invalid access key check");
		}
		Key key = new Key();
		key.pcode = buf.getLong(0);
		key.security_key = new byte[b[8] & 0xff];
		System.arraycopy(b, 9, key.security_key, 0, key.security_key.length);
		return key;
	}
}
