/*
 * Checks that WsKey converts between "wsid-product-sysid" text and a packed long pcode, and that a
 * plain number stays a plain pcode.
 */
package valvadex.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WsKeyPcodeTest {

	@Test
	public void workspaceKeyRoundTrip() {
		long pcode = WsKey.parse("7-201-3");
		// The parts pack as 7 << 32 | 201 << 16 | 3, and 201 is 0xc9.
		assertEquals(0x0000000700c90003L, pcode);
		assertEquals("7-201-3", WsKey.toString(pcode));
		WsKey k = WsKey.createFromPcode(WsKey.parse("70000-32767-65535"));
		assertEquals(70000, k.getWsid());
		assertEquals(32767, k.getProduct());
		assertEquals(-1, k.sysid); // 65535 wraps as a short and must not spill into product
		assertTrue(WsKey.isWorkspace(pcode));

		// A single number is taken as the pcode itself and is not a workspace key; text that does
		// not parse gives 0.
		assertEquals(12345L, WsKey.parse("12345"));
		assertFalse(WsKey.isWorkspace(12345L));
		assertEquals("12345", WsKey.toString(12345L));
		assertEquals(0L, WsKey.parse("x"));
	}
}
