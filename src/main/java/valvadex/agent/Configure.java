/*
 * Holds the agent's settings as public fields on one daemon thread that keeps them in step with a
 * properties file. getInstance creates and starts that thread. run then calls reload every five
 * seconds. reload rereads the file only when its modification time or BaseConfig.filetime has
 * changed, merges it with BaseConfig when one is present, and calls apply. apply copies each key
 * into its field through the typed getters, with a fallback default for each, and then hands the
 * same object to the Conf* classes and ConfObserver. waitForInit lets other threads block until
 * the first apply has finished.
 */
package valvadex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfProduct;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.agent.conf.util.ConfBaseClientThread;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.service.WebMethod;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.LongIntLinkedMap;
import valvadex.util.SocketAddr;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * Extends Thread so the single instance can poll its own file. Every setting is a public mutable
 * field that other code reads directly, and apply rewrites these fields one at a time without
 * locking readers out. A reader running during a reload can therefore see some new values next to
 * some old ones.
 */
public class Configure extends Thread {
	/**
	 * These statics are shared by every Configure object, including the unstarted ones that
	 * getKeyValueInfo and the public constructor create, and apply does not assign them.
	 */
	public static long PCODE;
	public static int OID;
	public static boolean TCP_SESSION_ALLOWED = false;

	/**
	 * Set once by the static initializer from env POD_NAME, or PODNAME when that is absent. apply
	 * uses it as the last OKIND_NAME fallback and, when present, makes the kubernetes flag default
	 * to true.
	 */
	public static String POD_NAME;
	
	/**
	 * Read from env OKIND at class load. When set, it takes the place of the pod-name fallback in
	 * the OKIND_NAME lookup.
	 */
	private static String ENV_OKIND;

	public static boolean NO_DROP_PACK = false;

	/**
	 * Volatile so the polling loop in waitForInit sees the write made at the end of apply on the
	 * config thread. It is set only after every Conf* apply has returned.
	 */
	private volatile boolean CONFIG_INITED;

	/**
	 * Created lazily by getInstance, guarded by the class lock, and never replaced afterwards.
	 */
	private static Configure instance;

	/**
	 * Creates and starts the thread but loads nothing itself. The first reload happens in run only
	 * after the first five-second sleep, unless some caller invokes reload sooner. Until then
	 * every field holds its initializer value, so code that needs the file's values should call
	 * waitForInit first.
	 */
	public static final synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public int OKIND;
	public String OKIND_NAME;
	public int ONODE;
	public String ONODE_NAME;

	public boolean VALVADEX_MICRO_ENABLED;

	public boolean _enable_boot_scan = true;
	public boolean _enable_boot_file = true;
	/**
	 * Sticky. Once an apply has read shutdown=true, every later apply returns at its first line.
	 * All fields then stay frozen at the values of that last full apply, in which enabled and the
	 * transaction, sql, httpc, remote and counter flags were forced to false.
	 */
	public boolean shutdown = false;
	public boolean enabled = true;

	public String accessKey = "";
	/**
	 * Set to 0 when accessKey is null. Otherwise it holds HashUtil.accessKeyHash64 of the key, and
	 * it is recomputed on every apply.
	 */
	public long accessKeyHash = 0;

	public boolean transaction_enabled = true;
	public boolean sql_enabled = true;
	public boolean jdbc_url_enabled = true;
	public boolean httpc_enabled = true;
	public boolean remote_enabled = true;
	public boolean counter_enabled = true;
	/**
	 * apply rounds this down to a multiple of 128: 200 becomes 128, 300 becomes 256, and anything
	 * below 128 becomes 0.
	 */
	public int cypher_level = 128;
	public int encrypt_level = 2;
	/**
	 * apply truncates this to whole seconds and replaces any result of 0 or less with 5000. For
	 * example, 7500 becomes 7000, and 999 becomes 0 and then 5000.
	 */
	public int realtime_interval = 5000; // ms

	public String object_name = null;

	/**
	 * Rotated through by getValvadexServerHost. Every host shares the single valvadex_server_port.
	 */
	public String[] valvadex_server_host = { "127.0.0.1" };

	public int valvadex_server_port = 6600;
	/**
	 * The initializer here is 5000, but the apply default is 3000. Once the first apply has run
	 * without the key, the value is therefore 3000.
	 */
	public int tcp_so_timeout = 30000;
	public int tcp_connection_timeout = 5000;
	public int net_send_max_bytes = 5 * 1024 * 1024;
	public int auto_oname_so_timeout = 8000;
	/**
	 * apply raises both queue sizes to at least 10, so a configured 5 becomes 10.
	 */
	public int net_send_queue1_size = 128;
	public int net_send_queue2_size = 256;

	public boolean trace_auto_transaction_enabled = false;
	public boolean trace_auto_transaction_backstack_enabled = true;
	public boolean trace_background_socket_enabled = true;

	/**
	 * True when either the header key or the plain key is non-empty after trimming.
	 */
	public boolean _has_transaction_name_key = false;
	public String trace_transaction_name_header_key;
	public String trace_transaction_name_key;

	public int trace_error_callstack_depth = 50;

	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;
	public boolean attach_springboot_scheduled_enabled = true;

	public String trace_http_client_ip_header_key = "x-forwarded-for";
	public boolean has_client_ip_header_key = false;

	public boolean trace_dbc_append_classname_enabled = false;
	/**
	 * The initializer copies the field above at construction time, when it is always false. In
	 * apply, its default is whatever trace_dbc_append_classname_enabled has just been read as, so
	 * those two apply lines must stay in order.
	 */
	public boolean trace_connection_native_enabled = trace_dbc_append_classname_enabled;

	public boolean trace_dbc_close_enabled = false;
	public boolean trace_dbc_hash_method_enabled = false;
	public boolean trace_dbc_leak_enabled = false;
	public boolean trace_dbc_leak_fullstack_enabled = false;

	public boolean trace2_dbc_leak_enabled = false;
	public boolean trace2_dbc_leak_fullstack_enabled = false;

	public boolean trace_stmt_leak_enabled = false;
	public boolean trace_stmt_leak_fullstack_enabled = false;
	public boolean trace_stmt_sql_enabled = true;
	public boolean trace_pstmt_sql_enabled = true;

	public boolean trace_dbc_wrap_enabled = false;
	public boolean trace_stmt_wrap_enabled = false;
	/**
	 * Both initializers copy trace_stmt_wrap_enabled at construction. In apply, they default to
	 * the freshly read statement setting unless their own keys are present.
	 */
	public boolean trace_pstmt_wrap_enabled = trace_stmt_wrap_enabled;
	public boolean trace_cstmt_wrap_enabled = trace_stmt_wrap_enabled;
	public boolean trace_rs_wrap_enabled = false;

	public boolean httpc_hostport_enabled = false;
	public String trace_httpc_normalize_urls = "";
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = false;
	public String trace_httpc_normalize_prefix[] = new String[0];

	public String trace_normalize_urls = "";
	public String trace_normalize_prefix[] = new String[0];
	public int trace_normalize_urls_reset = 0;
	public boolean trace_normalize_enabled = true;
	public boolean trace_auto_normalize_enabled = true;
	
	/**
	 * The initializer is true, but the apply default is false, so an absent key yields false once
	 * the first apply has run.
	 */
	public boolean trace_auto_normalize_noneedset_clear_enabled = true;
	
	public boolean trace_sql_normalize_enabled = true;

	public String trace_auto_normalize_base_context = "";
	/**
	 * True only when the trimmed base context is longer than one character, so a lone "/" leaves
	 * it false.
	 */
	public boolean _is_trace_auto_normalize_base_context = false;

	public boolean trace_component_enabled = true;
	public int trace_component_reset = 0;

	/**
	 * Holds HashUtil.hash of each trimmed, comma-separated URL rather than the text itself.
	 * Lookups must hash the URL the same way.
	 */
	public IntSet trace_ignore_url_set = new IntSet();

	public boolean _is_trace_ignore_url_prefix = false;
	public String trace_ignore_url_prefix = null;

	/**
	 * True when trace_ignore_url_prefix is non-empty after trimming. The prefix field itself is
	 * read with an empty default.
	 */
	public boolean _has_trace_ignore_url_prefix = false;
	public IntSet trace_ignore_active_url_set = new IntSet();

	private static final String DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS = "js, htm, html, gif, png, jpg, css, swf, ico";
	/**
	 * Comma-separated extensions. setStaticContents turns them into static_contents after each
	 * apply reads this field.
	 */
	public String web_static_content_extensions = DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS;
	/**
	 * Holds the code that ServiceNameMode.getMode returns for the text value, which defaults to
	 * "classmethod". service_name_index is reread only when this code is 4. In any other mode it
	 * keeps its previous value.
	 */
	public int service_name_mode = 0;

	public int service_name_index = 0;

	public boolean service_name_simple_enabled = true;
	/**
	 * Matched exactly by isStaticContents against trimmed entries that carry no dot. With the
	 * default list, "png" matches, but ".png" and "PNG" do not.
	 */
	private Set<String> static_contents = new HashSet<String>();

	public boolean thread_dump_enabled = false;
	public long thread_dump_interval = 3600 * 1000L; // 1시간
	public int thread_dump_cpu = -1;
	public int thread_dump_actx = 300;

	public int boot_redefine_size = 100;

	public boolean counter_procfd_enabled = true;
	public boolean counter_netstat_enabled = false;

	public boolean time_sync_enabled = true;
	public long time_sync_interval_ms = 3600 * 1000;

	public boolean detect_deadlock_enabled = false;

	public int text_reset = 0;
	public int text_queue_size = 200;
	public boolean text_zip_enabled = true;

	public int plugin_reload_interval = 20000;
	public boolean plugin_access_jarfiles = false;

	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;
	public int valvadex_name_reset = 0;

	public boolean error_snap_enabled = true;

	public boolean transaction_status_error_enable = true;
	/**
	 * 1 selects error and 2 selects info. For transactions, apply compares "info"
	 * case-insensitively, so "INFO" also selects 2. The httpc mode below compares
	 * case-sensitively.
	 */
	public byte transaction_status_error_mode = 1; /* 1=error 2=info */
	public IntSet status_ignore = new IntSet();
	/**
	 * Maps a status code to the HashUtil hashes of URLs, as built by load_status_ignore_set. An
	 * entry "/health:404" puts hash("/health") under key 404.
	 */
	public IntKeyLinkedMap<IntSet> status_ignore_set = new IntKeyLinkedMap<IntSet>();
	public IntSet status_alert_ignore = new IntSet();
	public IntKeyLinkedMap<IntSet> status_alert_ignore_set = new IntKeyLinkedMap<IntSet>();

	public boolean httpc_status_error_enable = true;
	public byte httpc_status_error_mode = 1;/* 1=error 2=info */
	public IntSet httpc_status_ignore = new IntSet();

	public IntSet httpc_status_alert_ignore = new IntSet();
	/**
	 * The three httpc maps have the same shape as status_ignore_set. Each _has_ flag beside them
	 * is refreshed from the map size right after the map is loaded.
	 */
	public IntKeyLinkedMap<IntSet> httpc_status_url_ignore_set = new IntKeyLinkedMap<IntSet>();
	public boolean _has_httpc_status_url_ignore_set = false;

	public IntKeyLinkedMap<IntSet> httpc_status_url_alert_ignore_set = new IntKeyLinkedMap<IntSet>();
	public boolean _has_httpc_status_url_alert_ignore_set = false;

	public IntKeyLinkedMap<IntSet> httpc_status_host_ignore_set = new IntKeyLinkedMap<IntSet>();
	public boolean _has_httpc_status_host_ignore_set = false;

	public boolean attach_pstmt_enabled = true;
	public int cache_pstmt_size = 500;

	public int recursive_max = 1000000;
	public long recursive_event_interval = 30000L;
	public int heap_event_percent = 90;
	public int heap_event_duration = 30000;
	public long heap_event_interval = 300000;
	public boolean heap_event_enabled = false;
	public String heap_event_action = null;

	public boolean exception_enabled = false;
	public boolean exception_status_code_enable = false;

	public boolean trace_referer_enabled = false;
	public boolean trace_useragent_enabled = true;

	public boolean dbc_dup_event_enabled = false;
	public boolean dbc_dup_event_fullstack_enabled = false;

	public boolean trace_cpu_endpoint_enabled = true;
	public boolean trace_cpu_step_enabled = true;
	public boolean trace_malloc_endpoint_enabled = false;
	public boolean trace_malloc_step_enabled = false;

	public StringLinkedSet dbpool_ignore_method = new StringLinkedSet();

	public StringLinkedSet ignore_http_method = new StringLinkedSet();
	public StringIntMap _ignore_http_method = new StringIntMap();

	public IntKeyLinkedMap<IntSet> biz_exceptions_status = new IntKeyLinkedMap<IntSet>();
	public boolean _enable_biz_exceptions_status = false;

	public IntSet biz_exceptions = new IntSet();
	public boolean _enable_biz_exceptions = false;
	/**
	 * Capped at 1000 entries and cleared on every apply, so nothing cached in it survives a
	 * configuration change.
	 */
	public IntIntLinkedMap ignoreExceptionMap = new IntIntLinkedMap().setMax(1000);

	public IntSet ignore_exceptions = new IntSet();
	public StrMatch ignore_exception_pattern = null; // 이 값은 비워놨을때 null.
	public boolean _enable_ignore_exceptions = false;

	/**
	 * The raw ignore_exception_tx_pattern text from the last apply.
	 * update_ignore_exception_tx_pattern rebuilds its map only when the text differs.
	 */
	public String _old_ig_ex_tx_ptr = "";
	/**
	 * Capped at 1000 entries and cleared only when the ignore_exception_tx_pattern text changes.
	 */
	public LongIntLinkedMap ignoreExTxMap = new LongIntLinkedMap().setMax(1000);
	/**
	 * Maps the hashCode of an exception-class key to every pattern listed for it, in file order.
	 */
	public IntKeyLinkedMap<List<StrMatch>> ignore_exception_tx_pattern = new IntKeyLinkedMap<List<StrMatch>>();
	public boolean _enable_ignore_exception_tx = false;

	public boolean hasSocketOpenStackPort = false;
	public IntSet socket_open_stack_port = new IntSet();

	public boolean jmx_threadpool_enabled = false;
	public String jmx_threadpool_objectname = "Catalina:type=Executor,*";
	public String jmx_threadpool_atter_activecount = "activeCount";
	public String jmx_threadpool_atter_queuesize = "queueSize";
	public boolean jmx_threadpool_detail_enabled = true;

	public boolean auto_thread_kill_enabled = false;
	public int auto_thread_kill_elapsed = 0;
	public boolean auto_thread_kill_warning_enabled = true;
	public int auto_thread_kill_event_interval = 1000;
	public IntSet auto_thread_kill_domain = new IntSet();

	public long tx_active_timeout = 0L;
	public long long_active_alert_limit = 0L;
	public long long_active_alert_interval = 30000L;
	public IntSet ignore_long_active = new IntSet();

	public boolean heapdump_enabled = false;

	public String http_request_encoding = null;
	public boolean _has_request_encoding = false;

	public boolean tx_caller_meter_enabled = true;
	public boolean sql_dbc_meter_enabled = true;
	public boolean httpc_host_meter_enabled = true;
	public boolean actx_meter_enabled = true;

	public boolean too_many_actx_alert_enabled = false;
	public int too_many_actx_alert_silent_time = 30000;
	public int too_many_actx_alert_count = 50;
	public int too_many_actx_alert_msg_url_count = 5;
	public int too_many_actx_alert_over_time = 30000;

	public boolean tx_caller_meter_pkind_enabled = false;
	public boolean actx_meter_pkind_enabled = false;

	public boolean jdbc_edb_multi_url_enabled = false;

	public boolean confbase_enabled = false;
	public String confbase_id = "";
	public String confbase_host = "";
	public int confbase_port = 6800;

	/**
	 * The initializer differs from the apply default, which adds ".valvadex-monitoring". After the
	 * first apply without the key, the longer name applies.
	 */
	public String master_agent_host = "valvadex-master-agent";
	public int master_agent_port = 6600;
	public boolean kube_agent_connect_enabled = false;

	public boolean app_context_enabled = false;
	public int app_context_path_depth = 1;
	public StringLinkedSet app_context_path_set = new StringLinkedSet();
	public String app_context_parser = "default";
	public String app_context_parser_jarname;
	public int app_context_parser_reset = 0;

	public boolean vertx_context_enabled = false;
	public boolean debug_vertx_context_enabled = false;
	public int vertx_context_path_depth = 1;
	public StringLinkedSet vertx_context_path_set = new StringLinkedSet();
	public boolean _has_vertx_context_path_set = false;

	public boolean trace_socket_timeout_enabled = false;

	public boolean overflow_log_enabled = true;
	public boolean overflow_event_enabled = false;
	public long boot_wait_time = 20000L;
	public long was_init_wait_time = 30000L;
	public boolean actx_origin_url_enabled = false;
	public boolean view_class_detail_enabled = false;
	public int http_query_max_length = 256;
	public boolean active_http_query_enabled = true;

	public int sql_param_max = 128;
	public String sql_param_separator = ",";
	public int sql_dbc_hash_max = 1001;

	public long boot_scan_wait_time = 180000L;

	public int trace_attach_link_max = 1000;
	public boolean agent_env_jvm_enabled = true;

	public boolean agent_env_system_enabled = true;
	/**
	 * Keys are lowercased before they are split, so lookups must use lowercase keys.
	 */
	public StringSet agent_env_ignore_keys = new StringSet();

	public boolean exception_alert_enabled = false;
	/**
	 * Both initializers copy exception_alert_enabled at construction. In apply they default to the
	 * freshly read exception_alert_enabled.
	 */
	public boolean exception_alert_httpc_enabled = exception_alert_enabled;
	public boolean exception_alert_service_enabled = exception_alert_enabled;
	public boolean exception_alert_jdbc_enabled = false;
	public boolean exception_alert_jdbc_sql_enabled = false;
	public boolean exception_alert_jdbc_stack_enabled = false;

	public int exception_alert_buffer_size = 5;
	public int exception_alert_stack_size = 50;

	public long exception_alert_silent_time = 300000L;
	public boolean exception_alert_status_error_enabled = false;
	public long exception_alert_ignore_reset_time = 300000L;

	public String custom_task_jarfile = null;
	public boolean custom_task_enabled = true;

	public boolean timecheck_print_enabled = true;

	public boolean tps_avg30_enabled = false;

	public boolean hitview_enabled = false;
	
	public int cap_string_length = 80;
	
	public int cap_string_cut_first_length = 0;
	
	public boolean cap_erase_ansi_enabled = false;
	
	public boolean trace_kube_exec_container_enabled = false;	
	
	public boolean hitmap_status_mode_enabled = false;
	public IntSet hitmap_status_mode_error_set = new IntSet();
	public boolean _has_hitmap_status_mode_error_set = false;
	public IntSet hitmap_status_mode_ignore_set = new IntSet();
	public boolean _has_hitmap_status_mode_ignore_set = false;
	
	public boolean tagcount_subset_v1_enabled = false;
	 
	public boolean tagcount_subset_v2_enabled = true;

	public boolean metering_tagcount_enabled = true;

	public boolean debug_metering_tagcount_enabled = false;
	
	public String plugin_parent_class_prefix = null;
	public int plugin_reload_wait = 0;

	public boolean httpc_unknown_stacklog_enabled = false;
	
	public boolean shutdown_hook_enabled = false;
	
	public boolean debug_param_pack_enabled = false;
	
	public boolean debug_param_keepalive_pack_enabled = false;

	public int recvBuf = 0;
	public int sendBuf = 0;
	
	public boolean agent_property_enabled = false;
	public boolean agent_property_sys_enabled = false;
	
	/**
	 * Does no setup and does not start the thread. getKeyValueInfo uses it to obtain an object
	 * that holds only the initializer defaults.
	 */
	Configure() {
		
	}
	/**
	 * The flag is ignored. The result is the same unstarted, unloaded object the package
	 * constructor builds.
	 */
	public Configure(boolean bDummyObject) {
		
	}
	
	/**
	 * Starts at -1 so the first reload always proceeds. For a missing file, lastModified returns
	 * 0, and 0 differs from -1.
	 */
	private long last_load_time = -1;
	private long last_base_time = 0;
	
	/**
	 * Replaced by a new object on each reload rather than changed in place. Anyone holding the old
	 * reference keeps the old values.
	 */
	public Properties property = new Properties();
	
	private boolean running = true;

	/**
	 * Sleeps before each reload, including the first. Every Throwable is swallowed so that a bad
	 * file cannot stop the polling.
	 */
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Resolved once by getPropertyFile and then cached for the life of the object.
	 */
	File propFile = null;

	/**
	 * Lookup order is env VALVADEX_CONFIG_FILE, then system property valvadex.config.file, then
	 * valvadex.home plus valvadex.config, which defaults to ./valvadex.conf. The result is cached, so
	 * later changes to these properties are ignored.
	 */
	public File getPropertyFile() {
		if (propFile == null) {
			// A value from the environment or from the system property is used as given, and the
			// home directory is not prefixed to it.
			String confg_file = System.getenv("VALVADEX_CONFIG_FILE");
			if (confg_file == null)
				confg_file = System.getProperty("valvadex.config.file");
			if (confg_file != null) {
				propFile = new File(confg_file);
				return propFile;
			}

			// Here the file name is trimmed, but the home directory is not. With neither property
			// set, the result is ./valvadex.conf.
			String home = System.getProperty("valvadex.home", ".");
			String s = System.getProperty("valvadex.config", "valvadex.conf");
			propFile = new File(home, s.trim());
		}
		return propFile;
	}

	/**
	 * Synchronized, so the polling thread and any direct callers never load at the same time. It
	 * returns false when nothing changed and true after a full load, apply and observer run.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();
		// Both stamps must match to skip the load. A change to the file alone, or to the base
		// configuration alone, triggers a full reload.
		if (file.lastModified() == last_load_time && BaseConfig.filetime == last_base_time)
			return false;

		// The stamps are recorded before loading. A load that throws, or an apply that fails, is
		// not retried until one of the stamps changes again.
		last_load_time = file.lastModified();
		last_base_time = BaseConfig.filetime;

		Properties temp = new Properties();
		// An unreadable or deleted file leaves temp empty. Every setting then falls back to its
		// apply default, unless BaseConfig supplies it.
		if (file.canRead()) {
			// On Java 5, Properties.load(Reader) does not exist, so the InputStream form is used,
			// which reads ISO-8859-1. The Reader path goes through FileReader and uses the
			// platform default charset.
			if (isJava5()) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					temp.load(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtil.close(in);
				}
			} else {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(file));
					temp.load(in);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtil.close(in);
				}
			}
		}
		// In both branches the result passes through ConfigValueUtil.replaceSysProp before it
		// replaces property. The only difference is whether BaseConfig.create merges temp first.
		if (BaseConfig.property == null) {
			property = ConfigValueUtil.replaceSysProp(temp);
		} else {
			temp = BaseConfig.create(temp);
			property = ConfigValueUtil.replaceSysProp(temp);
		}

		// apply runs before the confbase check, because confbase_enabled is one of the fields it
		// sets.
		apply();

		if (confbase_enabled) {
			ConfBaseClientThread.getInstance();
		}

		// Observers run only after every field and every Conf* class has been updated.
		ConfObserver.run();

		return true;
	}

	/**
	 * Matches only version strings that start with "1.5". For example, "1.8" and "17" both return
	 * false.
	 */
	public static boolean isJava5() {
		return System.getProperty("java.specification.version", "").startsWith("1.5");
	}

	/**
	 * Order matters here. Several defaults are the values of fields read a few lines earlier in
	 * this method, and the Conf* classes run only after every field here is set.
	 */
	private void apply() {
		// Once shutdown is true, nothing below runs, including the Conf* applies and the
		// CONFIG_INITED assignment.
		if (shutdown)
			return;

		// The first apply that reads shutdown=true still runs to the end, with enabled forced to
		// false.
		shutdown = getBoolean("shutdown", false);

		// Lookup order is "enabled", then "valvadex.enabled", then "VALVADEX_ENABLED", then true.
		// Shutdown forces false no matter what these say.
		enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", getBoolean("VALVADEX_ENABLED", true)));
		
		// A packaged agent takes its key from PkgConfig. Otherwise accesskey is used, with license
		// as the fallback.
		if (PkgConfig.isPkgAgent()) {
			accessKey = PkgConfig.getAccessKey();
		} else {
			accessKey = getValue("accesskey", getValue("license"));
		}
		// Recomputed on every apply, so it always matches the current accessKey.
		accessKeyHash = accessKey == null ? 0 : HashUtil.accessKeyHash64(accessKey);

		// These five flags are ANDed with enabled, so disabling the agent turns them off whatever
		// their own keys say. jdbc_url_enabled is not ANDed.
		transaction_enabled = enabled && getBoolean("transaction_enabled", true);
		sql_enabled = enabled && getBoolean("sql_enabled", true);
		jdbc_url_enabled = getBoolean("jdbc_url_enabled", true);
		httpc_enabled = enabled && getBoolean("httpc_enabled", true);
		remote_enabled = enabled && getBoolean("remote_enabled", true);
		counter_enabled = enabled && getBoolean("counter_enabled", true);
		cypher_level = getInt("cypher_level", 128);
		// Integer division truncates. For example, 255 gives 1×128 = 128.
		cypher_level = (cypher_level / 128) * 128;

		try {
			// Order is valvadex.okind, then VALVADEX_OKIND, then env OKIND, then the pod name with its
			// last "-" segment cut off. For example, "shop-api-x7k2" gives "shop-api". Any failure
			// here is swallowed and leaves the earlier values.
			OKIND_NAME = getValue("valvadex.okind", getValue("VALVADEX_OKIND", (ENV_OKIND != null ? ENV_OKIND : cutOutPodName(POD_NAME, "-"))));
			// An empty name gives 0, and any other name gives HashUtil.hash of it. ONODE below
			// follows the same rule.
			OKIND = StringUtil.isEmpty(OKIND_NAME) ? 0 : HashUtil.hash(OKIND_NAME);
			ONODE_NAME = getValue("valvadex.onode");
			// Node name falls back from valvadex.onode to env NODE_NAME, then to env NODE_IP.
			if (ONODE_NAME == null) {
				ONODE_NAME = System.getenv("NODE_NAME");
			}
			if (ONODE_NAME == null) {
				ONODE_NAME = System.getenv("NODE_IP");
			}
			ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);
		} catch (Throwable t) {
		}
		
		// With neither key set, the default is whether POD_NAME was found at class load. micro
		// then defaults to the result.
		boolean kube = getBoolean("valvadex.kubernetes.enabled", getBoolean("VALVADEX_KUBERNETES_ENABLED", (POD_NAME != null)));
    	VALVADEX_MICRO_ENABLED = getBoolean("valvadex.micro.enabled", getBoolean("VALVADEX_MICRO_ENABLED", kube));

		trace_transaction_name_header_key = getValue("trace_transaction_name_header_key", null);
		trace_transaction_name_key = getValue("trace_transaction_name_key");
		_has_transaction_name_key = StringUtil.isNotEmpty(trace_transaction_name_header_key)
				|| StringUtil.isNotEmpty(trace_transaction_name_key);

		web_static_content_extensions = getValue("web_static_content_extensions", DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS);

		trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
		trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", true);
		trace_background_socket_enabled = getBoolean("trace_background_socket_enabled", true);
		trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);
		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);
		attach_springboot_scheduled_enabled = getBoolean("attach_springboot_scheduled_enabled", true);
		trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		trace_dbc_close_enabled = getBoolean("trace_dbc_close_enabled", false);
		trace_dbc_hash_method_enabled = getBoolean("trace_dbc_hash_method_enabled", false);
		trace_dbc_append_classname_enabled = getBoolean("trace_dbc_append_classname_enabled", false);
		// Defaults to the value just read on the previous line, which is why the two lines must
		// stay in this order.
		trace_connection_native_enabled = getBoolean("trace_connection_native_enabled", trace_dbc_append_classname_enabled);
		trace_dbc_wrap_enabled = getBoolean("trace_dbc_wrap_enabled", false);

		trace_stmt_wrap_enabled = getBoolean("trace_stmt_wrap_enabled", false);
		// These default to the statement setting read on the line above, so setting
		// trace_stmt_wrap_enabled=true alone turns on all three.
		trace_pstmt_wrap_enabled = getBoolean("trace_pstmt_wrap_enabled", trace_stmt_wrap_enabled);
		trace_cstmt_wrap_enabled = getBoolean("trace_cstmt_wrap_enabled", trace_stmt_wrap_enabled);
		trace_rs_wrap_enabled = getBoolean("trace_rs_wrap_enabled", false);

		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", false);
		trace_httpc_normalize_urls = getValue("trace_httpc_normalize_urls", "");
		trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", false);

		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);
		// A blank value gives an empty array, not null, because getStringSet always returns a set.
		trace_httpc_normalize_prefix = getStringSet("trace_httpc_normalize_prefix", "", ",").getArray();

		trace_normalize_urls = getValue("trace_normalize_urls", "");
		trace_normalize_prefix = getStringSet("trace_normalize_prefix", "", ",").getArray();
		trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);
		trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", true);
		
		trace_auto_normalize_noneedset_clear_enabled = getBoolean("trace_auto_normalize_noneedset_clear_enabled", false);

		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", true);
		trace_normalize_urls_reset = getInt("trace_normalize_urls_reset", 0);

		trace_auto_normalize_base_context = StringUtil.trimEmpty(getValue("trace_auto_normalize_base_context", ""));
		// A length above 1 is required, so a lone "/" does not count as a base context.
		if (trace_auto_normalize_base_context.length() > 1) {
			_is_trace_auto_normalize_base_context = true;
		} else {
			_is_trace_auto_normalize_base_context = false;
		}

		trace_component_enabled = getBoolean("trace_component_enabled", true);
		trace_component_reset = getInt("trace_component_reset", 0);

		// Each URL is trimmed and then hashed with HashUtil.hash. Empty tokens are skipped.
		trace_ignore_url_set = toHashSet("trace_ignore_url_set", "");

		trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
		_has_trace_ignore_url_prefix = StringUtil.isNotEmpty(trace_ignore_url_prefix);

		trace_ignore_active_url_set = toHashSet("trace_ignore_active_url_set", "");

		object_name = getValue("object_name");

		if (PkgConfig.isPkgAgent()) {
			SocketAddr sa = PkgConfig.getServerSocketAddr("127.0.0.1", 6600);
			valvadex_server_host = new String[] { sa.host };
			valvadex_server_port = sa.port;
		} else {
			// The host text is split with "/," by toStringSet. The lowercase dotted keys win over
			// the uppercase ones, and both host and port follow that order.
			StringLinkedSet set = this.toStringSet(getValue("valvadex.server.host", getValue("VALVADEX_SERVER_HOST" ,"127.0.0.1")), "/,");
			valvadex_server_port = getInt("valvadex.server.port", getInt("VALVADEX_SERVER_PORT" ,6600));
            if (set == null || set.size() == 0) {
                valvadex_server_host = new String[]{"127.0.0.1"};
            } else {
                valvadex_server_host = set.getArray();
            }
		}

		// The apply default of 3000 differs from the field initializer of 5000.
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 30000);

		auto_oname_so_timeout = getInt("auto_oname_so_timeout", 8000);

		time_sync_enabled = getBoolean("time_sync_enabled", true);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 3600 * 1000);

		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		net_send_queue1_size = getInt("net_send_queue1_size", 128);
		net_send_queue2_size = getInt("net_send_queue2_size", 256);
		// Floors both queues at 10. The upper bound is left as configured.
		if (net_send_queue1_size < 10)
			net_send_queue1_size = 10;
		if (net_send_queue2_size < 10)
			net_send_queue2_size = 10;

		service_name_mode = ServiceNameMode.getMode(getValue("service_name_mode", "classmethod"));
		// Only mode 4 reads service_name_index, and a negative index is clamped to 0.
		if (service_name_mode == 4) {
			service_name_index = getInt("service_name_index", 0);
			service_name_index = Math.max(0, service_name_index);
		}
		service_name_simple_enabled = getBoolean("service_name_simple_enabled", true);

		trace_http_client_ip_header_key = getValue("trace_http_client_ip_header_key", "x-forwarded-for");
		has_client_ip_header_key = StringUtil.isNotEmpty(trace_http_client_ip_header_key);

		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_interval = getLong("thread_dump_interval", 3600 * 1000);
		thread_dump_cpu = getInt("thread_dump_cpu", -1);
		thread_dump_actx = getInt("thread_dump_actx", 300);

		// Integer division truncates to whole seconds: 5500 gives 5000, and 800 gives 0, which the
		// next check turns into 5000.
		realtime_interval = getInt("realtime_interval", 5000) / 1000 * 1000;
		if (realtime_interval <= 0)
			realtime_interval = 5000;

		encrypt_level = getInt("encrypt_level", 2);

		boot_redefine_size = getInt("boot_redefine_size", 100);

		// Must run after web_static_content_extensions is read above, because it builds
		// static_contents from that field.
		this.setStaticContents();

		counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
		counter_procfd_enabled = getBoolean("counter_procfd_enabled", true);

		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);

		text_reset = getInt("text_reset", 0);
		text_queue_size = getInt("text_queue_size", 200);
		text_zip_enabled = getBoolean("text_zip_enabled", true);
		plugin_reload_interval = getInt("plugin_reload_interval", 20000);
		// Values below 3000 ms are raised to 3000.
		if (plugin_reload_interval < 3000)
			plugin_reload_interval = 3000;
		plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);

		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		// This field is read from the key "auto_oname_ver", not from "auto_oname_reset".
		auto_oname_reset = getInt("auto_oname_ver", 0);
		valvadex_name_reset = getInt("valvadex_name_reset", 0);

		error_snap_enabled = getBoolean("error_snap_enabled", true);

		transaction_status_error_enable = getBoolean("transaction_status_error_enable", true);
		String mode = getValue("transaction_status_mode", "");
		// Both "info" in any letter case and "2" select info. Anything else, including an absent
		// key, selects error.
		if ("info".equalsIgnoreCase(mode) || "2".equals(mode)) {
			transaction_status_error_mode = 2; // info
		} else {
			transaction_status_error_mode = 1; // error
		}

		// Plain codes come from getIntSet. The per-URL maps come from load_status_ignore_set,
		// which reuses the current map object when the key is empty.
		status_ignore = getIntSet("status_ignore", "", ",");
		status_ignore_set = this.load_status_ignore_set("status_ignore_set", status_ignore_set);
		status_alert_ignore = getIntSet("status_alert_ignore", "", ",");
		status_alert_ignore_set = this.load_status_ignore_set("status_alert_ignore_set", status_alert_ignore_set);

		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		String httpcMode = getValue("httpc_status_mode", "");
		// Here "info" is compared case-sensitively, and "2" also selects info (2). Anything else
		// selects error (1).
		if ("info".equals(httpcMode) || "2".equals(httpcMode)) {
			httpc_status_error_mode = 2; // info
		} else {
			httpc_status_error_mode = 1; // error
		}

		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");

		httpc_status_alert_ignore = getIntSet("httpc_status_alert_ignore", "", ",");

		httpc_status_url_ignore_set = this.load_status_ignore_set("httpc_status_url_ignore_set",
				httpc_status_url_ignore_set);
		// Refreshed right after the load, so a cleared map also clears the flag.
		_has_httpc_status_url_ignore_set = httpc_status_url_ignore_set.size() > 0;

		httpc_status_url_alert_ignore_set = this.load_status_ignore_set("httpc_status_url_alert_ignore_set",
				httpc_status_url_alert_ignore_set);
		_has_httpc_status_url_alert_ignore_set = httpc_status_url_alert_ignore_set.size() > 0;

		httpc_status_host_ignore_set = this.load_status_ignore_set("httpc_status_host_ignore_set",
				httpc_status_host_ignore_set);
		_has_httpc_status_host_ignore_set = httpc_status_host_ignore_set.size() > 0;

		attach_pstmt_enabled = getBoolean("attach_pstmt_enabled", true);
		cache_pstmt_size = getInt("cache_pstmt_size", 500);

		_enable_boot_scan = getBoolean("_enable_boot_scan", true);
		_enable_boot_file = getBoolean("_enable_boot_file", true);

		recursive_max = getInt("recursive_max", 1000000);

		recursive_event_interval = getLong("recursive_event_interval", 30000L);
		heap_event_percent = getInt("heap_event_percent", 90);
		heap_event_duration = getInt("heap_event_duration", 30000);
		heap_event_interval = getLong("heap_event_interval", 300000);
		heap_event_enabled = getBoolean("heap_event_enabled", false);
		// The apply default is an empty string, while the field initializer is null. After the
		// first apply, the value is never null.
		heap_event_action = getValue("heap_event_action", "");

		dbc_dup_event_enabled = getBoolean("dbc_dup_event_enabled", false);
		dbc_dup_event_fullstack_enabled = getBoolean("dbc_dup_event_fullstack_enabled", false);

		// Unlike most keys here, this one is written with a dot: "exception.enabled".
		exception_enabled = getBoolean("exception.enabled", false);
		exception_status_code_enable = getBoolean("exception_status_code_enable", false);
		trace_useragent_enabled = getBoolean("trace_useragent_enabled", true);
		trace_referer_enabled = getBoolean("trace_referer_enabled", false);

		dbpool_ignore_method = getStringSet("dbpool_ignore_method", "", ",");
		// Only methods with a nonzero value in WebMethod.names survive into _ignore_http_method. A
		// name the map maps to 0 is dropped.
		ignore_http_method = getStringSet("ignore_http_method", "PATCH,OPTIONS,HEAD,TRACE", ",");
		_ignore_http_method = getIgnoreHttpMethodMap(ignore_http_method, WebMethod.names);

		boolean trace_cpu_enabled = getBoolean("trace_cpu_enabled", true);
		trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", trace_cpu_enabled);
		// Step tracing also needs endpoint tracing. With only trace_cpu_enabled=false set, both
		// end up false.
		trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", true) && trace_cpu_endpoint_enabled;

		boolean trace_malloc_enabled = getBoolean("trace_malloc_enabled", false);
		trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", trace_malloc_enabled);
		// Same pattern as CPU, but every default is off, so both the malloc and step keys, or the
		// master key, must be true.
		trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false) && trace_malloc_endpoint_enabled;

		// Tokens are hashed with String.hashCode, not HashUtil.hash, and this method does not trim
		// them. Lookups must use the same hash.
		this.biz_exceptions = getStringHashCodeSet("biz_exceptions", "", ",");
		_enable_biz_exceptions = biz_exceptions != null && biz_exceptions.size() > 0;

		biz_exceptions_status = getBizExceptionStatus("biz_exceptions_status");
		_enable_biz_exceptions_status = biz_exceptions_status != null && biz_exceptions_status.size()>0;

		ignore_exceptions = getStringHashCodeSet("ignore_exceptions", "", ",");
		_enable_ignore_exceptions = ignore_exceptions != null && ignore_exceptions.size() > 0;

		String ignExPtr = getValue("ignore_exception_pattern");
		// A non-empty pattern turns on _enable_ignore_exceptions even when ignore_exceptions is
		// empty.
		ignore_exception_pattern = StringUtil.isNotEmpty(ignExPtr) ? new StrMatch(ignExPtr) : null;
		_enable_ignore_exceptions = _enable_ignore_exceptions || StringUtil.isNotEmpty(ignExPtr);

		// Cleared on every apply, so any change to the lists above takes effect immediately.
		ignoreExceptionMap.clear();

		this.update_ignore_exception_tx_pattern("ignore_exception_tx_pattern");

		socket_open_stack_port = getIntSet("socket_open_stack_port", "", ",");
		hasSocketOpenStackPort = socket_open_stack_port.size() > 0;


		jmx_threadpool_enabled = getBoolean("jmx_threadpool_enabled", false);
		jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "Catalina:type=Executor,*");
		// An empty object name forces the feature off, even when jmx_threadpool_enabled=true.
		if (StringUtil.isEmpty(jmx_threadpool_objectname)) {
			jmx_threadpool_enabled = false;
		}
		jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "activeCount");
		jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "queueSize");
		jmx_threadpool_detail_enabled = getBoolean("jmx_threadpool_detail_enabled", true);

		auto_thread_kill_enabled = getBoolean("auto_thread_kill_enabled", false);
		auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
		auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", true);
		auto_thread_kill_event_interval = getInt("auto_thread_kill_event_interval", 1000);
		// getStringHashSet stores HashUtil hashes of trimmed tokens and drops any token whose hash
		// is 0.
		auto_thread_kill_domain = getStringHashSet("auto_thread_kill_domain", "", ",");

		tx_active_timeout = getLong("tx_active_timeout", 0L);
		long_active_alert_limit = getLong("long_active_alert_limit", 0L);
		long_active_alert_interval = getLong("long_active_alert_interval", 30000L);
		ignore_long_active = getStringHashSet("ignore_long_active", "", ",");

		heapdump_enabled = getBoolean("heapdump_enabled", false);

		http_request_encoding = getValue("http_request_encoding");
		_has_request_encoding = StringUtil.isNotEmpty(http_request_encoding);


		sql_dbc_meter_enabled = getBoolean("sql_dbc_meter_enabled", true);
		httpc_host_meter_enabled = getBoolean("httpc_host_meter_enabled", true);
		tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", true);
		actx_meter_enabled = getBoolean("actx_meter_enabled", true);

		too_many_actx_alert_enabled = getBoolean("too_many_actx_alert_enabled", false);
		too_many_actx_alert_silent_time = getInt("too_many_actx_alert_silent_time", 30000);
		too_many_actx_alert_count = getInt("too_many_actx_alert_count", 50);
		if (too_many_actx_alert_count < 1) {
			too_many_actx_alert_count = 1;
		}

		too_many_actx_alert_msg_url_count = getInt("too_many_actx_alert_msg_url_count", 5);
		too_many_actx_alert_over_time = getInt("too_many_actx_alert_over_time", 30000);

		tx_caller_meter_pkind_enabled = getBoolean("tx_caller_meter_pkind_enabled", false);
		actx_meter_pkind_enabled = getBoolean("actx_meter_pkind_enabled", tx_caller_meter_pkind_enabled);

		jdbc_edb_multi_url_enabled = getBoolean("jdbc_edb_multi_url_enabled", false);

		confbase_enabled = getBoolean("confbase_enabled", false);
		confbase_id = getValue("confbase_id", "");
		confbase_host = getValue("confbase_host", "");
		confbase_port = getInt("confbase_port", 6800);

		master_agent_host = getValue("master_agent_host", "valvadex-master-agent.valvadex-monitoring");
		master_agent_port = getInt("master_agent_port", 6600);
		kube_agent_connect_enabled = getBoolean("kube_agent_connect_enabled", false);

		app_context_enabled = getBoolean("app_context_enabled", false);
		app_context_path_depth = getInt("app_context_path_depth", 1);
		app_context_path_set = getStringSet("app_context_path_set", "", ",");
		app_context_parser = getValue("app_context_parser", "default");
		app_context_parser_jarname = getValue("app_context_parser_jarname");
		app_context_parser_reset = getInt("app_context_parser_reset", 0);

		vertx_context_enabled = getBoolean("vertx_context_enabled", false);
		debug_vertx_context_enabled = getBoolean("debug_vertx_context_enabled", false);
		vertx_context_path_depth = getInt("vertx_context_path_depth", 1);
		vertx_context_path_set = getStringSet("vertx_context_path_set", "", ",");

		if (vertx_context_path_set != null && vertx_context_path_set.size() > 0)
			_has_vertx_context_path_set = true;
		else
			_has_vertx_context_path_set = false;

		trace_socket_timeout_enabled = getBoolean("trace_socket_timeout_enabled", false);

		overflow_log_enabled = getBoolean("overflow_log_enabled", getBoolean("log_overflow_enabled", true));
		overflow_event_enabled = getBoolean("overflow_event_enabled", false);

		// These long fields are read with getInt. A value too large for an int fails to parse and
		// falls back to the default, so "3000000000" gives 20000.
		boot_wait_time = getInt("boot_wait_time", 20000);
		was_init_wait_time = getInt("was_init_wait_time", 30000);

		actx_origin_url_enabled = getBoolean("actx_origin_url_enabled", false);

		view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		http_query_max_length = getInt("http_query_max_length", 256);
		active_http_query_enabled = getBoolean("active_http_query_enabled", true);

		sql_param_max = getInt("sql_param_max", 128);
		sql_param_separator = getValue("sql_param_separator", ",");

		boot_scan_wait_time = getLong("boot_scan_wait_time", 180000L);
		// Fixed at 1000 on every apply and not read from the file.
		trace_attach_link_max = 1000;
		sql_dbc_hash_max = getInt("sql_dbc_hash_max", 1001);

		agent_env_jvm_enabled = getBoolean("agent_env_jvm_enabled", true);
		agent_env_system_enabled = getBoolean("agent_env_system_enabled", true);
		// Lowercased before splitting, so keys in the file match regardless of case.
		agent_env_ignore_keys = new StringSet(StringUtil.tokenizer(getValue("agent_env_ignore_keys", "").toLowerCase(), ","));

		exception_alert_enabled = getBoolean("exception_alert_enabled", false);
		exception_alert_service_enabled = getBoolean("exception_alert_service_enabled", exception_alert_enabled);
		exception_alert_httpc_enabled = getBoolean("exception_alert_httpc_enabled", exception_alert_enabled);
		exception_alert_jdbc_enabled = getBoolean("exception_alert_jdbc_enabled", false);
		exception_alert_jdbc_sql_enabled = getBoolean("exception_alert_jdbc_sql_enabled", false);
		exception_alert_jdbc_stack_enabled = getBoolean("exception_alert_jdbc_stack_enabled", false);

		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 5);
		exception_alert_stack_size = getInt("exception_alert_stack_size", 50);
		exception_alert_silent_time = getLong("exception_alert_silent_time", 300000);
		exception_alert_ignore_reset_time = getLong("exception_alert_ignore_reset_time", 300000);
		
		exception_alert_status_error_enabled = getBoolean("status_error_alert_enabled", false);
		// The newer key wins, and the older status_error_alert_enabled key serves only as its
		// default.
		exception_alert_status_error_enabled = getBoolean("exception_alert_status_error_enabled", exception_alert_status_error_enabled);

		custom_task_jarfile = getValue("custom_task_jarfile");
		custom_task_enabled = getBoolean("custom_task_enabled", true);

		timecheck_print_enabled = getBoolean("timecheck_print_enabled", true);

		// The older service_metrics_spike_enabled key serves as the default when tps_avg30_enabled
		// is absent.
		tps_avg30_enabled = getBoolean("tps_avg30_enabled", getBoolean("service_metrics_spike_enabled", false));

		this.trace_stmt_leak_enabled = getBoolean("trace_stmt_leak_enabled", false);
		this.trace_stmt_leak_fullstack_enabled = getBoolean("trace_stmt_leak_fullstack_enabled", false);		

		this.trace_dbc_leak_enabled = getBoolean("trace_dbc_leak_enabled", false);
		this.trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		
		this.trace2_dbc_leak_enabled = getBoolean("trace2_dbc_leak_enabled", false);
		
		this.trace2_dbc_leak_fullstack_enabled = getBoolean("trace2_dbc_leak_fullstack_enabled", false);
		
		this.trace_stmt_sql_enabled = getBoolean("trace_stmt_sql_enabled", true);
		this.trace_pstmt_sql_enabled = getBoolean("trace_pstmt_sql_enabled", true);
		
		this.hitview_enabled = getBoolean("hitview_enabled", false);
		
		this.cap_string_length = getInt("cap_string_length", 80);
		
		this.cap_string_cut_first_length = getInt("cap_string_cut_first_length", 0);
		
		this.cap_erase_ansi_enabled = getBoolean("cap_erase_ansi_enabled", false);
		
		this.trace_kube_exec_container_enabled = getBoolean("trace_kube_exec_container_enabled", false);
		
		this.hitmap_status_mode_enabled = getBoolean("hitmap_status_mode_enabled", false);
		this.hitmap_status_mode_error_set = getIntSet("hitmap_status_mode_error_set", "", ",");
		this._has_hitmap_status_mode_error_set = this.hitmap_status_mode_error_set.size() > 0;
		this.hitmap_status_mode_ignore_set = getIntSet("hitmap_status_mode_ignore_set", "", ",");
		this._has_hitmap_status_mode_ignore_set = this.hitmap_status_mode_ignore_set.size() > 0;
		this.tagcount_subset_v1_enabled = getBoolean("tagcount_subset_v1_enabled", false);
		this.tagcount_subset_v2_enabled = getBoolean("tagcount_subset_v2_enabled", true);
		this.metering_tagcount_enabled = getBoolean("metering_tagcount_enabled", true);
		this.debug_metering_tagcount_enabled = getBoolean("debug_metering_tagcount_enabled", false);
		
		this.plugin_parent_class_prefix = getValue("plugin_parent_class_prefix");
		this.plugin_reload_wait = getInt("plugin_reload_wait", 0);

		this.httpc_unknown_stacklog_enabled = getBoolean("httpc_unknown_stacklog_enabled", false);
		
		this.shutdown_hook_enabled = getBoolean("shutdown_hook_enabled", false);
		
		this.debug_param_pack_enabled = getBoolean("debug_param_pack_enabled", false);
		this.debug_param_keepalive_pack_enabled = getBoolean("debug_param_keepalive_pack_enabled", false);

		this.recvBuf = getInt("recvBuf", 0);
		this.sendBuf = getInt("sendBuf", 0);		
		
		this.agent_property_enabled = getBoolean("agent_property_enabled", false);
		this.agent_property_sys_enabled = getBoolean("agent_property_sys_enabled", false);
		
		// Each Conf* class receives this object after every field above is set. If any of them
		// throws, the exception propagates out of reload, and CONFIG_INITED stays false.
		ConfProduct.apply(this);
		ConfApdex.apply(this);
		ConfDebug.apply(this);
		ConfDiskUsage.apply(this);
		ConfCollection.apply(this);
		ConfHook.apply(this);
		ConfLog.apply(this);
		ConfMethodStat.apply(this);
		ConfMTrace.apply(this);
		ConfPerfX.apply(this);
		ConfPool.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfLogSink.apply(this);
		ConfWeaving.apply(this);
		ReqLogConf.apply(this);
		ConfVersion.apply(this);
		ConfAgentTags.apply(this);
		ConfTrace.apply(this);
		ConfActiveStack.apply(this);
		ConfDBC.apply(this);
		ConfPIIMask.apply(this);
		ConfOpenMx.apply(this);
		ConfDiagnosis.apply(this);
		ConfPrint.apply(this);
		ConfInstrumentation.apply(this);
		
		// Set last so that waitForInit returns only after a complete apply. Once true, it is never
		// reset.
		CONFIG_INITED = true;
	}

	/**
	 * Returns def when the key is absent or empty. Otherwise it parses each comma token with
	 * CastUtil.cdouble, so the result is as long as the token array.
	 */
	private double[] getDoubleArray(String key, double[] def) {
		String v = getValue(key);
		if (StringUtil.isEmpty(v))
			return def;
		String[] arr = StringUtil.tokenizer(v, ",");
		if (arr == null || arr.length == 0)
			return def;
		double[] o = new double[arr.length];
		for (int i = 0; i < arr.length; i++) {
        	o[i] = CastUtil.cdouble(arr[i]);
        }
		return o;

	}

	/**
	 * Shared static fallback that getBizExceptionStatus returns for every empty or failed case. It
	 * must not be modified, because every such caller holds the same map.
	 */
	static IntKeyLinkedMap<IntSet> empty = new IntKeyLinkedMap<IntSet>();

	/**
	 * Entries look like "ExceptionClass:code&code". For example, "a.B:500&503" maps
	 * "a.B".hashCode() to {500, 503}. An absent key, no usable items, or any Throwable returns the
	 * shared empty map.
	 */
	private IntKeyLinkedMap<IntSet> getBizExceptionStatus(String key) {
		if (getValue(key) == null) {
			return empty;
		}
		try {
			StringLinkedSet strSet = this.getStringSet(key, "", ",");
			if (strSet.size() > 0) {
				// create is overridden so that intern can supply a new IntSet the first time a key
				// appears. Repeated keys add their codes to the same set.
				IntKeyLinkedMap<IntSet> tmp = new IntKeyLinkedMap<IntSet>() {
					protected IntSet create(int key) {
						return new IntSet();
					}
				};
				StringEnumer en = strSet.elements();
				while (en.hasMoreElements()) {
					String item = en.nextString();
					// indexOf must be greater than 0, so items without a colon, or starting with
					// one, are skipped. An item with an empty code list after the colon is also
					// skipped.
					if (item.indexOf(':') > 0) {
						String[] keyv = StringUtil.divKeyValue(item, ":");
						String v = StringUtil.trim(keyv[1]);
						if (v.length() > 0) {
							IntSet intSet = tmp.intern(keyv[0].hashCode());
							String[] statusSet = StringUtil.tokenizer(v, "&");
							for (int i = 0; i < statusSet.length; i++) {
								intSet.put(CastUtil.cint(statusSet[i]));
							}
						}
					}
				}
				return tmp;
			} else {
				return empty;
			}
		} catch (Throwable t) {
			return empty;
		}
	}

	/**
	 * Same "key:pattern" format as getBizExceptionStatus, except that each value becomes a
	 * StrMatch. Several entries with the same key append to that key's list.
	 */
	protected void update_ignore_exception_tx_pattern(String key) {
		String new_value = getValue(key, "");
		// Unchanged text skips the rebuild. The enable flag and ignoreExTxMap then keep their
		// state from the previous apply.
		if (_old_ig_ex_tx_ptr.equals(new_value)) {
			return;
		}
		_old_ig_ex_tx_ptr = new_value;

		StringLinkedSet strSet = this.getStringSet(key, "", ",");
		if (strSet.size() > 0) {
			IntKeyLinkedMap<List<StrMatch>> tmp = new IntKeyLinkedMap<List<StrMatch>>() {
				protected List<StrMatch> create(int key) {
					return new ArrayList<StrMatch>();
				}
			};
			StringEnumer en = strSet.elements();
			while (en.hasMoreElements()) {
				String item = en.nextString();
				if (item.indexOf(':') > 0) {
					String[] keyv = StringUtil.divKeyValue(item, ":");
					String v = StringUtil.trim(keyv[1]);
					if (v.length() > 0) {
						tmp.intern(keyv[0].hashCode()).add(new StrMatch(v));
					}
				}
			}
			// A new map replaces the reference, so a thread iterating the old map is not
			// disturbed.
			ignore_exception_tx_pattern = tmp;
		} else {
			// An empty value clears the existing map in place rather than replacing it.
			ignore_exception_tx_pattern.clear();
		}
		_enable_ignore_exception_tx = ignore_exception_tx_pattern.size() > 0;

		ignoreExTxMap.clear();
	}

	/**
	 * Any value of 0 or below becomes Integer.MAX_VALUE. For example, 0 or -5 yields 2147483647,
	 * while 20 stays 20.
	 */
	public int getIntMustUpZero(String key, int def) {
		int v = getInt(key, def);
		return v > 0 ? v : Integer.MAX_VALUE;
	}

	/**
	 * Entries are "urlOrHost:code", grouped by code. For example, "/a:404,/b:404" gives 404 →
	 * {hash("/a"), hash("/b")}. An empty key clears org in place and returns it. A Throwable
	 * returns org unchanged, so the previous rules stay in force.
	 */
	private IntKeyLinkedMap<IntSet> load_status_ignore_set(String key, IntKeyLinkedMap<IntSet> org) {
		String val = getValue(key);
		if (val == null || val.length() == 0) {
			org.clear();
			return org;
		} else {
			try {
				IntKeyLinkedMap<IntSet> set = new IntKeyLinkedMap<IntSet>() {
					protected IntSet create(int key) {
						return new IntSet();
					}
				};

				String[] urlStatList = StringUtil.tokenizer(val, ",");
				for (String line : urlStatList) {
					String[] ss = StringUtil.divKeyValue(line, ":");
					// Only entries that split into exactly two parts, with a code above 0 and a
					// non-empty URL or host, are kept. Others are skipped without error.
					if (ss.length == 2) {
						String urlOrHost = ss[0];
						int code = CastUtil.cint(ss[1]);
						if (code > 0 && urlOrHost.length() > 0) {
							set.intern(code).put(HashUtil.hash(urlOrHost));
						}
					}
				}
				return set;
			} catch (Throwable t) {
				return org;
			}
		}
	}
	
	/**
	 * Cuts at the last delimiter. "shop-api-x7k2" becomes "shop-api". A value with no delimiter,
	 * or with one only at index 0, is returned whole, and null stays null.
	 */
	private String cutOutPodName(String val, String delim) {
        if (val == null)
            return val;
        try {
            int x = val.lastIndexOf(delim);
            if (x<=0)
                return val;
            return val.substring(0, x);
        } catch (Throwable t) {
            return val;
        }
    }

	/**
	 * Busy-waits in 5 ms steps with no timeout, and swallows interrupts. If the first apply never
	 * completes, the caller never returns.
	 */
	public void waitForInit() {
		while (CONFIG_INITED == false) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Keeps only the names whose value in the lookup map is nonzero, and copies that value across.
	 * Each call returns a new map.
	 */
	public StringIntMap getIgnoreHttpMethodMap(StringLinkedSet set, StringIntMap map) {
		StringIntMap r = new StringIntMap();
		String[] str = set.getArray();
		for (int i = 0; i < str.length; i++) {
			int val = map.get(str[i]);
			if (val != 0) {
				r.put(str[i], val);
			}
		}
		return r;
	}

	/**
	 * Trims each token and drops empty ones. It never returns null. If something throws partway
	 * through, the tokens collected so far are returned.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet result = new StringLinkedSet();
		try {
			String[] tokenized = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			if (tokenized != null) {
				for (String tok : tokenized) {
					tok = StringUtil.trimToEmpty(tok);
					if (tok.length() > 0) {
						result.put(tok);
					}
				}
			}
		} catch (Throwable e) {
			// ignore
		}
		return result;
	}

	/**
	 * Same trimming and empty-token rules as getStringSet, but it takes a literal value instead of
	 * a property key.
	 */
	public StringLinkedSet toStringSet(String value, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable e) {
			// ignore
		}
		return set;
	}

	/**
	 * A blank value gives a zero-length array. Each trimmed, non-empty token becomes one StrMatch,
	 * and exceptions are swallowed.
	 */
	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		if (v == null || v.length() == 0)
			return new StrMatch[0];
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(new StrMatch(x));
					}
				}
			}
		} catch (Throwable e) {
			// ignore
		}
		return set.getArray(new StrMatch[set.size()]);
	}

	/**
	 * Builds a new set and then swaps the reference, so isStaticContents never sees a half-built
	 * set.
	 */
	private void setStaticContents() {
		Set<String> tmp = new HashSet<String>();

		String[] s = StringUtil.split(web_static_content_extensions, ',');

		for (int i = 0; s != null && i < s.length; i++) {
			String ss = s[i].trim();
			if (ss.length() > 0)
				tmp.add(ss);
		}
		// Assigned only after the loop finishes, so an empty extension list yields an empty set
		// rather than keeping the old one.
		static_contents = tmp;
	}

	/**
	 * Same as getStringHashSet with "," as the delimiter, except that empty tokens are skipped
	 * before hashing, and a hash of 0 is still stored.
	 */
	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(HashUtil.hash(x));
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return set;
	}

	/**
	 * An exact, case-sensitive match against the trimmed extension entries.
	 */
	public boolean isStaticContents(String content) {
		return static_contents.contains(content);
	}

	/**
	 * Trims the stored value. It returns null when the key is absent, and every typed getter
	 * relies on that null to choose its default.
	 */
	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	/**
	 * Checks raw presence, so a key whose value is blank still counts as present.
	 */
	public boolean hasKey(String key) {
		return property.containsKey(key);
	}

	public boolean hasNotKey(String key) {
		return !hasKey(key);
	}

	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * Returns the first character of the trimmed value, or def when the value is absent or blank.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		return s == null || s.length() == 0 ? def : s.charAt(0);
	}

	/**
	 * The value is trimmed first, so "12 " parses as 12. Non-decimal text, such as "0x10" or
	 * "1.5", returns def.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}

	}

	/**
	 * Both the parsed value and the default are raised to min. With def 10 and min 5, "3" gives 5,
	 * and "x" gives 10.
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null) {
				return Math.max(Integer.parseInt(v), min);
			}
		} catch (Exception e) {
			// ignore
		}
		return Math.max(def, min);
	}

	/**
	 * Tokens that fail to parse as an int are skipped silently. A value like "404,abc,500" gives
	 * {404, 500}.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					set.put(Integer.parseInt(StringUtil.trimToEmpty(x)));
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return set;
	}

	/**
	 * Tokens are trimmed and hashed with HashUtil.hash, and a hash of 0 is dropped. Lookups must
	 * hash their input the same way.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
					if (xx != 0) {
						set.put(xx);
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return set;
	}

	/**
	 * Uses String.hashCode on each token exactly as tokenizer returns it. Any exception stops the
	 * loop and returns what was collected so far.
	 */
	public IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].hashCode());
			}
		} catch (Exception e) {
			// ignore
		}
		return set;
	}

	public float getFloat(String key, float def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Float.parseFloat(v);
		} catch (Exception e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case. "yes" or "1" yields
	 * false, not def.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Decodes with the platform default charset and returns null on any failure, including a
	 * missing file.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the file with the platform default charset and does not reload it. The polling
	 * thread picks up the change through the new lastModified on its next pass.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Keys left out of getKeyValueInfo. "property" is the raw Properties object, not a setting.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>();
	static {
		ignoreSet.add("property");
	}

	/**
	 * Builds three index-aligned lists, key, value and default, so entry i in each describes the
	 * same setting. Keys follow the order of the defaults map.
	 */
	public MapValue getKeyValueInfo() {
		// A fresh, unstarted Configure holds only the field initializers. Its values are the
		// construction-time defaults, which can differ from the apply defaults.
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if (ignoreSet.contains(key)) {
				continue;
			}
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}

	/**
	 * Starts at 0 or 1 depending on whether the current millisecond count is even or odd.
	 */
	private int inx = (int) (System.currentTimeMillis() % 2L);

	/**
	 * Round-robin across hosts. With two hosts and inx at 0, the call returns hosts[1] and the
	 * next returns hosts[0]. The modulo uses the current array length, so the index stays in range
	 * after the host list changes size.
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;
		if (hosts == null || hosts.length == 0) {
			return "127.0.0.1";
		}
		try {
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
			return hosts[0];
		}
	}

	/**
	 * Reads valvadex.home on each call, with "." as the default.
	 */
	public static String getHomeDir() {
		return System.getProperty("valvadex.home", ".");
	}

	static{
        // Runs once at class load, so environment changes later in the process are not seen. The
        // lookup is skipped when SystemUtil.IS_JAVA_1_5 is true, and any Throwable leaves both
        // fields null.
        try{
        	if(!SystemUtil.IS_JAVA_1_5){
        		Map<String, String> m = System.getenv();
            	if(m != null){
            		POD_NAME = m.get("POD_NAME");
            		if(POD_NAME == null){
            			POD_NAME = m.get("PODNAME");
            		}
            		ENV_OKIND = m.get("OKIND");
            	}
        	}        	
        }catch(Throwable t){}
    }
}
