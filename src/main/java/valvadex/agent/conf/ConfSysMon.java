/*
 * Holds the settings for host and container resource monitoring: SIGAR, OSHI, ECS, Linux proc
 * stat, CPU, disk and OOM events, and OSHI plugins. apply reloads them from a Configure, gating
 * the SIGAR and OSHI switches on conf.enabled and the ECS switch on an environment variable.
 * findType then reduces the applied switches, plus a flag on the global Configure instance, to a
 * single SYSTYPE code. apply has to run before findType for the configured values to count instead
 * of the field defaults.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.util.SystemUtil;

public class ConfSysMon {

	public static boolean aws_ecs_enabled = false;
	public static boolean debug_aws_ecs_enabled = false;

	/**
	 * After apply this is never below 1000, because smaller configured values are raised to 1000.
	 */
	public static int aws_ecs_stat_interval = 3000;

	public static String aws_ecs_limits_uri_postfix = "/task";
	public static boolean aws_ecs_limits_uri_postfix_enabled = true;
	public static boolean aws_ecs_metadata_uri_recent_enabled = false;

	public static boolean linux_proc_stat_enabled = false;

	public static float correction_factor_cpu = 1.0f;
	public static float correction_factor_pcpu = 1.0f;

	public static boolean sigar_enabled = false;
	public static boolean sigar_disk_enabled = false;
	public static String sigar_disk_path = ".";
	public static long sigar_disk_interval = 300000L;

	public static boolean oshi_enabled = false;
	public static boolean oshi_disk_enabled = true;
	public static String oshi_disk_path = ".";
	public static long oshi_disk_interval = 300000L;


	public static boolean _enable_emb_sigar = true;
	public static int cpu_event_percent = 90;
	public static int cpu_event_duration = 10000;
	public static long cpu_event_interval = 300000L;
	public static boolean cpu_event_enabled = false;
	public static String cpu_event_action = null;

	public static int disk_event_percent = 90;
	public static long disk_event_interval = 3600000L;
	public static boolean disk_event_enabled = false;
	public static String disk_event_action = null;

	public static boolean event_oom_enabled = false;
	public static long oom_event_interval = 30000;

	public static boolean oshi_network_enabled = false;

	public static String oshi_network_prefix = "";

	public static boolean oshi_proc_mem_enabled = false;
	public static int linux_pagesize = 0;
	public static boolean oshi_proc_cpu_from_sysfile = false;

	public static boolean oshi_plugin_enabled = false;
	public static boolean debug_oshi_plugin_loader = false;
	public static int oshi_plugin_interval = 5000;

	public static int oshi_plugin_load_interval = 10000;

	/**
	 * Defaults to the oshi folder under the valvadex.home system property, or ./oshi when that
	 * property is unset. apply rebuilds the same default.
	 */
	public static String oshi_plugin_libroot = System.getProperty("valvadex.home", ".") + "/oshi";

	public static void apply(Configure conf) {
		// Enable Proof
		sigar_enabled = conf.enabled && conf.getBoolean("sigar_enabled", false);
		sigar_disk_enabled = conf.enabled && conf.getBoolean("sigar_disk_enabled", false);
		// The key's default is the sigar_enabled value computed two lines above, so that
		// assignment must come first. An unset key then follows the SIGAR switch.
		_enable_emb_sigar = conf.enabled && conf.getBoolean("_enable_emb_sigar", sigar_enabled);
		sigar_disk_path = conf.getValue("sigar_disk_path", ".");
		sigar_disk_interval = conf.getLong("sigar_disk_interval", 300000L);

		// Enable Proof
		oshi_enabled = conf.enabled && conf.getBoolean("oshi_enabled", false);
		// Although the key's default is true, this switch is still false whenever conf.enabled is
		// false, because && short-circuits before the lookup.
		oshi_disk_enabled = conf.enabled && conf.getBoolean("oshi_disk_enabled", true);
		oshi_disk_path = conf.getValue("oshi_disk_path", ".");
		oshi_disk_interval = conf.getLong("oshi_disk_interval", 300000L);

		//ECS Proof
		try {
			// ECS monitoring is switched on only when the ECS container metadata variable exists.
			// valvadex.ecs.enabled can turn it off but cannot turn it on outside ECS.
			String meta_uri = System.getenv("ECS_CONTAINER_METADATA_URI");
			// If getenv throws, the empty catch skips this assignment and aws_ecs_enabled keeps
			// its previous value.
			aws_ecs_enabled = meta_uri != null;
			if (aws_ecs_enabled) {
				aws_ecs_enabled = conf.getBoolean("valvadex.ecs.enabled", true);
			}
		} catch (Throwable ignore) { }
		debug_aws_ecs_enabled = conf.getBoolean("debug_aws_ecs_enabled", false);
		aws_ecs_metadata_uri_recent_enabled = conf.getBoolean("aws_ecs_metadata_uri_recent_enabled", false);
		aws_ecs_limits_uri_postfix_enabled = conf.getBoolean("aws_ecs_limits_uri_postfix_enabled", true);
		aws_ecs_limits_uri_postfix = conf.getValue("aws_ecs_limits_uri_postfix", "/task");

		linux_proc_stat_enabled = conf.getBoolean("linux_proc_stat_enabled", false);

		correction_factor_cpu = conf.getFloat("correction_factor_cpu", 1.0f);
		correction_factor_pcpu = conf.getFloat("correction_factor_pcpu", 1.0f);


		aws_ecs_stat_interval = conf.getInt("aws_ecs_stat_interval", 3000);
		// For example, 500 becomes 1000, while the default 3000 passes through unchanged.
		if (aws_ecs_stat_interval < 1000) {
			aws_ecs_stat_interval = 1000;
		}

		disk_event_percent = conf.getInt("disk_event_percent", 90);
		disk_event_interval = conf.getLong("disk_event_interval", 3600000L);
		disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
		disk_event_action = conf.getValue("disk_event_action", "");


		cpu_event_percent = conf.getInt("cpu_event_percent", 90);
		cpu_event_duration = conf.getInt("cpu_event_duration", 10000);
		cpu_event_interval = conf.getLong("cpu_event_interval", 300000L);
		cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
		cpu_event_action = conf.getValue("cpu_event_action", "");

		oshi_proc_mem_enabled = conf.getBoolean("oshi_proc_mem_enabled", false);

		oshi_network_enabled = conf.getBoolean("oshi_network_enabled", false);
		oshi_network_prefix = conf.getValue("oshi_network_prefix", "");
		oshi_proc_cpu_from_sysfile = conf.getBoolean("oshi_proc_cpu_from_sysfile", false);
		linux_pagesize = conf.getInt("linux_pagesize", 0);
		event_oom_enabled = conf.getBoolean("event_oom_enabled", false);
		oom_event_interval = conf.getLong("oom_event_interval", 30000);

		oshi_plugin_enabled = conf.getBoolean("oshi_plugin_enabled", false);
		oshi_plugin_libroot = conf.getValue("oshi_plugin_libroot", System.getProperty("valvadex.home", ".") + "/oshi");
		debug_oshi_plugin_loader = conf.getBoolean("debug_oshi_plugin_loader", false);
		// The third argument is the lower bound, which applies to the default as well.
		oshi_plugin_interval = conf.getInt("oshi_plugin_interval", 5000, 2000);
		
		// Same bounded form as above: a configured 3000 yields 5000, and the default 10000 is
		// kept.
		oshi_plugin_load_interval =   conf.getInt("oshi_plugin_load_interval", 10000, 5000);
	}

	// Host monitoring type code chosen from the active configuration.
	public static byte findType() {
		// Every branch below reassigns t, so NONE is never what this method returns.
		byte t = SYSTYPE.NONE;
		// The checks run in fixed priority order: the micro flag, ECS, Linux proc stat, OSHI,
		// SIGAR, and finally JMX. For example, with both oshi_enabled and sigar_enabled true, the
		// result is OSHI.
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			t = SYSTYPE.KUBE;
		} else if (ConfSysMon.aws_ecs_enabled) {
			t = SYSTYPE.ECS;
		} else if (ConfSysMon.linux_proc_stat_enabled) {
			// LINUX requires both the system property check and the proc-based Linux check to
			// pass.
			if (SystemUtil.IS_LINUX && LinuxProcStatUtil.isLinux()) {
				t = SYSTYPE.LINUX;
			} else {
				// When Linux proc stat is requested on a host that fails either Linux check, the
				// result falls straight to JMX. OSHI and SIGAR are not tried, even if they are
				// enabled.
				t = SYSTYPE.JMX;
			}
		} else if (ConfSysMon.oshi_enabled) {
			t = SYSTYPE.OSHI;
		} else if (ConfSysMon.sigar_enabled) {
			t = SYSTYPE.SIGAR;
		} else {
			t = SYSTYPE.JMX;
		}
		return t;
	}
}
