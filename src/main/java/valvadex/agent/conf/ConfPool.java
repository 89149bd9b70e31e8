package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Pool figures fed by the connection pools' get-connection methods (ConfHook
 * hook_connection_pool_patterns names them).
 */
public class ConfPool {

	public static boolean pool_stat_enabled = true;

	public static void apply(Configure conf) {
		// On by default, unlike most switches among these settings.
		pool_stat_enabled = conf.getBoolean("pool_stat_enabled", true);
	}
}
