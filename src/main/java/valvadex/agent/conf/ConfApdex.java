package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Apdex thresholds in ms: a transaction up to T is satisfied, up to 4T tolerated.
 */
public class ConfApdex {

	public static int apdex_time_t = 1200;
	public static int apdex_time_4t = 4800;

	public static void apply(Configure conf) {
		apdex_time_t = conf.getInt("apdex_time_t", 1200);
		// The 4T default follows T: apdex_time_t 1000 gives 4000 unless apdex_time_4t is set.
		apdex_time_4t = conf.getInt("apdex_time_4t", apdex_time_t * 4);
	}
}
