package valvadex.agent;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over the given key (16, 24 or 32 bytes). encrypt puts a random 16-byte IV
 * ahead of the cipher text and decrypt takes it from there. hide is the light protection: the
 * bytes XORed with xorKey, so hiding twice gives the plain bytes back.
 */
public class Cypher {
	private static final String ALG = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;
	private final byte[] xor;

	public Cypher(byte[] key, int xorKey) {
		this.key = new SecretKeySpec(key, "AES");
		// The key is split big-endian and byte i is XORed with xor[i & 3]. For 0x01020304, bytes 0
		// and 4 both use 0x01.
		this.xor = new byte[] { (byte) (xorKey >>> 24), (byte) (xorKey >>> 16), (byte) (xorKey >>> 8), (byte) xorKey };
	}

	public byte[] encrypt(byte[] plain) {
		try {
			// A fresh IV on each call, so equal plain text encrypts differently every time. A
			// 20-byte input gives 16 + 32 = 48 bytes.
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance(ALG);
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = c.doFinal(plain);
			byte[] out = new byte[16 + body.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so callers see no checked exception.
			throw new IllegalStateException(e);
		}
	}

	public byte[] decrypt(byte[] buf, int off, int len) {
		try {
			Cipher c = Cipher.getInstance(ALG);
			// buf must hold at least 16 bytes from off: the IV first, then the cipher text.
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(buf, off, 16));
			return c.doFinal(buf, off + 16, len - 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] hide(byte[] b) {
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			out[i] = (byte) (b[i] ^ xor[i & 3]);
		}
		return out;
	}
}
