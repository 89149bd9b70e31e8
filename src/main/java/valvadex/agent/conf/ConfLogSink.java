/*
 * Copies logsink_high_secure_enabled and watchlog_enabled from Configure on each apply; an absent
 * key resets either one to false.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfLogSink {

	public static boolean logsink_high_secure_enabled = false;
	public static boolean watchlog_enabled = false;

	public static void apply(Configure conf) {
		logsink_high_secure_enabled = conf.getBoolean("logsink_high_secure_enabled", false);
		watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
	}
}
