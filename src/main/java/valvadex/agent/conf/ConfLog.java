package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * The agent's own log file. An empty log_dir means "logs" under the agent home.
 */
public class ConfLog {

	public static String log_dir = "";

	public static void apply(Configure conf) {
		// Stored as read; nothing here resolves or creates the directory.
		log_dir = conf.getValue("log_dir", "");
	}
}
