package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Disk usage collection for the listed paths.
 */
public class ConfDiskUsage {

	public static boolean disk_usage_enabled = false;
	public static String[] disk_usage_paths = new String[0];

	public static void apply(Configure conf) {
		disk_usage_enabled = conf.getBoolean("disk_usage_enabled", false);
		disk_usage_paths = conf.getStringSet("disk_usage_paths", "", ",").getArray();
	}
}
