/*
 * Holds the agent's tracing settings as public static fields that other code reads directly, each
 * starting at a built-in default. apply copies a Configure into those fields in one synchronized
 * pass. Most reads go through private helpers that look up a key with "profile" rewritten to
 * "trace" first, then the original "profile" key, then a default. Some fields are derived rather
 * than read: step counts are clamped into order, collecting and SQL-parameter dump modes are
 * picked from flags, position lists are hashed, and per-category exception stack settings inherit
 * from the general ones. Because derived values use fields set earlier in apply, the order of its
 * statements matters.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Every field is static and shared by the whole process, and each apply call overwrites the values
 * left by the previous one.
 */
public class ConfTrace {

    /**
     * Each zip default equals the fallback apply passes for the same setting.
     */
    public static boolean trace_zip_enabled = true;
    public static int trace_zip_queue_size = 1000;
    public static int trace_zip_max_wait_time = 1000;
    public static int trace_zip_max_wait2_time = 5000;
    public static int trace_zip_max_buffer_size = 1048576; //1MB
    public static int trace_zip_min_size = 100;
    //개발 모드
    public static boolean debug_trace_zip_enabled = false;
    public static int debug_trace_zip_interval = 5000;
    public static int trace_txsplit_queue_size = 1000;
    public static boolean trace_http_header_enabled = false;
    /**
     * Comma-separated header names used as the ignore list only when neither
     * trace_http_header_ignore_keys nor profile_http_header_ignore_keys is set. The set below
     * starts empty and receives these names only when apply runs.
     */
    private static final String DEFAULT_IGNORE_HEADER = "Cookie,cookie,accept,user-agent,referer";
    public static StringSet trace_http_header_ignore_keys = new StringSet();
    public static boolean trace_http_header_hash_enabled = false;
    public static String trace_http_header_url_prefix = "/";
    public static boolean trace_http_parameter_enabled = false;
    /**
     * Null until apply tokenizes the configured parameter key list.
     */
    public static String[] trace_http_parameter_keys = null;
    public static String trace_http_parameter_url_prefix = "/";

    public static boolean trace_connection_open_enabled = true;

    /**
     * apply keeps normal <= heavy <= max for these three step limits; the defaults 1000, 1020 and
     * 1024 already satisfy that order.
     */
    public static int trace_step_normal_count = 1000;
    public static int trace_step_heavy_count = 1020;
    public static int trace_step_max_count = 1024;
    public static int trace_step_heavy_time = 100;

    /**
     * Not part of the clamping that apply performs on the three step counts above.
     */
    public static int trace_batch_main_step_max_count = 2000;

    /**
     * Serves both as the initial trace_basetime and as the default handed to getInt when a fixed
     * basetime is configured.
     */
    public final static int DEFAULT_PROFILE_BASETIME = 500;

    public static int trace_basetime = DEFAULT_PROFILE_BASETIME;
    public static boolean auto_trace_basetime = true;
    public static boolean trace_sql_param_enabled = false;
    public static boolean trace_batch_host_sql_param_enabled = false;
    public static boolean trace_sql_param_javatime_enabled = false;
    public static boolean trace_sql_resource_enabled = false;
    public static boolean trace_method_resource_enabled = false;
    public static boolean trace_httpc_resource_enabled = false;

    public static boolean _trace_prepare_sql = false;
    public static boolean trace_dbc_close = false;

    /**
     * Only 0 before the first apply; apply's if-chain always replaces it with a value from 1 to 4.
     */
    public static int _sql_param_dump_mode = 0;

    public static boolean circular_trace_enabled = false;
    public static boolean large_trace_enabled = false;
    public static boolean split_trace_enabled = false;
    /**
     * Set by apply to a value from 1 to 4 from the three flags above. Split takes precedence over
     * large, and large takes precedence over circular.
     */
    public static int _trace_collecting_mode = 1;

    public static int trace_error_jdbc_fetch_max = 10 * 1000;
    public static int trace_error_sql_time_max = 30 * 1000;
    public static int trace_error_httpc_time_max = 10 * 1000;
    public static int trace_error_tx_time_max = 0;
    public static boolean trace_error_step_enabled = false;

    /**
     * Each hash is 0 while its position list is empty; otherwise it holds the hash of the raw
     * configured string for that list.
     */
    public static int _trace_position_sql_hash = 0;
    public static int _trace_position_httpc_hash = 0;
    public static int _trace_position_method_hash = 0;

    /**
     * Empty arrays until apply fills them from comma-separated configuration.
     */
    public static String[] trace_position_sql = new String[0];
    public static String[] trace_position_httpc = new String[0];
    public static String[] trace_position_method = new String[0];

    public static int trace_position_depth = 100;

    public static boolean	trace_update_count				    = false;
    public static	int		trace_sql_param_length				= 40;
    public static	String	trace_sql_param_encoding    		= "";
    public static	boolean	trace_sql_param_show_length_enabled	= false;
    public static	boolean	trace_origin_url_enabled			= true;
    public static	boolean	trace_origin_httpc_enabled			= true;
    public static	boolean	trace_concern_error_enabled			= true;
    public static	boolean	trace_custom_leak_enabled			= true;
    public static	boolean	trace_filebody_enabled				= false;
    public static   String	trace_filebody_postfix			    = ".json";
    public static   int		trace_filebody_length               = 100;
    public static   boolean	trace_file_length_enabled           = false;
    public static   boolean	trace_from_stack_enabled		    = false;
    public static   boolean	custid_v1_enabled		    		= false;
    public static   boolean	trace_sql_rs_enabled		    	= true;
    public static   boolean	trace_sql_detached_enabled		    = false;
    public static   String	trace_sql_detached_suffix		    = "";
    public static   int trace_sql_detached_basetime				= 500;
    /**
     * Static initializers run in textual order, so these copy trace_sql_detached_enabled, which is
     * false at this point. apply later uses the freshly read detached flag as their default.
     */
    public static   boolean trace_sql_detached_start_enabled 	= trace_sql_detached_enabled;
    public static   boolean trace_sql_detached_end_enabled 		= trace_sql_detached_enabled;

    public static   String httpc_driver_name = null;

    public static boolean trace_sampling_enabled = false;
    public static int trace_sampling_tps = 10000;
    public static boolean	trace_send_enabled	= true;
    public static boolean	debug_trace_sampling	= false;
    public static boolean	trace_header_only_enabled	= false;

    /**
     * Recomputed by apply right after ignore_sql_hash_set is replaced, so callers can test a
     * boolean instead of the set size.
     */
    public static boolean _has_ignore_sql = false;
    public static IntSet ignore_sql_hash_set = new IntSet();

    public static boolean trace_remote_ip6_enabled = false;
    /**
     * Each element is a two-entry array built by getTraceExtraByParam from one colon-separated
     * pair.
     */
    public static List<String[]> trace_http_param_to_field = new ArrayList<String[]>(1);

    public static boolean trace_javax_servlet_enabled = true;
    public static boolean trace_sql_errorcode_enabled = true;
    public static boolean trace_sql_exception_enabled = true;
    public static boolean trace_exception_overwrite_enabled = true;
    public static boolean trace_exception_handler_overwrite_enabled = true;
    public static boolean trace_jakarta_servlet_enabled = true;

    public static boolean trace_exception_stack = false;
    public static boolean trace_exception_stack_overwrite_enabled = false;
    public static int trace_exception_depth = 50;
    public static int trace_exception_title_len = 128;
    /**
     * These category defaults copy the general stack flag and depth at class initialization, which
     * gives false and 50. apply repeats the same inheritance from the values it has just read.
     */
    public static boolean trace_method_error_stack = trace_exception_stack;
    /**
     * Component stack inherits from the method error stack rather than directly from
     * trace_exception_stack.
     */
    public static boolean trace_component_error_stack = trace_method_error_stack;
    public static int trace_method_error_depth = trace_exception_depth;
    public static boolean trace_sql_error_stack = trace_exception_stack;
    public static int trace_sql_error_depth = trace_exception_depth;

    public static boolean trace_endtx_error_stack = trace_exception_stack;
	public static int trace_endtx_error_depth = trace_exception_depth;

    public static boolean trace_httpc_error_stack = trace_exception_stack;
    public static int trace_httpc_error_depth = trace_exception_depth;
    public static boolean trace_socket_error_stack = trace_exception_stack;
    public static int trace_socket_error_depth = trace_exception_depth;

    public static boolean trace_create_exception_enabled = true;
    public static boolean trace_create_exception_stack = true;
    public static int trace_create_exception_depth = trace_exception_depth;

    public static  IntSet ignore_sql_error_code_set = new IntSet();

    public static boolean debug_sql_nested = false;

    public static boolean trace_thread_start_enabled = false;
    public static boolean trace_thread_id_enabled = false;
    public static boolean trace_thread_name_enabled = false;
    public static boolean trace_cap_return_user_enabled = false;

    public static char url_cut_ch1 = ';';
    /**
     * char 0 is also the fallback apply passes for this character.
     */
    public static char url_cut_ch2 = 0;

    public static boolean trace_tx_name_with_method_enabled = false;
    public static String  trace_tx_name_with_method_delimiter = "+";

    public static boolean trace_newname_safe_enabled = false;
    public static boolean trace_pii_check_enabled = false;
    public static int trace_reactor_count = 100;

    public static boolean txtext_txname_enabled = true;
    public static boolean txtext_error_enabled = true;
    public static int     txtext_error_length  = 128;

    public static int trace_position_count=1000000;


    public static boolean	trace_spring_scheduled_enabled = false;
    public static boolean	trace_spring_scheduled_activetx_list_enabled = true;
    public static boolean	trace_spring_scheduled_activetx_counter_enabled = true;
    public static boolean	trace_spring_scheduled_counter_enabled = true;

    public static boolean	trace_spring_async_annotation_enabled = false;
    public static boolean	trace_spring_async_annotation_mtrace_enabled = true;

    /**
     * _spring_async_annotation_name_prefix remembers the prefix applied last and stays null until
     * the first apply. The flag reports whether the newest apply changed that prefix.
     */
    public static boolean _has_changed_spring_async_annotation_name_prefix = false;
    public static String _spring_async_annotation_name_prefix;
    public static boolean	trace_spring_async_annotation_activetx_list_enabled = true;
    public static boolean	trace_spring_async_annotation_activetx_counter_enabled = true;
    public static boolean	trace_spring_async_annotation_counter_enabled = true;
    /**
     * Matches the fallback apply uses for this key.
     */
    public static String    trace_spring_async_annotation_name_prefix	= "Async@";

    /**
     * The producer and consumer defaults differ only in case; apply cuts both to at most 20
     * characters.
     */
    public static String 	trace_kafka_name_producer 	 	= "Kafka";
    public static String 	trace_kafka_name_consumer 	 	= "kafka";
    public static boolean   trace_kafka_group_id_enabled    = false;
	public static boolean   trace_point_step_message_enabled    = false;

    public static boolean trace_service_background_enabled		 = true;
    public static boolean trace_service_background_error_only_enabled		 = false;

    public static boolean trace_background_empty_profile_enabled				 = true;

    public static boolean trace_rmi_enabled = true;
    public static boolean trace_rmi_header_enabled = false;
    public static boolean trace_rmi_server_method_enabled = false;
    public static StringSet trace_rmi_header_ignore_keys 	= new StringSet();
    public static boolean trace_weblogic_rmi_enabled = true;
    public static boolean trace_weblogic_rmi_header_enabled = false;
    public static StringSet trace_weblogic_rmi_header_ignore_keys 	= new StringSet();
    public static boolean trace_weblogic_ejb_enabled = true;
    public static boolean trace_executor_enabled = true;
    public static boolean trace_executor_background_enabled = false;

    /**
     * Synchronized on the class, so two apply calls never interleave their writes; the fields
     * themselves are plain statics that readers access without this lock.
     */
    public synchronized static void apply(Configure conf) {

        // The helper tries the rewritten key first: this reads trace_zip_enabled, falls back to
        // profile_zip_enabled, and uses true only when both are absent.
        trace_zip_enabled = getBoolean(conf, "profile_zip_enabled", true);
        trace_zip_queue_size = getInt(conf, "profile_zip_queue_size", 1000);
        trace_zip_max_wait_time = getInt(conf, "profile_zip_max_wait_time", 1000);
        trace_zip_max_wait2_time = getInt(conf, "profile_zip_max_wait2_time", 5000);
        trace_zip_max_buffer_size = getInt(conf, "profile_zip_max_buffer_size", 1048576);
        trace_zip_min_size = getInt(conf, "profile_zip_min_size", 100);
        // String.replace rewrites every occurrence, so debug_profile_zip_enabled is looked up
        // first as debug_trace_zip_enabled.
        debug_trace_zip_enabled = getBoolean(conf, "debug_profile_zip_enabled", false);
        debug_trace_zip_interval = getInt(conf, "debug_profile_zip_interval", 5000);
        // Keys already spelled with trace_ pass through replace unchanged, so both lookups in the
        // helper use the same key.
        trace_txsplit_queue_size = getInt(conf, "trace_txsplit_queue_size", 1000);
        trace_http_header_enabled = getBoolean(conf, "profile_http_header_enabled", false);

        // A new StringSet replaces the previous one on each apply rather than being mutated in
        // place.
        trace_http_header_ignore_keys = new StringSet(StringUtil.tokenizer(getValue(conf, "profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
        trace_http_header_hash_enabled = getBoolean(conf, "profile_http_header_hash_enabled", false);
        trace_http_parameter_enabled = getBoolean(conf, "profile_http_parameter_enabled", false);
        trace_http_parameter_keys = StringUtil.tokenizer(getValue(conf, "profile_http_parameter_keys"), ",");
        trace_http_parameter_url_prefix = getValue(conf, "profile_http_parameter_url_prefix", "/");
        trace_http_header_url_prefix = getValue(conf, "profile_http_header_url_prefix", "/");
       	trace_connection_open_enabled = getBoolean(conf, "profile_connection_open_enabled", true);
        trace_sql_param_enabled = getBoolean(conf, "profile_sql_param_enabled", false);
        trace_batch_host_sql_param_enabled = getBoolean(conf, "trace_batch_host_sql_param_enabled", false);
        trace_sql_param_javatime_enabled = getBoolean(conf, "trace_sql_param_javatime_enabled", false);
        trace_sql_resource_enabled = getBoolean(conf, "profile_sql_resource_enabled", false);
        trace_method_resource_enabled = getBoolean(conf, "profile_method_resource_enabled", false);
        trace_httpc_resource_enabled = getBoolean(conf, "profile_httpc_resource_enabled", false);
        trace_step_normal_count = getInt(conf, "profile_step_normal_count", 1000);
        trace_step_heavy_count = getInt(conf, "profile_step_heavy_count", 1020);
        trace_step_max_count = getInt(conf, "profile_step_max_count", 1024);
        trace_step_heavy_time = getInt(conf, "profile_step_heavy_time", 100);
        trace_batch_main_step_max_count = getInt(conf, "trace_batch_main_step_max_count", 2000);

        // Clamping runs top-down: heavy is capped by max before normal is capped by heavy. For
        // example, normal 1500, heavy 1100 and max 1024 give heavy 1024 and then normal 1024.
        // Reversing the two checks would leave normal at 1100, above max.
        if(trace_step_heavy_count > trace_step_max_count) {
            trace_step_heavy_count = trace_step_max_count;
        }
        if(trace_step_normal_count > trace_step_heavy_count) {
            trace_step_normal_count = trace_step_heavy_count;
        }

        // The lookup defaults to "auto", so a missing key or "auto" in any letter case turns
        // automatic basetime on. This branch leaves trace_basetime at whatever value it already
        // held.
        if ("auto".equalsIgnoreCase(getValue(conf, "profile_basetime", "auto"))) {
            auto_trace_basetime = true;
        } else {
            // A fixed basetime was given. auto_profile_basetime, looked up as auto_trace_basetime
            // first, decides the mode and defaults to true only when neither basetime key exists.
            auto_trace_basetime = getBoolean(conf, "auto_profile_basetime", hasNotKey(conf, "profile_basetime"));
            trace_basetime = getInt(conf, "profile_basetime", DEFAULT_PROFILE_BASETIME);
        }

        // These three use getIntMustUpZero for both the trace and profile keys, while the
        // transaction time limit below uses plain getInt.
        trace_error_jdbc_fetch_max = getIntMustUpZero(conf, "profile_error_jdbc_fetch_max", 10 * 1000);
        trace_error_sql_time_max = getIntMustUpZero(conf, "profile_error_sql_time_max", 30 * 1000);
        trace_error_httpc_time_max = getIntMustUpZero(conf, "profile_error_httpc_time_max", 10 * 1000);
        trace_error_tx_time_max = getInt(conf, "profile_error_tx_time_max", 0);
        trace_error_step_enabled = getBoolean(conf, "profile_error_step_enabled", false);

        _trace_prepare_sql = getBoolean(conf, "_profile_prepare_sql", false);
        trace_dbc_close = getBoolean(conf, "profile_dbc_close", false);

        // All three position lists share one try block. A Throwable from any lookup or hash skips
        // the remaining assignments and leaves those fields at their values from the previous
        // apply.
        try {
            // The list is parsed into entries, but the hash is taken over the whole raw string. An
            // empty list forces the hash to 0.
            trace_position_httpc = getStringSet(conf, "profile_position_httpc", "", ",").getArray();
            if (trace_position_httpc.length > 0) {
                _trace_position_httpc_hash = HashUtil.hash(getValue(conf, "profile_position_httpc", ""));
            } else {
                _trace_position_httpc_hash = 0;
            }

            trace_position_sql = getStringSet(conf, "profile_position_sql", "", ",").getArray();
            if (trace_position_sql.length > 0) {
                _trace_position_sql_hash = HashUtil.hash(getValue(conf, "profile_position_sql", ""));
            } else {
                _trace_position_sql_hash = 0;
            }

            trace_position_method = getStringSet(conf, "profile_position_method", "", ",").getArray();
            if (trace_position_method.length > 0) {
                _trace_position_method_hash = HashUtil.hash(getValue(conf, "profile_position_method", ""));
            } else {
                _trace_position_method_hash = 0;
            }
        } catch (Throwable t) {
            // Do nothing
        }

        trace_position_depth = getInt(conf, "profile_position_depth", 100);
        trace_update_count = getBoolean(conf, "profile_update_count", false);

        circular_trace_enabled = getBoolean(conf, "circular_profile_enabled", false);

        large_trace_enabled = getBoolean(conf, "large_profile_enabled", false);
        split_trace_enabled = getBoolean(conf, "split_profile_enabled", false);

        // For example, split and circular both true give 4, only circular gives 2, and no flag
        // gives 1.
        if(split_trace_enabled) {
            _trace_collecting_mode = 4;
        } else if(large_trace_enabled) {
            _trace_collecting_mode = 3;
        } else if(circular_trace_enabled) {
            _trace_collecting_mode = 2;
        } else {
            _trace_collecting_mode = 1;
        }

        trace_sql_param_length = getInt(conf, "profile_sql_param_length", 40);
        trace_sql_param_encoding = getValue(conf, "profile_sql_param_encoding", "");
        trace_sql_param_show_length_enabled  = getBoolean(conf, "profile_sql_param_show_length_enabled", false);

        // Any non-empty encoding counts. With encoding "UTF-8" and dump off the mode is 3, and
        // with dump on it is 4. With no encoding and dump on it is 2.
        boolean hasEncoding = StringUtil.isNotEmpty(trace_sql_param_encoding);
        boolean dump = getBoolean(conf, "profile_sql_param_dump_enabled", false);
        if (hasEncoding && dump) {
            _sql_param_dump_mode = 4;
        } else if (hasEncoding) {
            _sql_param_dump_mode = 3;
        } else if (dump) {
            _sql_param_dump_mode = 2;
        } else {
            _sql_param_dump_mode = 1;
        }

        trace_custom_leak_enabled	 = getBoolean(conf, "profile_custom_leak_enabled", true);
		trace_from_stack_enabled	 = getBoolean(conf, "profile_from_stack_enabled",        false);
        trace_origin_url_enabled	 = getBoolean(conf, "profile_origin_url_enabled",        true);
        trace_concern_error_enabled	 = getBoolean(conf, "profile_concern_error_enabled",     true);
        trace_filebody_enabled		 = getBoolean(conf, "profile_filebody_enabled",        	 false);
        trace_filebody_postfix		 = getValue(conf,   "profile_filebody_postfix",          ".json");
        trace_filebody_length        = getInt(conf,     "profile_filebody_length",           100);
        trace_file_length_enabled	 = getBoolean(conf, "trace_file_length_enabled",           false);
        trace_origin_httpc_enabled	 = getBoolean(conf, "profile_origin_httpc_enabled",      true);
        // From here many keys are read straight from conf, with no profile_ fallback, so only the
        // exact key name is consulted.
        custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);
        trace_sql_rs_enabled = conf.getBoolean("trace_sql_rs_enabled", true);

        trace_sql_detached_enabled = conf.getBoolean("trace_sql_detached_enabled", false);
        trace_sql_detached_suffix = conf.getValue("trace_sql_detached_suffix", "");
		trace_sql_detached_basetime = conf.getInt("trace_sql_detached_basetime", 500);
        // Start and end default to the detached flag just read, so enabling
        // trace_sql_detached_enabled turns both on unless either one is set explicitly.
        trace_sql_detached_start_enabled = conf.getBoolean("trace_sql_detached_start_enabled", trace_sql_detached_enabled);
        trace_sql_detached_end_enabled = conf.getBoolean("trace_sql_detached_end_enabled", trace_sql_detached_enabled);
        httpc_driver_name = conf.getValue("httpc_driver_name");

        trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
        debug_trace_sampling	 = conf.getBoolean("debug_trace_sampling", false);
        trace_header_only_enabled = conf.getBoolean("trace_header_only_enabled", false);
        // Replaced wholesale on each apply, and _has_ignore_sql is recomputed on the next line so
        // the two agree once apply returns.
        ignore_sql_hash_set = conf.getIntSet("ignore_sql_hash_set", "", ",");
        _has_ignore_sql = ignore_sql_hash_set.size() > 0;

        trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);
        // Passing the current list lets getTraceExtraByParam return that same list when the key is
        // unset and the list is already empty.
        trace_http_param_to_field = getTraceExtraByParam(conf, "trace_http_param_to_field", trace_http_param_to_field);

        // Both servlet flags require conf.transaction_enabled. When it is false the flag is false
        // whatever the key says, and && skips reading the key.
        trace_javax_servlet_enabled = conf.transaction_enabled && conf.getBoolean("trace_javax_servlet_enabled", true);

        trace_sql_errorcode_enabled = conf.getBoolean("trace_sql_errorcode_enabled", true);
        trace_sql_exception_enabled = conf.getBoolean("trace_sql_exception_enabled", true);

        trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", true);
        trace_exception_handler_overwrite_enabled =conf.getBoolean("trace_exception_handler_overwrite_enabled", true);

        trace_jakarta_servlet_enabled = conf.transaction_enabled && conf.getBoolean("trace_jakarta_servlet_enabled", true);

        // The general stack flag and depth are read first because every per-category default below
        // copies them. If these reads moved lower, the categories would inherit the previous
        // apply's values.
        trace_exception_stack = getBoolean(conf, "profile_exception_stack", false);
        trace_exception_stack_overwrite_enabled = conf.getBoolean("trace_exception_stack_overwrite_enabled", false);
        trace_exception_depth = conf.getInt("trace_exception_depth", 50);
        trace_sql_error_stack = conf.getBoolean("trace_sql_error_stack", trace_exception_stack);
        trace_sql_error_depth = conf.getInt("trace_sql_error_depth", trace_exception_depth);

        trace_httpc_error_stack = conf.getBoolean("trace_httpc_error_stack", trace_exception_stack);
        trace_httpc_error_depth = getInt(conf, "trace_httpc_error_depth", trace_exception_depth);
        trace_socket_error_stack = conf.getBoolean("trace_socket_error_stack", trace_exception_stack);
        trace_socket_error_depth = getInt(conf, "trace_socket_error_depth", trace_exception_depth);

        trace_method_error_stack = conf.getBoolean("trace_method_error_stack", trace_exception_stack);
        // Component stack defaults to the method stack just read, so it follows
        // trace_exception_stack only when trace_method_error_stack is unset.
        trace_component_error_stack = conf.getBoolean("trace_component_error_stack", trace_method_error_stack);
        trace_method_error_depth = conf.getInt("trace_method_error_depth", trace_exception_depth);
        trace_endtx_error_stack = conf.getBoolean("trace_endtx_error_stack", trace_exception_stack);
        trace_endtx_error_depth = conf.getInt("trace_endtx_error_depth", trace_exception_depth);

        trace_create_exception_enabled = conf.getBoolean("trace_create_exception_enabled", true);
        trace_create_exception_stack = conf.getBoolean("trace_create_exception_stack", true);
        trace_create_exception_depth = conf.getInt("trace_create_exception_depth", trace_exception_depth);
        trace_exception_title_len = conf.getInt("trace_exception_title_len", 128);
        ignore_sql_error_code_set = conf.getIntSet("ignore_sql_error_code_set", "", ",");
        debug_sql_nested = conf.getBoolean("debug_sql_nasted", false);
        trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
        trace_thread_id_enabled = conf.getBoolean("trace_thread_id_enabled", false);
        trace_thread_name_enabled = conf.getBoolean("trace_thread_name_enabled", false);
        trace_cap_return_user_enabled = conf.getBoolean("trace_cap_return_user_enabled", false);

        url_cut_ch1 = conf.getChar("url_cut_ch1", ';');
        // Falls back to char 0, matching the field's initial value.
        url_cut_ch2 = conf.getChar("url_cut_ch2", (char) 0);

        trace_tx_name_with_method_enabled = conf.getBoolean("trace_tx_name_with_method_enabled", false);
        trace_tx_name_with_method_delimiter = conf.getValue("trace_tx_name_with_method_delimiter", "+");
        // An empty delimiter falls back to "+"; any other value goes through StringUtil.truncate
        // with a limit of 2.
        trace_tx_name_with_method_delimiter = (StringUtil.isEmpty(trace_tx_name_with_method_delimiter)) ? "+" : StringUtil.truncate(trace_tx_name_with_method_delimiter, 2);

        trace_newname_safe_enabled = conf.getBoolean("trace_newname_safe_enabled", false);
        trace_pii_check_enabled = conf.getBoolean("trace_pii_check_enabled", false);

        trace_reactor_count = conf.getInt("trace_reactor_count", 100);

		txtext_txname_enabled     = conf.getBoolean("txtext_txname_enabled", true);
		txtext_error_enabled      = conf.getBoolean("txtext_error_enabled", true);
		txtext_error_length       = conf.getInt("txtext_error_length", 128);

		// A length below 1, such as 0 or -5, turns txtext_error_enabled off even when the key set
		// it true.
		if ( txtext_error_length < 1 ) {
			txtext_error_enabled = false;
		}

        trace_position_count = conf.getInt("trace_position_count", 1000000);

        trace_spring_scheduled_enabled = conf.getBoolean("trace_spring_scheduled_enabled", false);
        trace_spring_scheduled_activetx_list_enabled = conf.getBoolean("trace_spring_scheduled_activetx_list_enabled", true);
        trace_spring_scheduled_activetx_counter_enabled = conf.getBoolean("trace_spring_scheduled_activetx_counter_enabled", true);
        trace_spring_scheduled_counter_enabled = conf.getBoolean("trace_spring_scheduled_counter_enabled", true);

        trace_spring_async_annotation_enabled = conf.getBoolean("trace_spring_async_annotation_enabled", false);
        trace_spring_async_annotation_mtrace_enabled = conf.getBoolean("trace_spring_async_annotation_mtrace_enabled", true);

        trace_spring_async_annotation_activetx_list_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_list_enabled", true);
        trace_spring_async_annotation_activetx_counter_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_counter_enabled", true);
        trace_spring_async_annotation_name_prefix = conf.getValue("trace_spring_async_annotation_name_prefix", "Async@");

        // The comparison must run before the remembered prefix is overwritten. For example, the
        // first apply with "Async@" gives false because nothing was remembered yet. A later apply
        // with "Job@" gives true, and applying "Job@" again gives false.
        _has_changed_spring_async_annotation_name_prefix =  _spring_async_annotation_name_prefix != null && !_spring_async_annotation_name_prefix.equals(trace_spring_async_annotation_name_prefix);
        _spring_async_annotation_name_prefix = trace_spring_async_annotation_name_prefix;

		trace_kafka_name_producer   = conf.getValue("trace_kafka_name_producer", "Kafka");
		// Names longer than 20 characters keep their first 20, so a 25-character producer name
		// loses its last 5.
		trace_kafka_name_producer   = (trace_kafka_name_producer.length() > 20) ?  trace_kafka_name_producer.substring(0, 20) : trace_kafka_name_producer;
		trace_kafka_name_consumer   = conf.getValue("trace_kafka_name_consumer", "kafka");
		trace_kafka_name_consumer   = (trace_kafka_name_consumer.length() > 20) ?  trace_kafka_name_consumer.substring(0, 20) : trace_kafka_name_consumer;

		trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", false);

		trace_point_step_message_enabled = conf.getBoolean("trace_point_step_message_enabled", false);

        trace_service_background_enabled = conf.getBoolean("trace_service_background_enabled", true);
        trace_service_background_error_only_enabled = conf.getBoolean("trace_service_background_error_only_enabled", false);

        trace_background_empty_profile_enabled = conf.getBoolean("trace_background_empty_profile_enabled", true);

        trace_rmi_enabled = conf.getBoolean("trace_rmi_enabled", true);
        trace_rmi_header_enabled = conf.getBoolean("trace_rmi_header_enabled", false);
        trace_rmi_server_method_enabled = conf.getBoolean("trace_rmi_server_method_enabled", false);
        // Defaults to an empty string rather than a header list, unlike the HTTP header ignore
        // keys; the set is rebuilt on every apply.
        trace_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(getValue(conf, "trace_rmi_header_ignore_keys", ""), ","));

        trace_weblogic_rmi_enabled = conf.getBoolean("trace_weblogic_rmi_enabled", true);
        trace_weblogic_rmi_header_enabled = conf.getBoolean("trace_weblogic_rmi_header_enabled", false);
        trace_weblogic_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(getValue(conf, "trace_weblogic_rmi_header_ignore_keys", ""), ","));

        trace_weblogic_ejb_enabled = conf.getBoolean("trace_weblogic_ejb_enabled", true);

        // The executor settings are read directly, with no profile_ fallback, like the RMI and
        // WebLogic flags above.
        trace_executor_enabled = conf.getBoolean("trace_executor_enabled", true);
        trace_executor_background_enabled = conf.getBoolean("trace_executor_background_enabled", false);

	}



    /**
     * Parses comma-separated "from:to" pairs. Each token is trimmed and split on ':', and only
     * tokens that split into exactly two parts are kept, so "a:b, c, d:e:f" yields just [a, b].
     * When the key is missing or empty, an empty org list is returned as the same instance. A null
     * or non-empty org is replaced by a new empty list, so removing the key clears earlier pairs.
     */
    protected static List<String[]> getTraceExtraByParam(Configure conf, String key, List<String[]> org) {
        String v = conf.getValue(key);
        if (v != null && v.length() > 0) {
            StringTokenizer nizer = new StringTokenizer(v, ",");
            ArrayList<String[]> arr = new ArrayList<String[]>();
            while (nizer.hasMoreTokens()) {
                String s = StringUtil.trimEmpty(nizer.nextToken());
                String[] pair = StringUtil.tokenizer(s, ":");
                if (pair!=null && pair.length == 2) {
                    arr.add(pair);
                }
            }
            // A set value always produces a fresh list, even when no token formed a valid pair.
            return arr;
        }
        if (org != null && org.size() <= 0) {
            return org;
        }
        return new ArrayList<String[]>(1);
    }

    /**
     * Reads the trace_*** key, falling back to the profile_*** key.
     */
    private static String getValue(Configure conf, String profileKey) {
        // replace changes every "profile" in the key, not only a leading one.
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getValue(traceKey, conf.getValue(profileKey));
    }

    /**
     * The profile key's value, or defaultValue when that is absent, becomes the fallback string
     * that conf.getStringSet splits with deli when the trace key is not set.
     */
    private static StringLinkedSet getStringSet(Configure conf, String profileKey, String defaultValue, String deli) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getStringSet(traceKey, conf.getValue(profileKey, defaultValue), deli);
    }

    /**
     * Both lookups go through getIntMustUpZero, so whatever check Configure applies there covers
     * the trace key and the profile fallback alike.
     */
    private static int getIntMustUpZero(Configure conf, String profileKey, int def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getIntMustUpZero(traceKey, conf.getIntMustUpZero(profileKey, def));
    }

    /**
     * True only when both the trace and profile spellings are absent; either key present makes it
     * false.
     */
    private static boolean hasNotKey(Configure conf, String profileKey) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.hasNotKey(traceKey) && conf.hasNotKey(profileKey);
    }

    /**
     * The profile lookup runs first with def as its fallback, and its result becomes the trace
     * lookup's fallback. The order of precedence is therefore trace key, then profile key, then
     * def.
     */
    private static String getValue(Configure conf, String profileKey, String def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getValue(traceKey, conf.getValue(profileKey, def)); 
    }

    /**
     * Same trace, then profile, then default chain as getValue. Java evaluates arguments eagerly,
     * so the profile lookup runs even when the trace key is present.
     */
    private static int getInt(Configure conf, String profileKey, int def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getInt(traceKey, conf.getInt(profileKey, def));
    }

    /**
     * Follows the same chain as getInt; a boolean read from the trace key overrides the profile
     * value and the default.
     */
    private static boolean getBoolean(Configure conf, String profileKey, boolean def) {
        String traceKey = profileKey.replace("profile", "trace");
        return conf.getBoolean(traceKey, conf.getBoolean(profileKey, def));
    }
}
