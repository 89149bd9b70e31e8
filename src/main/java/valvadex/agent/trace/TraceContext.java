/*
 * Holds the per-transaction trace state: ids passed between tiers, timing, SQL and HTTP-call
 * counters, and a profile collector chosen at construction. Methods build and parse
 * comma-separated Hexa32 header strings (mtid/depth/txid/step, spec/url, pcode/okind/oid) and the
 * traceparent form, turn exceptions into message steps on the collector, and track async, suspend
 * and pre-handled flags with atomics. Some state is static and shared by every context: the cached
 * POID string, a 100-entry cache of parsed POIDs, and the caller step-id counter. resetStartTime
 * must run before elapsed times mean anything. The mtid, mdepth and txid fields must be set before
 * the first transferMTID_CALLERTX call, because its result is cached.
 */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.Ref;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.PKOID;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TraceContext {

	public boolean isStaticContents;

	/**
	 * Set by close() and reset(). Read by isNullOrClosed and isActivated(TraceContext).
	 */
	public boolean closed = false;
	public boolean skipThreadLocal = false;

	/**
	 * Assigned by customTrace, customTraceLong or setTransferMTID_CALLERTX, each of which also
	 * sets mtid_build_checked.
	 */
	public long mtid;
	public int mdepth;
	public String custid;
	/**
	 * When non-empty, trasferMTID_TRACEPARENT copies this verbatim into the trace-id slot.
	 */
	public String mcallerTraceparentValue;
	public long mcaller_txid;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String mcaller_spec;
	public int mcaller_url_hash;
	public long mcaller_stepId;

	public Thread thread;
	public long threadId;
	public long txid;
	public long tx_threading_id;

	/**
	 * Picked by the constructor mode. reset() swaps in FakeCollector.instance.
	 */
	public IProfileCollector profile;
	public long start_cpu;
	public long start_cpu2;
	public long start_malloc;
	public long start_malloc2;

	/**
	 * Milliseconds taken from DateUtil.nanoToMillis. Every elapsed value subtracts this from the
	 * same clock and casts to int.
	 */
	public long start_time;
	public int parentOffsetTime;
	public int status;

	public int service_hash;
	public boolean serviceNew;
	public String service_name;
	public String origin_url;

	public int remoteIp;
	public String remoteAddr;
	public boolean remoteAddrIPv6;

	public StringBuffer http_url;
	public String http_method;
	public String http_query;
	public String http_content_type;
	public String http_host;

	public int http_host_hash;

	public int sql_count;
	public int sql_time;

	public int method_count;
	public int method_time;

	public int dbc_time;
	public int executed_dbc;
	public int executed_sqlhash;

	public SqlStepX sql;
	
	public String sqlText;

	public int httpc_count;
	public int httpc_time;
	public String httpc_url;
	public int httpc_stime;
	public int active_httpc_hash;

	public String httpc_host;
	public long httpc_stepId;
	public int httpc_host_hash;
	public int httpc_port;

	public long wclientId;

	public int userAgent;
	public String userAgentString;
	public int referer;
	public String refererString;
	public String login;

	public int customLeak;
	public boolean debug_sql_call;

	public int profileActive;

	public int jdbc_update_record;

	public int jdbc_identity;

	public IntKeyMap<StackTraceElement[]> unclosedConnMap, unclosedStmtMap;
	public int rs_count;
	public long rs_time;

	public boolean db_opening;

	public MapValue fields;

	public Throwable exception;

	public boolean mtid_build_checked;
	public TraceContext parent;

	/**
	 * Leaves profile null, so a collector must be assigned before any profile(...) or
	 * handle*ErrorStack call reaches profile.add.
	 */
	public TraceContext() {

	}

	/**
	 * Mode 0 gives the shared FakeCollector, and txid -1 makes isFake() return true.
	 */
	public static TraceContext sampling() {
		TraceContext ctx = new TraceContext(0);

		ctx.txid = -1;

		return ctx;
	}

	/**
	 * Modes 3 and 4 hand this context to their collector. Any value outside 0 to 4 falls back to
	 * the normal collector, the same as mode 1.
	 */
	public TraceContext(int mode) {
		switch (mode) {
			case 0:
				profile = FakeCollector.instance;
				break;
			case 1:
				profile = new ProfileNormalCollector();
				break;
			case 2:
				profile = new ProfileCircularCollector();
				break;
			case 3:
				profile = new ProfileLargeCollector(this);
				break;
			case 4:
				profile = new ProfileSplitTxCollector(this);
				break;
			default:
				profile = new ProfileNormalCollector();
				break;

		}
	}

	// 사용자 지정 MTraceID
	public void customTrace(String id) {
		// A null or empty id changes nothing, so custid, mtid and mtid_build_checked keep their
		// earlier values.
		if (null != id && 0 < id.length()) {
			this.custid = id;

			// A numeric id is used as is, so "12345" gives mtid 12345. Any other id is hashed, and
			// ConfTrace.custid_v1_enabled chooses between the byte-based old hash and hash64.
			try {
				mtid = Long.parseLong(id);
			} catch (NumberFormatException e) {
				if (ConfTrace.custid_v1_enabled) {
					mtid = HashUtil.oldHash64(id.getBytes());
				} else {
					mtid = HashUtil.hash64(id);
				}
			}
			mtid_build_checked = true;
		}
	}

	public void customTraceLong(long id) {
		this.custid = Long.toString(id);
		this.mtid = id;
		mtid_build_checked = true;
	}

	public int getElapsedTime() {
		// The int cast keeps millisecond durations compact. Both operands come from the same
		// nanoToMillis clock.
		return (int) (DateUtil.nanoToMillis() - start_time);
	}
	
	public void resetStartTime() {
		start_time = DateUtil.nanoToMillis();
	}
	
	public void resetStartTime(int parentOffsetTime) {
		this.parentOffsetTime = parentOffsetTime;
		start_time = DateUtil.nanoToMillis();
	}

	/**
	 * time must be a value on the DateUtil.nanoToMillis millisecond scale, not wall-clock time.
	 */
	public int getElapsedTime(final long time) {
		return (int) (time - start_time);
	}

	/**
	 * Shared cache for transferSPEC_URL and transferSPEC_URL1. Whichever runs first fixes the
	 * string both of them return from then on.
	 */
	private String transfer_info = null;

	// 1: sql, 2: http call, 3: db connecting, 4: socket connecting, 0: none
	public byte getActiveStatus() {
		// Checks run in priority order, so a context with both sql set and db_opening true reports
		// 1.
		if (sql != null) {
			return 1;
		} else if (active_httpc_hash != 0) {
			return 2;
		} else if (db_opening) {
			return 3;
		} else if (socket_connecting) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * The map is created on first write, so contexts without extra fields allocate nothing.
	 */
	public void setExtraField(String key, Value value) {
		if (fields == null)
			fields = new MapValue();
		fields.put(key, value);
	}

	/**
	 * Returns null without creating the map.
	 */
	public Value getExtraField(String key) {
		if (fields == null)
			return null;
		return fields.get(key);
	}

	public MapValue extraFields() {
		if (fields == null)
			fields = new MapValue();
		return fields;
	}

	public int recursive_exec;
	public boolean recursive_alerted;
	public boolean is_async_ctx;
	public boolean socket_connecting;

	public boolean thread_auto_killed;

	public int currentElapsed;

	public MethodStepX childStartStep;

	/**
	 * Copied from the static Configure at construction, so changing the configuration later does
	 * not affect contexts that already exist.
	 */
	public int trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time = conf.trace_active_transaction_red_time;

	public ErrorArg error;
	public boolean hasErrorStack;

	public long endTime;
	public int elapsed;
	public HttpLog reqlog;
	public boolean disable_file_trace;
	public String httpc_update_name;

	private boolean isScheduled = false;
	public boolean isBackground = false;
	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;
	public boolean addMeterServiceEnabled = true;
	public Object option;

	public AtomicInteger asyncCount;
	public AtomicBoolean isSuspended;
	public AtomicBoolean isPreHandled;

	private String tmpTransferMst;

	public boolean jdbc_stmt_loading_sid;
	public SID sid;
	public int dbc_hash;

	public long rs_async_stime;
	public SqlStepX rs_async_sql;
	public boolean async_forward;
	
	public Request request;
	public Response response;

	{
		asyncCount = new AtomicInteger(0);
		isSuspended = new AtomicBoolean(false);
		isPreHandled = new AtomicBoolean(false);
	}

	public boolean stat_enabled = true;
	public SqlParameter sqlParam;

	public String appctx;
	public int reactor_exec_count;

	/**
	 * Builds "mtid,mdepth+1,txid" in Hexa32 and caches it. The depth is incremented so the callee
	 * receives its own depth. For example, mdepth 0 sends 1.
	 */
	public String transferMTID_CALLERTX() {
		if (tmpTransferMst == null) {
			StringBuilder sb = new StringBuilder(50);
			sb.append(Hexa32.toString32(this.mtid));
			sb.append(",");
			sb.append(mdepth + 1);
			sb.append(",");
			sb.append(Hexa32.toString32(this.txid));
			tmpTransferMst = sb.toString();
		}
		return tmpTransferMst;
	}
	
	/**
	 * Formats "00-<trace id>-<stepid as 16 hex digits>-01". Without a caller value, the 64-bit
	 * mtid is left-padded with 16 zeros to 32 hex digits: mtid 0x1f and stepid 2 give
	 * "00-0000000000000000000000000000001f-0000000000000002-01". Returns null when there is no
	 * caller value and mtid is 0.
	 */
	public String trasferMTID_TRACEPARENT(long stepid) {
		String traceparent = null;
		if (mcallerTraceparentValue != null && mcallerTraceparentValue.length() > 0) {
			traceparent = String.format("00-%s-%016x-01", mcallerTraceparentValue, stepid);
		} else if (mtid != 0) {
			traceparent = String.format("00-0000000000000000%016x-%016x-01", this.mtid, stepid);
		}
		return traceparent;
	}

	// [MTID,DEPTH,TXID,STEPID]
	public String transferMTID_CALLERTX(long stepid) {
		StringBuilder sb = new StringBuilder(50);
		if (tmpTransferMst == null) {
			sb.append(Hexa32.toString32(this.mtid));
			sb.append(",");
			sb.append(mdepth + 1);
			sb.append(",");
			sb.append(Hexa32.toString32(this.txid));
			tmpTransferMst = sb.toString();
		} else {
			sb.append(tmpTransferMst);
		}
		sb.append(",").append(Hexa32.toString32(stepid));
		return sb.toString();
	}

	// [SPEC,URL]
	public String transferSPEC_URL() {
		// Cached on the first call, so a later change to service_name is not reflected.
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(ConfMTrace.mtrace_send_url_length + 40);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		// A positive mtrace_send_url_length truncates service_name with StringUtil.limiting. Zero
		// or negative sends the full name.
		if (ConfMTrace.mtrace_send_url_length > 0) {
			sb.append(StringUtil.limiting(service_name, ConfMTrace.mtrace_send_url_length));
		} else {
			sb.append(service_name);
		}
		transfer_info = sb.toString();
		return transfer_info;
	}

	public String transferSPEC_URL1() {
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(80);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		// Appending an int writes service_hash in decimal, unlike the Hexa32 fields of the other
		// headers.
		sb.append(service_hash);
		transfer_info = sb.toString();
		return transfer_info;
	}

	private static String transfer_poid;

	/**
	 * Built lazily once for all contexts. updatePOID overwrites it from the current Configure
	 * PCODE, OKIND and OID.
	 */
	public static String transferPOID() {
		if (transfer_poid != null) {
			return transfer_poid;
		}
		updatePOID();
		return transfer_poid;
	}

	public static void updatePOID() {
		StringBuffer sb = new StringBuffer();
		sb.append(Hexa32.toString32(Configure.PCODE));
		sb.append(",");
		sb.append(Hexa32.toString32(conf.OKIND));
		sb.append(",");
		sb.append(Hexa32.toString32(Configure.OID));
		transfer_poid = sb.toString();
	}

	/**
	 * Static map keyed by the raw header string, so repeated callers skip reparsing. setMax bounds
	 * it at 100 entries.
	 */
	private static StringKeyLinkedMap<PKOID> poids = new StringKeyLinkedMap<PKOID>().setMax(100);

	/**
	 * Parses "pcode,okind,oid" in Hexa32, and an empty field becomes 0. For example, ",,5" gives
	 * pcode 0, okind 0 and oid parsed from "5". A missing comma makes substring throw, and the
	 * catch leaves the mcaller_* fields unchanged.
	 */
	public void setCallerPOID(String poidStr) {
		try {
			PKOID poid = poids.get(poidStr);
			if (poid == null) {
				int x = poidStr.indexOf(',');
				String s = poidStr.substring(0, x);
				long pcode = s.length() == 0 ? 0 : Hexa32.toLong32(s);
				int y = poidStr.indexOf(',', x + 1);
				s = poidStr.substring(x + 1, y);
				int okind = s.length() == 0 ? 0 : (int) Hexa32.toLong32(s);
				s = poidStr.substring(y + 1);
				int oid = s.length() == 0 ? 0 : (int) Hexa32.toLong32(s);

				poid = new PKOID(pcode, okind, oid);
				poids.put(poidStr, poid);
			}
			this.mcaller_pcode = poid.pcode;
			this.mcaller_okind = poid.okind;
			this.mcaller_oid = poid.oid;
		} catch (Throwable t) {
		}
	}

	/**
	 * Used by the threshold field initializers and by updatePOID.
	 */
	static Configure conf = Configure.getInstance();

	/**
	 * Reads "mtid,depth,txid[,stepid]" as written by transferMTID_CALLERTX, taking the depth as
	 * sent because the sender already added 1. A leading comma (x == 0) skips everything. Fields
	 * past the fourth are ignored. A parse failure keeps the fields assigned before it.
	 */
	public void setTransferMTID_CALLERTX(String headerString) {
		try {
			// x_wtap_mst
			int x = headerString.indexOf(',');
			if (x > 0) {
				this.mtid = Hexa32.toLong32(headerString.substring(0, x));
				mtid_build_checked = true;
				int y = headerString.indexOf(',', x + 1);
				if (y > 0) {
					this.mdepth = Integer.parseInt(headerString.substring(x + 1, y));
					int z = headerString.indexOf(',', y + 1);
					if (z < 0) {
						this.mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1));

					} else {
						this.mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1, z));

						// x_wtap_mst supports 4 parameters
						int z2 = headerString.indexOf(',', z + 1);
						if (z2 < 0) {
							mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1));
						} else {
							mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1, z2));

						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Splits "spec,hash". Without a comma, substring(0, -1) throws and neither field is set.
	 */
	public void setTransferSPEC_URL1(String headerString) {
		try {
			// x_wtap_sp1
			int y = headerString.indexOf(',');
			this.mcaller_spec = headerString.substring(0, y);
			this.mcaller_url_hash = CastUtil.cint(headerString.substring(y + 1));
		} catch (Throwable e) {
		}
	}

	/**
	 * An unparsable id falls back to a freshly generated KeyGen id, so txid is always assigned.
	 */
	public void setTxid(String myid) {
		try {
			this.txid = Hexa32.toLong32(myid);
		} catch (Throwable t) {
			this.txid = KeyGen.next();
		}
	}

	public void profile(Throwable thro) {
		profile(thro, ConfTrace.trace_exception_depth);
	}
	


	/**
	 * Writes the exception text, then the first frame if any, then further frames while i < depth.
	 * So depth 3 keeps frames 0 to 2, and depth 0 or 1 still keeps frame 0. The title text is
	 * registered with DataTextAgent.MESSAGE so the hash-only MessageStep can be resolved.
	 */
	public void profile(Throwable thro, int depth) {
		if (thro == null)
			return;
		int titleHash = HashUtil.hash("Error Stack");
		DataTextAgent.MESSAGE.add(titleHash, "Error Stack");

		StackTraceElement se[] = thro.getStackTrace();
		StringBuilder sb = new StringBuilder(512);
		sb.append(thro.toString()).append("\n");
		if (se.length > 0) {
			sb.append(se[0]);
			for (int i = 1; i < se.length && i < depth; i++) {
				sb.append("\n").append(se[i]);
			}
		}
		
		// The flag chooses the step format. It is either a plain MessageStep carrying the title
		// hash, or a MessageStepX with a title, a new stepId and type "error_stack".
		if(!ConfTrace.trace_point_step_message_enabled) {
			MessageStep m = new MessageStep();
			m.start_time = getElapsedTime();
			m.hash = titleHash;
			m.desc = sb.toString();
			profile.add(m);
		} else {
			MessageStepX m = new MessageStepX();
			m.title = "Error Stack";
			m.start_time = getElapsedTime();
			m.desc = sb.toString();
			long stepId = KeyGen.next();
			m.setAttr("stepId", new DecimalValue(stepId));
			m.setAttr("type", new TextValue("error_stack"));
			profile.add(m);
		}

	}

	/**
	 * Runs only when trace_error_step_enabled is on, and uses arg.message as the description with
	 * the same two step formats, typed "error".
	 */
	public void profile(ErrorArg arg) {
		if(ConfTrace.trace_error_step_enabled) {
			int exception_hash = HashUtil.hash("EXCEPTION");
			DataTextAgent.MESSAGE.add(exception_hash, "EXCEPTION");
			
			if(!ConfTrace.trace_point_step_message_enabled) {
				MessageStep m = new MessageStep();
				m.start_time = getElapsedTime();
				m.hash = exception_hash;
				m.desc = arg.message;
				profile.add(m);
			} else {
				MessageStepX m = new MessageStepX();
				m.title = "EXCEPTION";
				m.start_time = getElapsedTime();
				m.desc = arg.message;
				long stepId = KeyGen.next();
				m.setAttr("stepId", new DecimalValue(stepId));
				m.setAttr("type", new TextValue("error"));
				profile.add(m);
			}
		}
	}

	/**
	 * Keeps the first throwable in exception, while stack profiling depends on configuration.
	 */
	public void handleMethodErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_component_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_method_error_depth);
		}
		if(exception == null) {
			exception = thro;
		}
	}
	
	public void handleSqlErrorStack(Throwable thro) {
		if (thro == null)
			return;
		if (ConfTrace.trace_sql_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_sql_error_depth);
		}
	}
	
	public void handleHttpcErrorStack(Throwable thro) {
		if (thro == null)
			return;

		if (ConfTrace.trace_httpc_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_httpc_error_depth);
		}
	}

	public void handleSocketErrorStack(Throwable thro) {
		if (thro == null)
			return;

		if (ConfTrace.trace_socket_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_socket_error_depth);
		}
	}
	

	public void handleEndTxErrorStack(Throwable thro) {
		if (thro == null)
			return;
		
		// Reads thread.getName(), so thread must be set before this is called for an
		// OutOfMemoryError.
		if(thro instanceof OutOfMemoryError) {
			AgentInfo.oom_thread = thread.getName();
			AgentInfo.oom_message = thro.getMessage();
		}

		if (ConfTrace.trace_endtx_error_stack) {
			handleErrorStack(thro, ConfTrace.trace_endtx_error_depth);
		}
		// The first exception is always kept. A later one replaces it only when
		// trace_exception_handler_overwrite_enabled is on.
		if (exception == null) {
			exception = thro;
		} else if (ConfTrace.trace_exception_handler_overwrite_enabled) {
			exception = thro;
		}
	}
	
	/**
	 * hasErrorStack is shared by every handle*ErrorStack path, so a context records one error
	 * stack unless trace_exception_stack_overwrite_enabled allows more.
	 */
	private void handleErrorStack(Throwable thro, int depth) {
		if(hasErrorStack && !ConfTrace.trace_exception_stack_overwrite_enabled) {
			return;
		}
		profile(thro, depth);
		hasErrorStack = true;
	}
	
	/**
	 * Header-named accessors delegate to the transfer and parse methods. This one appends step id
	 * 0.
	 */
	public String x_wtap_mst() {
		return this.transferMTID_CALLERTX(0);
	}

	public void x_wtap_mst(String headerString) {
		this.setTransferMTID_CALLERTX(headerString);
	}

	public String x_wtap_sp1() {
		return this.transferSPEC_URL1();
	}

	public void x_wtap_sp1(String headerString) {
		this.setTransferSPEC_URL1(headerString);
	}

	public String x_wtap_po() {
		return transferPOID();
	}

	public void x_wtap_po(String poidStr) {
		this.setCallerPOID(poidStr);
	}

	private static final Object lock = new Object();
	private static AtomicInteger nextStepId = new AtomicInteger(1);
	public static final String WTP_TXID = "WTP-TXID";
	public static final String WTP_HEADER_TXID = "x-wtp-txid";
	public static final String WTP_ATTRIBUTE_TXID = "wtp.txid";

	/**
	 * Hands out ids starting at 1. When a caller draws Short.MAX_VALUE or more, the counter is
	 * reset to 1 under the lock, and the re-check keeps concurrent threads from resetting it
	 * twice. For example, drawing 32767 resets the counter, returns 1 and leaves it at 2.
	 */
	public static long getNextCallerStepId() {
		int v = nextStepId.getAndIncrement();
		if (v >= Short.MAX_VALUE) {
			synchronized (lock) {
				if (nextStepId.get() >= Short.MAX_VALUE) {
					nextStepId.set(1);
				}
			}
			v = nextStepId.getAndIncrement();
		}
		return v;
	}

	/**
	 * Swapping in the fake collector and Ref.dummy makes later profiling on a closed context
	 * harmless and releases the request, response and thread references.
	 */
	public void reset() {
		this.closed = true;
		this.profile = FakeCollector.instance;
		this.thread = Ref.dummy;
		this.request = null;
		this.response = null;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	/**
	 * True only for txid -1, as set by sampling().
	 */
	public boolean isFake() {
		return txid == -1L;
	}

	public boolean isScheduled() {
		return isScheduled;
	}

	public void setIsScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}

	public static void asyncForward(TraceContext ctx) {
		if (ctx != null) {
			ctx.async_forward = true;
		}
	}

	public void asyncForward() {
		async_forward = true;
	}

	public void closeAsyncForward() {
		async_forward = false;
	}

	public boolean isAsyncForwarded() {
		return async_forward;
	}

	/**
	 * Overloads that take a ctx act on the argument, not on this, and ignore null.
	 */
	public void suspendTraceContext(TraceContext ctx) {
		if (ctx != null) {
			ctx.isSuspended.set(true);
		}
	}

	public void suspendTraceContext() {
		this.isSuspended.set(true);
	}

	public boolean isSuspended() {
		return this.isSuspended.get();
	}

	public boolean isPreHandled() {
		return this.isPreHandled.get();
	}

	public void preHandled() {
		this.isPreHandled.set(true);
	}

	public void preHandled(TraceContext ctx) {
		if (ctx != null) {
			ctx.isPreHandled.set(true);
		}
	}

	/**
	 * Pending async work is counted with an atomic, so several threads can change it.
	 */
	public int getAsyncCount() {
		return asyncCount.get();
	}

	public int getAsyncCount(TraceContext ctx) {
		if (ctx != null) {
			return ctx.asyncCount.get();
		}
		return 0;
	}

	public void incrementAsyncCount() {
		asyncCount.getAndIncrement();
	}

	public void incrementAsyncCount(TraceContext ctx) {
		if (ctx != null) {
			ctx.asyncCount.getAndIncrement();
		}
	}

	public void decrementAsyncCount() {
		asyncCount.getAndDecrement();
	}

	public void decrementAsyncCount(TraceContext ctx) {
		if (ctx != null) {
			ctx.asyncCount.getAndDecrement();
		}
	}

	public void setAsyncCount() {
		asyncCount.set(0);
	}

	public void setAsyncCount(TraceContext ctx) {
		if (ctx != null) {
			ctx.asyncCount.set(0);
		}
	}

	public void close() {
		this.closed = true;
	}

	/**
	 * request must be non-null. Storing txid as the WTP_TXID attribute lets getTxid and
	 * isActivated(Request) find it later.
	 */
	public void activate(long txid, Request request, Response response) {
		this.txid = txid;
		this.request = request;
		this.response = response;

		this.request.setAttribute(WTP_TXID, txid);
	}

	public static boolean isActivated(TraceContext ctx) {
		if (ctx == null) {
			return false;
		}
		return !ctx.closed;
	}


	/**
	 * Returns 0 for a null request or a missing attribute. activate stores the value as a boxed
	 * Long.
	 */
	public static long getTxid(Request request) {
		if (request == null) {
			return 0;
		} else {
			Long txid = (Long) request.getAttribute(WTP_TXID);
			return txid == null ? 0 : txid;
		}
	}

	/**
	 * True if any one marker is present: the WTP_TXID attribute, the x-wtp-txid header or the
	 * wtp.txid attribute.
	 */
	public static boolean isActivated(Request request) {
		if (request == null) {
			return false;
		}

		if (request.getAttribute(WTP_TXID) != null) {
			return true;
		}

		if (request.getHeader(WTP_HEADER_TXID) != null) {
			return true;
		}

		if (request.getAttribute(WTP_ATTRIBUTE_TXID) != null) {
			return true;
		}

		return false;
	}


}
