package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;

/**
 * Run on every counter cycle: builds the automatic URL patterns when their scan time has come,
 * and on a change of trace_normalize_urls_reset drops them and starts a new collection that is
 * scanned boot_scan_wait_time later.
 */
public class RebuildUrlNormScheduler {

	/**
	 * Read at class load, so the value in effect at start is not taken as a change.
	 */
	private static int lastReset = Configure.getInstance().trace_normalize_urls_reset;

	public static void checkBuildScanOrReset() {
		Configure conf = Configure.getInstance();
		long now = System.currentTimeMillis();
		if (conf.trace_normalize_urls_reset != lastReset) {
			lastReset = conf.trace_normalize_urls_reset;
			UrlNormPathTreeBuilder.start(now + conf.boot_scan_wait_time);
			// After a reset no build runs in the same cycle; the new scan time is
			// boot_scan_wait_time ahead.
			return;
		}
		if (conf.trace_normalize_enabled && conf.trace_auto_normalize_enabled) {
			UrlNormPathTreeBuilder.buildIfDue(now);
		}
	}
}
