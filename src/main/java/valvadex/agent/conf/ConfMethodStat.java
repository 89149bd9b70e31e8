/*
 * Copies method_stat_enabled from Configure on each apply, so an absent key turns the statistics
 * off again.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Per-method statistics woven by MethodStatASM.
 */
public class ConfMethodStat {

	public static boolean method_stat_enabled = false;

	public static void apply(Configure conf) {
		method_stat_enabled = conf.getBoolean("method_stat_enabled", false);
	}
}
