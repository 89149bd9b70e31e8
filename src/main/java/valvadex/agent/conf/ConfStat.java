/*
 * Copies seven statistics switches from Configure on each apply. Each default passed to getBoolean
 * equals the field's initializer, so a key removed on reload returns the switch to its starting
 * value rather than keeping the last one read. The ip, status-URL, user-agent and domain switches
 * come back on, and the other three come back off.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Switches for the per-transaction statistics collected at the end of each web transaction.
 */
public class ConfStat {

	public static boolean stat_ip_enabled = true;
	public static boolean stat_ipurl_enabled = false;
	public static boolean stat_status_url_enabled = true;
	public static boolean stat_useragent_enabled = true;
	public static boolean stat_login_enabled = false;
	public static boolean stat_domain_enabled = true;
	public static boolean stat_referer_enabled = false;

	public static void apply(Configure conf) {
		stat_ip_enabled = conf.getBoolean("stat_ip_enabled", true);
		stat_ipurl_enabled = conf.getBoolean("stat_ipurl_enabled", false);
		stat_status_url_enabled = conf.getBoolean("stat_status_url_enabled", true);
		stat_useragent_enabled = conf.getBoolean("stat_useragent_enabled", true);
		stat_login_enabled = conf.getBoolean("stat_login_enabled", false);
		stat_domain_enabled = conf.getBoolean("stat_domain_enabled", true);
		stat_referer_enabled = conf.getBoolean("stat_referer_enabled", false);
	}
}
