/*
 * Holds the switches and method patterns that shape bytecode weaving, and refreshes them from
 * Configure in apply. Comma lists become arrays through getPatterns. The two ignore lists are then
 * rewritten from dotted to slash form, and the _has_async flags are derived from the async lists,
 * so these derived values only hold once apply has finished. getHookSignature folds the
 * visitor-shaping values, plus two ConfInstrumentation switches, into one int that changes when
 * any of them does. getDumpBase resolves and creates the dump directory. Each field is a plain
 * static that apply replaces with a new value.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

/**
 * Switches and patterns that decide which visitors AgentTransformer builds and what they weave.
 * Pattern settings are comma-separated lists.
 */
public class ConfHook {

	/**
	 * Each switch here is read with a default of true, so a missing key leaves that group of
	 * visitors on.
	 */
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_dyna = true;
	public static boolean _enable_asm_async = true;
	public static boolean _enable_emb_httpc = true;
	public static boolean _enable_emb_tools = true;

	/**
	 * These initial values only hold until the first apply; from then on the first two take their
	 * defaults from ConfWeaving instead of from here.
	 */
	public static boolean hook_http_default_enabled = true;
	public static boolean hook_db_native_enabled = true;
	public static boolean hook_drivermanager_enabled = false;
	public static boolean hooklog_enabled = false;
	public static boolean hook_thread_start_enabled = false;
	public static boolean hook_reactor_methods_enabled = false;
	public static boolean hook_HttpURLConnection_startup_enabled = true;
	public static boolean hook_HttpURLConnection_weblogic_startup_enabled = false;

	public static boolean hook_dump_enabled = false;
	public static String hook_dump_dir = "";
	public static boolean debug_hook_error_enabled = false;

	/**
	 * 0 class name, 1 method name, 2 first string argument; 10 and above the return value.
	 */
	public static int hook_httpc_name_mode = 0;

	/**
	 * Methods each visitor weaves, one setting per visitor whose targets are not fixed. Empty
	 * leaves every class alone.
	 */
	public static String[] hook_service_patterns = new String[0];
	public static String[] hook_service_background_patterns = new String[0];
	public static String[] hook_service_reactor_patterns = new String[0];
	public static String[] hook_trace_name_patterns = new String[0];
	public static String[] hook_gtid_args_patterns = new String[0];
	public static String[] hook_gtid_return_patterns = new String[0];
	public static String[] hook_cap_args_patterns = new String[0];
	public static String[] hook_cap_return_patterns = new String[0];
	public static String[] hook_cap_this_patterns = new String[0];
	public static String[] hook_cap_return_wclientid_patterns = new String[0];
	public static String[] hook_cap_return_login_patterns = new String[0];
	public static String[] hook_method_patterns = new String[0];
	public static String[] hook_method_component_patterns = new String[0];
	public static String[] hook_method_stat_patterns = new String[0];
	public static String[] hook_method_log_patterns = new String[0];
	public static String[] hook_debug_method_patterns = new String[0];
	public static String[] hook_trace_helper_patterns = new String[0];
	public static String[] hook_trace_helper_start_patterns = new String[0];
	public static String[] hook_trace_helper_end_patterns = new String[0];
	public static String[] hook_dyna_service_patterns = new String[0];
	public static String[] hook_dyna_method_patterns = new String[0];
	public static String[] hook_custom_leak_open_patterns = new String[0];
	public static String[] hook_custom_leak_close_patterns = new String[0];
	/**
	 * Names the holders whose size limit ConfCollection.collection_holder_max_size sets.
	 */
	public static String[] hook_collection_holder_patterns = new String[0];
	/**
	 * Names the get-connection methods that feed the ConfPool figures.
	 */
	public static String[] hook_connection_pool_patterns = new String[0];
	public static String[] hook_log_custom_patterns = new String[0];
	public static String[] hook_exception_create_patterns = new String[0];
	public static String[] hook_httpc_name_patterns = new String[0];

	/**
	 * Each point is the index of the argument to wrap, or -1 for the return value.
	 */
	public static String[] hook_async_supplier_patterns = new String[0];
	public static int hook_async_supplier_point = 0;
	public static String[] hook_async_runnable_patterns = new String[0];
	public static int hook_async_runnable_point = 0;
	public static String[] hook_async_consumer_patterns = new String[0];
	public static int hook_async_consumer_point = 0;
	public static String[] hook_async_future_patterns = new String[0];
	/**
	 * The only point that defaults to -1, the return value; the other four default to argument
	 * index 0, the first argument.
	 */
	public static int hook_async_future_point = -1;
	public static String[] hook_async_function_patterns = new String[0];
	public static int hook_async_function_point = 0;

	/**
	 * Not settings of their own: apply sets each from whether its pattern list has any entry, so
	 * "a.B.m,c.D.n" gives true and an empty list false, and readers test one boolean instead of an
	 * array.
	 */
	public static boolean _has_async_supplier = false;
	public static boolean _has_async_runnable = false;
	public static boolean _has_async_consumer = false;
	public static boolean _has_async_future = false;
	public static boolean _has_async_function = false;

	/**
	 * Both lists hold internal names ('/' separated); the settings may use dots.
	 */
	public static String[] bci_ignore_packages = new String[0];
	/**
	 * Rebuilt as a new StringSet on every apply from the converted names, so entries removed from
	 * the setting disappear too.
	 */
	public static StringSet hook_ignore_classes = new StringSet();

	/**
	 * Every boolean and int default here matches its field's initializer, except the two that
	 * follow ConfWeaving, so removing a key on reload puts the value back to its default instead
	 * of keeping the previous one.
	 */
	public static void apply(Configure conf) {
		_enable_asm_http = conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_httpc = conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_method = conf.getBoolean("_enable_asm_method", true);
		_enable_asm_etc = conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_dyna = conf.getBoolean("_enable_asm_dyna", true);
		_enable_asm_async = conf.getBoolean("_enable_asm_async", true);
		_enable_emb_httpc = conf.getBoolean("_enable_emb_httpc", true);
		_enable_emb_tools = conf.getBoolean("_enable_emb_tools", true);

		// ConfWeaving turns these two off for mule-4.5 only during its first five applies, so the
		// default follows that module to keep them off on later reloads.
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", !ConfWeaving.weaving_mule4_5_enabled);
		hook_db_native_enabled = conf.getBoolean("hook_db_native_enabled", !ConfWeaving.weaving_mule4_5_enabled);
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", false);
		hooklog_enabled = conf.getBoolean("hooklog_enabled", false);
		hook_thread_start_enabled = conf.getBoolean("hook_thread_start_enabled", false);
		hook_reactor_methods_enabled = conf.getBoolean("hook_reactor_methods_enabled", false);
		hook_HttpURLConnection_startup_enabled = conf.getBoolean("hook_HttpURLConnection_startup_enabled", true);
		hook_HttpURLConnection_weblogic_startup_enabled = conf.getBoolean("hook_HttpURLConnection_weblogic_startup_enabled", false);

		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		hook_dump_dir = conf.getValue("hook_dump_dir", "");
		debug_hook_error_enabled = conf.getBoolean("debug_hook_error_enabled", false);

		hook_httpc_name_mode = conf.getInt("hook_httpc_name_mode", 0);

		// Each list is re-read on every apply, so a reload that drops a pattern drops its entry
		// too.
		hook_service_patterns = getPatterns(conf, "hook_service_patterns");
		hook_service_background_patterns = getPatterns(conf, "hook_service_background_patterns");
		hook_service_reactor_patterns = getPatterns(conf, "hook_service_reactor_patterns");
		hook_trace_name_patterns = getPatterns(conf, "hook_trace_name_patterns");
		hook_gtid_args_patterns = getPatterns(conf, "hook_gtid_args_patterns");
		hook_gtid_return_patterns = getPatterns(conf, "hook_gtid_return_patterns");
		hook_cap_args_patterns = getPatterns(conf, "hook_cap_args_patterns");
		hook_cap_return_patterns = getPatterns(conf, "hook_cap_return_patterns");
		hook_cap_this_patterns = getPatterns(conf, "hook_cap_this_patterns");
		hook_cap_return_wclientid_patterns = getPatterns(conf, "hook_cap_return_wclientid_patterns");
		hook_cap_return_login_patterns = getPatterns(conf, "hook_cap_return_login_patterns");
		hook_method_patterns = getPatterns(conf, "hook_method_patterns");
		hook_method_component_patterns = getPatterns(conf, "hook_method_component_patterns");
		hook_method_stat_patterns = getPatterns(conf, "hook_method_stat_patterns");
		hook_method_log_patterns = getPatterns(conf, "hook_method_log_patterns");
		hook_debug_method_patterns = getPatterns(conf, "hook_debug_method_patterns");
		hook_trace_helper_patterns = getPatterns(conf, "hook_trace_helper_patterns");
		hook_trace_helper_start_patterns = getPatterns(conf, "hook_trace_helper_start_patterns");
		hook_trace_helper_end_patterns = getPatterns(conf, "hook_trace_helper_end_patterns");
		hook_dyna_service_patterns = getPatterns(conf, "hook_dyna_service_patterns");
		hook_dyna_method_patterns = getPatterns(conf, "hook_dyna_method_patterns");
		hook_custom_leak_open_patterns = getPatterns(conf, "hook_custom_leak_open_patterns");
		hook_custom_leak_close_patterns = getPatterns(conf, "hook_custom_leak_close_patterns");
		hook_collection_holder_patterns = getPatterns(conf, "hook_collection_holder_patterns");
		hook_connection_pool_patterns = getPatterns(conf, "hook_connection_pool_patterns");
		hook_log_custom_patterns = getPatterns(conf, "hook_log_custom_patterns");
		hook_exception_create_patterns = getPatterns(conf, "hook_exception_create_patterns");
		hook_httpc_name_patterns = getPatterns(conf, "hook_httpc_name_patterns");

		hook_async_supplier_patterns = getPatterns(conf, "hook_async_supplier_patterns");
		hook_async_supplier_point = conf.getInt("hook_async_supplier_point", 0);
		hook_async_runnable_patterns = getPatterns(conf, "hook_async_runnable_patterns");
		hook_async_runnable_point = conf.getInt("hook_async_runnable_point", 0);
		hook_async_consumer_patterns = getPatterns(conf, "hook_async_consumer_patterns");
		hook_async_consumer_point = conf.getInt("hook_async_consumer_point", 0);
		hook_async_future_patterns = getPatterns(conf, "hook_async_future_patterns");
		hook_async_future_point = conf.getInt("hook_async_future_point", -1);
		hook_async_function_patterns = getPatterns(conf, "hook_async_function_patterns");
		hook_async_function_point = conf.getInt("hook_async_function_point", 0);

		// Must stay after the async lists above: each flag reads the array just assigned, so
		// moving it up would test the previous apply's lists.
		_has_async_supplier = hook_async_supplier_patterns.length > 0;
		_has_async_runnable = hook_async_runnable_patterns.length > 0;
		_has_async_consumer = hook_async_consumer_patterns.length > 0;
		_has_async_future = hook_async_future_patterns.length > 0;
		_has_async_function = hook_async_function_patterns.length > 0;

		// Converted after splitting, so a setting of "a.b.c" is stored as "a/b/c" to match the
		// internal names isBciIgnorePackages receives.
		bci_ignore_packages = toInternal(getPatterns(conf, "bci_ignore_packages"));
		hook_ignore_classes = new StringSet(toInternal(getPatterns(conf, "hook_ignore_classes")));
	}

	/**
	 * Splits the key's value on commas into an array; an absent key falls back to the empty string
	 * as source text.
	 */
	private static String[] getPatterns(Configure conf, String key) {
		return conf.getStringSet(key, "", ",").getArray();
	}

	/**
	 * Rewrites the given array in place and returns that same array; every dot becomes a slash,
	 * and a name that already uses slashes is left as it is.
	 */
	private static String[] toInternal(String[] names) {
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].replace('.', '/');
		}
		return names;
	}

	/**
	 * Plain prefix test with startsWith on the slash form, so the entry "a/b" matches "a/b/C" and
	 * also "a/bc/D"; an empty list matches nothing and returns false.
	 */
	public static boolean isBciIgnorePackages(String internalName) {
		// Read into a local once, because apply assigns a new array rather than editing this one;
		// the loop then runs on a single list even if a reload happens meanwhile.
		String[] pkgs = bci_ignore_packages;
		for (int i = 0; i < pkgs.length; i++) {
			if (internalName.startsWith(pkgs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computed on every call, because ConfInstrumentation.apply runs after this class's apply and
	 * its switches also decide the visitor list. Patterns count too: visitors take them when built.
	 */
	public static int getHookSignature() {
		StringBuilder sb = new StringBuilder();
		// The order of this array fixes each flag's position in the string, so reordering, adding
		// or removing an entry changes every signature even when no setting changed.
		boolean[] flags = { _enable_asm_http, _enable_asm_nonhttp, _enable_asm_jdbc, _enable_asm_httpc,
				_enable_asm_method, _enable_asm_etc, _enable_asm_dyna, hook_drivermanager_enabled, hooklog_enabled,
				hook_thread_start_enabled, hook_reactor_methods_enabled, hook_http_default_enabled,
				hook_db_native_enabled, ConfInstrumentation.instrumentation_rmi_enabled,
				ConfInstrumentation.instrumentation_executor_enabled };
		for (int i = 0; i < flags.length; i++) {
			// One character per flag, with no separator: all fifteen on give fifteen 1s. This
			// works because the count is fixed.
			sb.append(flags[i] ? '1' : '0');
		}
		String[][] patterns = { hook_service_patterns, hook_service_background_patterns,
				hook_service_reactor_patterns, hook_trace_name_patterns, hook_gtid_args_patterns,
				hook_gtid_return_patterns, hook_cap_args_patterns, hook_cap_return_patterns, hook_cap_this_patterns,
				hook_cap_return_wclientid_patterns, hook_cap_return_login_patterns, hook_method_patterns,
				hook_method_component_patterns, hook_method_stat_patterns, hook_method_log_patterns,
				hook_debug_method_patterns, hook_trace_helper_patterns, hook_trace_helper_start_patterns,
				hook_trace_helper_end_patterns, hook_dyna_service_patterns, hook_dyna_method_patterns,
				hook_custom_leak_open_patterns, hook_custom_leak_close_patterns, hook_collection_holder_patterns,
				hook_connection_pool_patterns, hook_log_custom_patterns, hook_exception_create_patterns,
				hook_httpc_name_patterns,
				hook_async_supplier_patterns, hook_async_runnable_patterns, hook_async_consumer_patterns,
				hook_async_future_patterns, hook_async_function_patterns };
		for (int i = 0; i < patterns.length; i++) {
			// The '|' before each list keeps entries tied to their list: ["a","b"] then [] gives
			// "|a,b,|", while ["a"] then ["b"] gives "|a,|b,", and an empty list still leaves its
			// marker.
			sb.append('|');
			for (int j = 0; j < patterns[i].length; j++) {
				sb.append(patterns[i][j]).append(',');
			}
		}
		// The five points come last; with their defaults this appends "|0,0,0,-1,0".
		sb.append('|').append(hook_async_supplier_point).append(',').append(hook_async_runnable_point)
				.append(',').append(hook_async_consumer_point).append(',').append(hook_async_future_point)
				.append(',').append(hook_async_function_point);
		// String.hashCode is defined by the characters alone, so equal settings give the same
		// value across reloads and processes.
		return sb.toString().hashCode();
	}

	/**
	 * An empty hook_dump_dir means "dump" under the agent home.
	 */
	public static File getDumpBase() {
		// A relative hook_dump_dir is resolved by File against the working directory, not the
		// agent home.
		File dir = hook_dump_dir.length() > 0 ? new File(hook_dump_dir) : new File(Configure.getHomeDir(), "dump");
		// Creates any missing parents on each call; when the directory already exists this does
		// nothing.
		dir.mkdirs();
		return dir;
	}
}
