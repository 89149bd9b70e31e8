package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * The agent's own log file. An empty log_dir means "logs" under the agent home.
 */
public class ConfLog {

	public static String log_dir = "";
	public static boolean log_rotation_enabled = true;
	public static int log_keep_days = 7;

	public static void apply(Configure conf) {
		log_dir = conf.getValue("log_dir", "");
		log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
		log_keep_days = conf.getInt("log_keep_days", 7);
	}
}
