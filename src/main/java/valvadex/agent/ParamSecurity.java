package valvadex.agent;

import valvadex.lang.ref.BYTE;
import valvadex.util.HashUtil;

/**
 * Encrypts dumped HTTP parameters with the agent's security key. keyHash names that key in each
 * transaction record, so the server knows which key opens the parameter step.
 */
public class ParamSecurity {

	public static int keyHash;

	private static byte[] lastKey;

	/**
	 * Returns null when no key is loaded yet. crcOut gets a one-byte xor check of the plain text,
	 * which the server compares after decrypting.
	 */
	public static byte[] encrypt(byte[] plain, BYTE crcOut) {
		SecurityMaster secu = SecurityMaster.getInstance();
		Cypher cypher = secu.cypher;
		if (cypher == null) {
			return null;
		}
		// A reference comparison: the hash is recomputed only when a different key array has been
		// loaded.
		if (secu.SECURE_KEY != lastKey) {
			lastKey = secu.SECURE_KEY;
			keyHash = HashUtil.hash(lastKey);
		}
		// The check is the XOR of all bytes. For 0x01 and 0x03 it is 0x02, and an empty input
		// gives 0.
		byte crc = 0;
		for (int i = 0; i < plain.length; i++) {
			crc ^= plain[i];
		}
		crcOut.value = crc;
		return cypher.encrypt(plain);
	}
}
