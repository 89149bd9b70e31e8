/*
 * Checks StringUtil's splitting and truncation helpers, Hexa32 round trips of longs through text,
 * and IPUtil's IPv4 conversions.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodecsTest {

	@Test
	public void stringSplitting() {
		// divKeyValue splits at the first separator only; with no separator it gives one element.
		assertArrayEquals(new String[] { "a", "b:c" }, StringUtil.divKeyValue("a:b:c", ":"));
		assertArrayEquals(new String[] { "abc" }, StringUtil.divKeyValue("abc", ":"));
		// Each character of the delimiter string is a separator, and tokenizer drops empty tokens,
		// whereas split keeps them.
		assertArrayEquals(new String[] { "h1", "h2", "h3" }, StringUtil.tokenizer("h1/h2,,h3", "/,"));
		assertNull(StringUtil.tokenizer(null, ","));
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.split("a,,b", ','));
		assertEquals("ab", StringUtil.truncate("abc", 2));
		assertNull(StringUtil.limiting(null, 2));
	}

	@Test
	public void idsAndAddressesRoundTrip() {
		long[] ids = { 0L, 1L, -1L, Long.MIN_VALUE, Long.MAX_VALUE, 0x1234abcdL << 20 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], Hexa32.toLong32(Hexa32.toString32(ids[i])));
		}
		// An int -5 is widened to a long and still round-trips.
		assertEquals(-5, (int) Hexa32.toLong32(Hexa32.toString32(-5)));

		assertEquals("192.168.0.250", IPUtil.toString(IPUtil.toInt("192.168.0.250")));
		assertEquals(0xc0a800faL, IPUtil.toInt("192.168.0.250") & 0xffffffffL);
		// IPv6 text and non-numeric text both give four zero bytes.
		assertArrayEquals(new byte[4], IPUtil.toBytes("0:0:0:0:0:0:0:1"));
		assertArrayEquals(new byte[4], IPUtil.toBytes("a.b.c.d"));
	}
}
