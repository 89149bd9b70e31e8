/*
 * Copies debug_dbc_sid_enabled from Configure into a static field on each apply, defaulting to
 * off.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDBC {

	public static boolean debug_dbc_sid_enabled = false;

	public static void apply(Configure conf) {
		debug_dbc_sid_enabled = conf.getBoolean("debug_dbc_sid_enabled", false);
	}
}
