/*
 * Copies the multi-trace settings from Configure on each apply and derives two values that readers
 * would otherwise recompute: whether a custom trace header is set, and the hash of the spec label.
 * The derived fields are rewritten in the same apply as their sources, so they agree once apply
 * returns.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Multi-trace settings: the headers that carry the caller's ids between processes and the spec
 * label this agent sends with them.
 */
public class ConfMTrace {

	public static boolean mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = false;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean mtrace_traceparent_enabled = false;

	/**
	 * Percentage (0 to 100) of outgoing calls that start a multi-trace id when the transaction
	 * has none.
	 */
	public static int mtrace_rate = 10;
	public static int mtrace_basetime = 100;
	public static int mtrace_send_url_length = 80;

	/**
	 * Header names are settings too; apply falls back to these same literals when a key is absent.
	 */
	public static String _trace_mtrace_poid_key = "x-wtap-po";
	public static String _trace_mtrace_caller_key = "x-wtap-mst";
	public static String _trace_mtrace_spec_key1 = "x-wtap-sp1";
	public static String _trace_mtrace_traceparent_key = "traceparent";

	public static String custom_trace_header_key = "";
	public static boolean _custom_trace_header_enabled = false;

	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", false);

		mtrace_rate = conf.getInt("mtrace_rate", 10);
		mtrace_basetime = conf.getInt("mtrace_basetime", 100);
		mtrace_send_url_length = conf.getInt("mtrace_send_url_length", 80);

		_trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-wtap-po");
		_trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-wtap-mst");
		_trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-wtap-sp1");
		_trace_mtrace_traceparent_key = conf.getValue("_trace_mtrace_traceparent_key", "traceparent");

		custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
		// True for any non-empty key, for example "X-Request-Id"; an absent key gives "" and so
		// false.
		_custom_trace_header_enabled = StringUtil.isNotEmpty(custom_trace_header_key);

		mtrace_spec = conf.getValue("mtrace_spec", "");
		// Hashed with HashUtil on each apply, so the hash always belongs to the spec just read.
		mtrace_spec_hash = HashUtil.hash(mtrace_spec);
	}
}
