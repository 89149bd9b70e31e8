package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Periodic stack snapshots of the active transactions' threads.
 */
public class ConfActiveStack {

	public static boolean active_stack_enabled = true;
	public static int active_stack_interval = 10000;

	public static void apply(Configure conf) {
		active_stack_enabled = conf.getBoolean("active_stack_enabled", true);
		active_stack_interval = conf.getInt("active_stack_interval", 10000);
	}
}
