/*
 * Pins HashUtil's 32- and 64-bit hashes to fixed values and checks that null and empty text both
 * hash to zero.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashUtilTest {

	@Test
	public void hashesAreStableAcrossForms() {
		// the server hashes the same text the same way, so the values are fixed
		assertEquals(0x352441c2, HashUtil.hash("abc"));
		assertEquals(0x5249a1fc, HashUtil.hash("\uAC00"));
		// U+AC00 is these three bytes in UTF-8, so this holds only if the String overload hashes
		// the UTF-8 bytes of its text.
		assertEquals(HashUtil.hash("\uAC00"), HashUtil.hash(new byte[] { (byte) 0xea, (byte) 0xb0, (byte) 0x80 }));
		assertEquals(0xaf63dc4c8601ec8cL, HashUtil.hash64("a"));
		// Only checks that the old 64-bit hash depends on byte order, not any fixed value.
		assertTrue(HashUtil.oldHash64("ab".getBytes()) != HashUtil.oldHash64("ba".getBytes()));
	}

	@Test
	public void emptyTextHashesToZero() {
		// The cast picks the String overload, since a bare null would be ambiguous between
		// hash(String) and hash(byte[]).
		assertEquals(0, HashUtil.hash((String) null));
		assertEquals(0, HashUtil.hash(""));
		assertEquals(0L, HashUtil.hash64(null));
		assertEquals(0L, HashUtil.hash64(""));
	}
}
