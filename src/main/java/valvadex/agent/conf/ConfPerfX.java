package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Extended performance counters.
 */
public class ConfPerfX {

	public static boolean perfx_enabled = false;

	public static void apply(Configure conf) {
		perfx_enabled = conf.getBoolean("perfx_enabled", false);
	}
}
