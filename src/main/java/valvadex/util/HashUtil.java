package valvadex.util;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * Text hashes used as keys for names the server resolves, so they must stay stable: hash is the
 * CRC32 of the UTF-8 bytes and hash64 is FNV-1a 64 over the same bytes. null and "" hash to 0.
 */
public class HashUtil {

	public static int hash(String s) {
		if (s == null)
			return 0;
		return hash(utf8(s));
	}

	public static int hash(byte[] b) {
		if (b == null)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(b, 0, b.length);
		return (int) crc.getValue();
	}

	public static long hash64(String s) {
		if (s == null)
			return 0;
		byte[] b = utf8(s);
		if (b.length == 0)
			return 0;
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < b.length; i++) {
			h ^= b[i] & 0xff;
			h *= 0x100000001b3L;
		}
		return h;
	}

	/**
	 * The earlier 64-bit form kept for custom trace ids: 31-multiplier polynomial over the bytes.
	 */
	public static long oldHash64(byte[] b) {
		long h = 0;
		for (int i = 0; i < b.length; i++) {
			h = 31 * h + b[i];
		}
		return h;
	}

	public static long accessKeyHash64(String accessKey) {
		return hash64(accessKey);
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
