/*
 * Keeps the request-log settings in static fields that apply reloads from a Configure: three
 * boolean switches with their defaults, four key lists and one flag derived from them. Readers see
 * the values from the most recent apply call.
 */
package valvadex.reqlog;

import valvadex.agent.Configure;

/**
 * Request-log settings. The key lists (comma-separated) name the request headers, parameters,
 * cookies and response headers copied into each log record; an empty list is null.
 */
public class ReqLogConf {

	public static boolean reqlog_enabled = false;
	public static boolean reqlog_file_enabled = true;
	public static boolean reqlog_logsink_enabled = false;

	public static String[] reqlog_header = null;
	public static String[] reqlog_parameter = null;
	public static String[] reqlog_cookie = null;
	public static String[] reqlog_resp_header = null;
	/**
	 * Derived rather than configured: true when at least one of the four key lists is non-null.
	 */
	public static boolean _reqlog_has_httpreq = false;

	public static void apply(Configure conf) {
		reqlog_enabled = conf.getBoolean("reqlog_enabled", false);
		reqlog_file_enabled = conf.getBoolean("reqlog_file_enabled", true);
		reqlog_logsink_enabled = conf.getBoolean("reqlog_logsink_enabled", false);

		reqlog_header = getKeys(conf, "reqlog_header");
		reqlog_parameter = getKeys(conf, "reqlog_parameter");
		reqlog_cookie = getKeys(conf, "reqlog_cookie");
		reqlog_resp_header = getKeys(conf, "reqlog_resp_header");
		// This must run after the four lists are assigned, because it reads them.
		_reqlog_has_httpreq = reqlog_header != null || reqlog_parameter != null || reqlog_cookie != null
				|| reqlog_resp_header != null;
	}

	private static String[] getKeys(Configure conf, String key) {
		// The default is empty and the separator is a comma, so an unset or blank setting yields
		// no keys.
		String[] keys = conf.getStringSet(key, "", ",").getArray();
		// Null instead of an empty array lets a caller test a list with one null check, as
		// _reqlog_has_httpreq does.
		return keys.length == 0 ? null : keys;
	}
}
