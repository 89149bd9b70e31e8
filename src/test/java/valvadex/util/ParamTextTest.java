/*
 * Checks that ParamText finds keys between marks in order of appearance, replaces each of them
 * with one value, and leaves an unclosed mark as plain text.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ParamTextTest {

	@Test
	public void keysAndSubstitution() {
		ParamText p = new ParamText("{type}-{ip2}-{ip3}-{port}", "{", "}");
		assertEquals(Arrays.asList("type", "ip2", "ip3", "port"), p.getKeyList());
		assertEquals("v-v-v-v", p.getText("v"));

		// The one-argument constructor uses ${ and } as marks, so {x} stays literal and a repeated
		// key is listed twice.
		ParamText banner = new ParamText(" ValvaDex ${version} / ${version} {x}");
		assertEquals(Arrays.asList("version", "version"), banner.getKeyList());
		assertEquals(" ValvaDex 1.2 / 1.2 {x}", banner.getText("1.2"));
	}

	@Test
	public void unclosedMarkStaysText() {
		// An opening mark with no closing one yields no key and is kept as text.
		ParamText p = new ParamText("a ${b", "${", "}");
		assertEquals(0, p.getKeyList().size());
		assertEquals("a ${b", p.getText("z"));
		assertEquals("plain", new ParamText("plain").getText("z"));
	}
}
