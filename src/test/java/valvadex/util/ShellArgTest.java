/*
 * Checks that ShellArg pairs each dash key with the token after it, giving null when there is
 * none.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShellArgTest {

	@Test
	public void keyValuePairs() {
		String cmd = "jeus.server.ServerBootstrapper -u admin -verbose -domain d1 -server  ms1 -last";
		// The double space before ms1 still leaves ms1 paired with -server.
		ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
		assertEquals("ms1", arg.get("-server"));
		assertEquals("d1", arg.get("-domain"));
		assertEquals("admin", arg.get("-u"));
		assertNull(arg.get("-verbose")); // followed by another key
		// A key in last place has no following token.
		assertNull(arg.get("-last"));
		// Keys are looked up with their dash, exactly as written.
		assertNull(arg.get("server"));
		assertNull(new ShellArg(new String[0]).get("-server"));
	}
}
