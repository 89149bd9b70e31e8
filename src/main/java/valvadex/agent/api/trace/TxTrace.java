package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.RejectUtil;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.io.DataInputX;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.file.ReqLogThread;
import valvadex.reqlog.sink.ReqLogSinkThread;
import valvadex.util.AnsiPrint;
import valvadex.util.BitUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * TxTrace - 트랜잭션 추적 클래스
 * 
 * 이 클래스는 ValvaDex 에이전트의 트랜잭션 추적 기능을 제공함. HTTP 요청, 서비스 호출, 스케줄 작업 등
 * 애플리케이션의 트랜잭션을 추적하고 모니터링하는 기능을 담당함.
 * 
 * 주요 기능: 1. HTTP 트랜잭션 시작/종료 관리 2. 일반 서비스 트랜잭션 시작/종료 관리 3. 스케줄 작업 트랜잭션 관리 4. 트랜잭션 매핑 및 추적 5. 예외
 * 처리 및 로깅 6. Throttle 및 Sampling 관리 7. 스레드 로컬 컨텍스트 관리
 * 
 * 주요 컴포넌트: - conf: 설정 관리 - meter: 메트릭 수집 - txTraceMap: 트랜잭션 추적 맵 - REJECT: 요청 거부 처리 -
 * ExceptionAlert: 예외 알림 처리
 * 
 * 수정 시 주의사항: - 트랜잭션 관리의 안정성이 중요함 - 메모리 누수 방지를 위한 적절한 컨텍스트 정리 필요 - Throttle과 Sampling 기능의
 * 정확한 구현 필요 - 예외 처리 메커니즘의 일관성 유지 필요
 */
public class TxTrace {

	/** 설정 관리 인스턴스 */
	protected static Configure conf = Configure.getInstance();

	/**
	 * HTTP 트랜잭션 매핑을 위한 LinkedMap 트랜잭션 컨텍스트를 약한 참조로 관리 최대 저장 가능 개수는 설정값 기반
	 */
	public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>()
			.setMax(conf.trace_attach_link_max);

	/**
	 * 현재 스레드 트랜잭션의 Service Name을 변경하는 메서드
	 * 
	 * @param name 변경할 서비스 이름
	 */
	public void service(String name) {
		if (name == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
		}
	}

	/**
	 * HTTP 트랜잭션 시작
	 * 
	 * @param req HTTP 요청 객체
	 * @param res HTTP 응답 객체
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	public static TraceContext startHttpTx(Request req, Response res) {
		if (conf.transaction_enabled == false) {
			return null;
		}
		if (ConfTrace.trace_sampling_enabled) {
			// A sampled-out request carries this attribute, so any nested start for the same
			// request returns null instead of a second fake context.
			if (req.getAttribute("VALVADEX_SAMPLING") != null) {
				return null;
			}
			if (TraceSamplingManager.traceOk() == false) {
				// The fake context returned here is recognised by the end methods through isFake
				// and only detaches.
				req.setAttribute("VALVADEX_SAMPLING", "off"); // REJECT Start HTTP TX
				return TraceContext.sampling();
			}
		}
		try {
			// A request already traced by an outer filter or servlet is not started again.
			if (TraceContext.isActivated(req)) { // REJECT Start HTTP TX
				return null;
			}
			TraceContext ctx = _httpStartRealTx(req, res);
			// A null service name can remain only if URI handling failed on a null URI; it is
			// given a fixed name.
			if (ctx.service_name == null) {
				ctx.service_name = "Non-URI";
			} else {
				if (conf.app_context_enabled) {
					ctx.appctx = AppCtxStatCollector.getContextPath(ctx.service_hash, ctx.service_name, ctx);
				}
			}
			if (ctx.isStaticContents == false) {
				PluginHttpServiceStart.process(ctx, req, res);
			}
			return ctx;
		} catch (Throwable t) {
			Logger.println("HttpTx", 10, "fail to deploy ", t);
			return null;
		}
	}

	/**
	 * URL과 메서드를 결합하는 헬퍼 메서드
	 * 
	 * @param service_name 서비스 이름
	 * @param append       추가할 문자열
	 * @return 결합된 문자열
	 */
	private static String plus(String service_name, String append) {
		StringBuilder sb = new StringBuilder(service_name.length() + append.length() + 16);
		sb.append(service_name).append(ConfTrace.trace_tx_name_with_method_delimiter).append(append);
		return sb.toString();
	}

	/** 메트릭 수집 서비스 인스턴스 */
	private static MeterService meter = MeterService.getInstance();

	/**
	 * 실제 HTTP 트랜잭션 시작 처리 메서드
	 * 
	 * @param request  HTTP 요청 객체
	 * @param response HTTP 응답 객체
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	private static TraceContext _httpStartRealTx(Request request, Response response) {
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		// The manager registration below must follow activate and start-time setup, since the
		// context is visible as active from then on.
		ctx.activate(KeyGen.next(), request, response);
		ctx.thread = Thread.currentThread();
		ctx.resetStartTime();
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		TraceContextManager.start(ctx);

		setServiceNameFromURI(ctx, request);
		String uriName = ctx.service_name;

		ctx.http_method = request.getMethod();

		if (ConfTrace.trace_tx_name_with_method_enabled) {
			if (ctx.http_method != null) {
				ctx.service_name = plus(ctx.service_name, ctx.http_method);
			}
		}

		ctx.service_hash = HashUtil.hash(ctx.service_name);

		// Active-ignore URLs are still traced but kept out of the meter and active lists; they are
		// not static content, so end processing still runs.
		if (conf.trace_ignore_active_url_set.contains(ctx.service_hash)) {
			ctx.addMeterServiceEnabled = false;
			ctx.addActiveTxListEnabled = false;
			ctx.addActiveTxCounterEnabled = false;
			return ctx;
		}
		if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
			ctx.isStaticContents = true;
			return ctx;
		}
		if (conf._has_trace_ignore_url_prefix) {
			if (IgnoreCheck.isIgnoreUrl(ctx.service_hash, ctx.service_name)) {
				ctx.isStaticContents = true;
				return ctx;
			}
		}

		// Static content is decided on the name before any method suffix appended above, whose
		// delimiter and method would hide the file extension.
		ctx.isStaticContents = TxWebUtil.isStaticContents(uriName);
		if (ctx.isStaticContents) {
			return ctx;
		}

		ctx.http_url = request.getRequestURL();

		if (ctx.http_method != null) {
			if (conf._ignore_http_method.get(ctx.http_method) != 0) {
				ctx.isStaticContents = true;
				return ctx;
			}
		}
		// Arrival is counted only after all ignore checks, so ignored and static requests never
		// count as arrivals.
		meter.arrival++;

		ctx.http_query = request.getQueryString();
		ctx.http_content_type = request.getContentType();
		ctx.http_host = request.getHeader("host");
		if (ctx.http_host != null) {
			ctx.http_host_hash = HashUtil.hash(ctx.http_host);
			DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
		}

		try {
			ctx.remoteAddr = getRemoteAddr(request);
			// IPv6 addresses are kept as text; IPv4 addresses are packed into an int, so remoteIp
			// stays 0 for IPv6.
			if (ConfTrace.trace_remote_ip6_enabled && ctx.remoteAddr != null && ctx.remoteAddr.indexOf(':') >= 0) {
				ctx.remoteAddrIPv6 = true;
			} else {
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
			}
			switch (ConfUser.wclient_trace_type) {
			case 1: {
				if (ctx.remoteAddrIPv6) {
					// In IPv6 mode the client id is a 64-bit hash of the address, because the int
					// IP is not filled in.
					ctx.wclientId = HashUtil.hash64(ctx.remoteAddr);
				} else {
					ctx.wclientId = ctx.remoteIp;
				}
				MeterUsers.add(ctx.wclientId);
				break;
			}
			case 2: {
				ctx.wclientId = TxWebUtil.getWCID(request, response, ctx.remoteIp);
				MeterUsers.add(ctx.wclientId);
				break;
			}
			case 3: {
				ctx.wclientId = TxWebUtil.getWCIDFromHeader(request);
				MeterUsers.add(ctx.wclientId);
				break;
			}
			case 4: {
				ctx.wclientId = TxWebUtil.getWCIDCustom(request, response, ConfUser.wclient_jsession_key);
				MeterUsers.add(ctx.wclientId);
				break;
			}
			default: {
				ctx.wclientId = 0;
				break;
			}
			}
			if (conf._has_request_encoding) {
				request.setCharacterEncoding(conf.http_request_encoding);
			}
		} catch (Throwable e) {
		}

		// Request encoding is applied again outside the try, so it is set even if client id lookup
		// threw before reaching it.
		if (conf._has_request_encoding) {
			request.setCharacterEncoding(conf.http_request_encoding);
		}

		if (conf.trace_referer_enabled) {
			String referer = request.getHeader("referer");
			if (referer != null) {
				ctx.referer = HashUtil.hash(referer);
				DataTextAgent.REFERER.add(ctx.referer, referer);
			}
		}

		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null) {
			ctx.userAgent = HashUtil.hash(userAgent);
			ctx.userAgentString = userAgent;
			DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
		}

		if (ConfMTrace.mtrace_enabled) {
			mtrace(ctx, request);
		}

		if (ConfTrace.trace_http_header_enabled) {
			if (ConfTrace.trace_http_header_url_prefix == null
					|| ctx.service_name.indexOf(ConfTrace.trace_http_header_url_prefix) >= 0) {
				if (ConfTrace.trace_http_header_hash_enabled) {
					traceHttpHeaderHash(ctx, request);
				} else {
					traceHttpHeader(ctx, request);
				}
			}
		}

		return ctx;
	}

	@SuppressWarnings("unchecked")
	private static void traceHttpHeader(TraceContext ctx, Request request) {
		Enumeration<String> en = (Enumeration<String>) request.getHeaderNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			// Header values are cut to 1024 characters; with no ignore keys configured the per-key
			// lookup is skipped.
			if (ConfTrace.trace_http_header_ignore_keys.size() == 0) {
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
				}
			} else {
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
						vb.append(key).append("=").append(StringUtil.limiting(request.getHeader(key), 1024))
								.append("\n");
					}
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
	}

	@SuppressWarnings("unchecked")
	private static void traceHttpHeaderHash(TraceContext ctx, Request request) {
		Enumeration<String> en = (Enumeration<String>) request.getHeaderNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			MessageStepX step = new MessageStepX();
			step.title = "HTTP-HEADERS";
			step.start_time = start_time;

			ListValue headerHash = new ListValue();
			if (ConfTrace.trace_http_header_ignore_keys.size() == 0) {
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					addSplitHttpHeader(request, key, headerHash);
				}
			} else {
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
						addSplitHttpHeader(request, key, headerHash);
					}
				}
			}
			// A step is added only if at least one header survived the ignore list.
			if (headerHash.isEmpty() == false) {
				step.setAttr("hash_array", headerHash);
				ctx.profile.add(step);
			}
		}
	}

	private static void addSplitHttpHeader(Request request, String key, ListValue headerHash) {
		String data = key + "=" + StringUtil.limiting(request.getHeader(key), 1024);
		int _hash = HashUtil.hash(data);
		headerHash.add(_hash);
		DataTextAgent.SPLIT_HTTP_HEADER.add(_hash, data);
	}

	static int mtraceErrorCount = 30;

	/**
	 * MTrace 정보를 처리하는 메서드
	 * 
	 * @param ctx     트랜잭션 컨텍스트
	 * @param request HTTP 요청 객체
	 */
	private static void mtrace(TraceContext ctx, Request request) {
		String parentKey = request.getHeader(ConfMTrace._trace_mtrace_traceparent_key);
		boolean hasTraceparentKey = false;
		long traceparentStepId = 0l;
		if (parentKey != null) {
			hasTraceparentKey = true;
			// traceparent is split on '-', and at least four parts are needed; part 1 is the trace
			// id and part 2 the parent step id, both hex.
			String[] parts = parentKey.trim().split("-");
			if (parts.length >= 4) {
				String mcallerTraceIdValue = parts[1];
				ctx.mcallerTraceparentValue = mcallerTraceIdValue;
				try {
					// The mtid comes from the trace id text after its first 16 characters, read as
					// unsigned hex; a zero result leaves the id to be built later.
					String mtidHex = mcallerTraceIdValue.substring(16);
					ctx.mtid = Long.parseUnsignedLong(mtidHex, 16);
					if (ctx.mtid != 0) {
						ctx.mtid_build_checked = true;
					}
				} catch (Throwable e) {
					// The shared counter caps traceparent parse logs at about 31 before going
					// silent.
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
				try {
					traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
					ctx.mcaller_stepId = traceparentStepId;
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
			}
		}

		// init mtrace
		String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
		if (poid != null) {
			ctx.setCallerPOID(poid);

			String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (mstt != null) {
				ctx.setTransferMTID_CALLERTX(mstt);
			}

			if (ConfMTrace.stat_mtrace_enabled) {
				String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}

		// traceparent 의 step id 가 우선함
		if (hasTraceparentKey && traceparentStepId != ctx.mcaller_stepId) {
			ctx.mcaller_stepId = traceparentStepId;
			ctx.mcaller_txid = 0l;
		}

		// custom mtid
		if (ConfMTrace._custom_trace_header_enabled) {
			String custid = request.getHeader(ConfMTrace.custom_trace_header_key);
			if (custid != null) {
				// A custom trace header builds the mtid only when traceparent gave none; otherwise
				// it is kept as custid.
				if (ctx.mtid == 0) {
					ctx.customTrace(custid);
				} else {
					ctx.custid = custid;
					ctx.mtid_build_checked = true;
				}
			}
		}

		if (ctx.mtid_build_checked == false) {
			ctx.mtid = MTraceHelper.createId(ctx.userAgentString);
			ctx.mtid_build_checked = true;
		}

	}

	/**
	 * URI로부터 서비스 이름을 설정하는 메서드
	 * 
	 * @param ctx     트랜잭션 컨텍스트
	 * @param request HTTP 요청 객체
	 */
	private static void setServiceNameFromURI(TraceContext ctx, Request request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null)
				ctx.service_name = "no-url";
			else {
				// The URI is cut at the first cut character after position 0; a match at 0 is
				// ignored so the name never becomes empty.
				int x = uri.indexOf(ConfTrace.url_cut_ch1);
				if (x > 0)
					uri = uri.substring(0, x);
				if (ConfTrace.url_cut_ch2 != 0) {
					int y = uri.indexOf(ConfTrace.url_cut_ch2);
					if (y > 0)
						uri = uri.substring(0, y);
				}

				if (conf.trace_normalize_enabled) {
					ctx.service_name = URLPrefixProxy.normalize(uri);
					// Reference comparison is deliberate: the normalizers return the same instance
					// when nothing matched, so the second runs only then.
					if (ctx.service_name == uri) {
						ctx.service_name = UrlNormProxy.normalize(uri);
					}
					if (ctx.service_name != uri) {
						ctx.origin_url = uri;
					}
				} else {
					ctx.service_name = uri;
				}
			}
		} catch (Throwable t) {
			ctx.service_name = uri;
		}
	}

	/**
	 * 클라이언트 IP 주소를 추출하는 메서드 헤더에 설정된 키가 있으면 해당 헤더값을, 없으면 request.getRemoteAddr()의 값을 반환
	 * 
	 * @param request HTTP 요청 객체
	 * @return 클라이언트 IP 주소
	 */
	private static String getRemoteAddr(Request request) {
		try {
			if (conf.has_client_ip_header_key) {
				String addr = request.getHeader(conf.trace_http_client_ip_header_key);
				// If the configured client IP header is absent, the socket remote address is used
				// instead.
				return addr != null ? addr : request.getRemoteAddr();
			} else {
				return request.getRemoteAddr();
			}
		} catch (Throwable t) {
			return "0.0.0.0";
		}
	}

	/**
	 * HTTP 트랜잭션을 종료하며 예외 상황도 처리하는 메서드 - {@link #endHttpTx(TraceContext, Throwable)} 과 차이점은
	 * 비동기 관련한 예외처리 여부의 차이 - 웹 엔진 용으로 많이 사용됨
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param thro 예외 객체
	 * @return 성공 여부
	 */
	public static boolean endHttpTxAnyway(TraceContext ctx, Throwable thro) {
		// The Anyway variant ends even async-forwarded contexts, unlike endHttpTx.
		if (ConfTrace.trace_sampling_enabled && ctx != null && ctx.isFake()) {
			TraceContextManager.detach();
			return true;
		}
		if (TraceContext.isNullOrClosed(ctx)) {
			TraceContextManager.detach();
			return false;
		}
		_httpEndRealTx(ctx, thro);
		return true;
	}

	/**
	 * HTTP 트랜잭션을 종료 - 웹 엔진 용으로 많이 사용됨
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param thro 예외 객체
	 * 
	 * @return 성공 여부
	 */
	public static boolean endHttpTx(TraceContext ctx, Throwable thro) {
		if (ConfTrace.trace_sampling_enabled && ctx != null && ctx.isFake()) {
			TraceContextManager.detach();
			return true;
		}
		if (TraceContext.isNullOrClosed(ctx)) {
			// On an already closed or null context, the exception is attached to any still-active
			// thread context if that context has none yet.
			if (thro != null) {
				ctx = TraceContextManager.getLocalContext();
				if (TraceContext.isActivated(ctx) && ctx.exception == null) {
					ctx.exception = thro;
					if (ConfTrace.trace_endtx_error_stack) {
						if (!ctx.hasErrorStack) {
							ctx.profile(thro, ConfTrace.trace_endtx_error_depth);
							ctx.hasErrorStack = true;
						}
					}
				}
			}
			return false;
		}
		// An async-forwarded request is only detached here, keeping the first exception, and is
		// finished elsewhere.
		if (ctx.isAsyncForwarded()) {
			if (thro != null && ctx.exception == null) {
				ctx.exception = thro;
			}
			TraceContextManager.detach();
			return false;
		}
		_httpEndRealTx(ctx, thro);
		return true;
	}

	/**
	 * HTTP 트랜잭션 종료 전 처리를 수행하는 메서드
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param thro 예외 객체
	 */
	public static void _preHandleHttpEndRealTx(TraceContext ctx, Throwable thro) {
		try {
			// The pre-handle flag makes this idempotent, so a web engine may call it before
			// _httpEndRealTx and the status, parameter dump and custom name are not applied twice.
			if (ctx.isPreHandled.get()) {
				return;
			}
			if (ctx.isStaticContents) {
				TraceContextManager.end(ctx.txid);
				return;
			}
			ctx.preHandled();
			// endTime is taken here, at pre-handle, so an early call fixes the recorded end time
			// before the rest of the end processing runs.
			ctx.status = ctx.response.getStatus();

			if (ConfTrace.trace_http_parameter_enabled) {
				if (ConfTrace.trace_http_parameter_url_prefix == null
						|| ctx.service_name.indexOf(ConfTrace.trace_http_parameter_url_prefix) >= 0) {
					if (ConfTrace.trace_http_parameter_keys != null) {
						doDump(ctx.request, ctx, ConfTrace.trace_http_parameter_keys);
					} else {
						doDump(ctx.request, ctx);
					}
				}
			}

			// Custom Name
			addServiceName(ctx, ctx.request);
			ctx.endTime = DateUtil.currentTime();

		} catch (Throwable e) {
			Logger.println("PreHandle EndTx", 10, e);
		}

	}

	/**
	 * 실제 HTTP 트랜잭션 종료 처리 수행하는 메서드
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param thro 예외 객체
	 */
	private static void _httpEndRealTx(TraceContext ctx, Throwable thro) {
		try {
			ctx.close();

			// A context with no request was started as a service transaction, so it is finished by
			// the service path, which has no status or parameter handling.
			if (ctx.request == null) {
				_serviceEndRealTx(ctx, null, thro);
				return;
			}
			// Static or ignored URLs only leave the active set; no meter, profile or request log
			// entry is produced for them.
			if (ctx.isStaticContents) {
				TraceContextManager.end(ctx.txid);
				return;
			}

			_preHandleHttpEndRealTx(ctx, thro);

			ctx.handleEndTxErrorStack(thro);

			// When overwrite is on and the exception differs from the one already recorded in
			// error, the recorded error is dropped so the later exception is reported instead.
			if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null && ctx.error != null) {
				if (ctx.exception != ctx.error.exception) {
					ctx.error = null;
				}
			}

			if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
				ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
			}

			if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
				ctx.setExtraField("threadName", new valvadex.lang.value.TextValue(ctx.thread.getName()));
			}

			PluginHttpServiceEnd.process(ctx, ctx.request, ctx.response);

			// DONT CHANGE ORDER
			TraceContextManager.end(ctx.txid);

			SecurityMaster secu = SecurityMaster.getInstance();

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;
			tx.endTime = ctx.endTime;
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			if (tx.elapsed < 0) {
				ctx.elapsed = 0;
				tx.elapsed = 0;
			}
			tx.service = ctx.service_hash;

			if (ConfTrace.txtext_txname_enabled) {
				tx.txName = ctx.service_name;
			}

			tx.wclientId = ctx.wclientId;
			tx.userAgent = ctx.userAgent;
			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;
			tx.custid = ctx.custid;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;
			tx.mcallerStepId = ctx.mcaller_stepId;
			if (ConfTrace.trace_origin_url_enabled) {
				tx.originUrl = ctx.origin_url;
			}

			tx.cipher = ParamSecurity.keyHash;

			if (ctx.start_cpu > 0) {
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			}
			if (ctx.start_malloc > 0) {
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			}

			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// ERROR
			if (ctx.error != null) {
				tx.error = ctx.error.txErrorCode;
				tx.errorLevel = ctx.error.level;
				// A business exception class is reported at level 10 instead of the recorded
				// level, which also keeps it out of ExceptionAlert below.
				if (isBizException(ctx.error.className.hashCode())) {
					tx.errorLevel = 10;
				}

				errorMessageToTx(tx, ctx.error);
			} else if (ctx.exception != null && !isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
				ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = valvadex.agent.stat.StatError.getInstance().addError(arg);
				if (isBizException(ctx.exception) || isBizExceptionAndStaus(ctx.exception, ctx.status)) {
					tx.errorLevel = 10;
				} else {
					tx.errorLevel = 20;

					ExceptionAlert.getInstance().service(ctx, arg);
				}
				errorMessageToTx(tx, arg);
			} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.connection_not_close;
				arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				// Only the stack of the first unclosed entry is reported, even when several
				// connections stayed open.
				StackTraceElement[] stack = ctx.unclosedConnMap.entries()
						.nextElement().getValue();
				tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
				tx.errorLevel = 20;
				errorMessageToTx(tx, arg);
			} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.stmt_not_close;
				arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				StackTraceElement[] stack = ctx.unclosedStmtMap.entries()
						.nextElement().getValue();
				tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
				tx.errorLevel = 20;
				errorMessageToTx(tx, arg);
			} else if (ctx.customLeak > 0) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.custom_leak;
				arg.message = VALVADEX_ERROR.custom_leak.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = valvadex.agent.stat.StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
				errorMessageToTx(tx, arg);

			} else if (conf.transaction_status_error_enable) {
				// CHECK STATUS ERROR
				checkTxStatus(ctx, tx);
			}

			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.status = ctx.status;

			if (ctx.http_method != null) {
				tx.http_method = (byte) WebMethod.names.get(ctx.http_method);
			}

			if (ctx.remoteAddrIPv6) {
				ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
			} else {
				tx.ipaddr = ctx.remoteIp;
			}
			tx.fields = ctx.fields;
			if (ctx.addMeterServiceEnabled) {
				MeterService.getInstance().add(tx);
			}

			if (conf.app_context_enabled) {
				AppCtxStatCollector.getInstance().endTx(ctx.appctx, tx);
				tx.appctx = ctx.appctx;
			}

			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			// Passing whether thro is the REJECT instance lets rejected requests be marked when
			// the profile is sent.
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);

			// With request logging on, the context is handed to the log threads and is not reset
			// here; otherwise it is reset at once.
			if (ReqLogConf.reqlog_enabled) {
				if (ReqLogConf._reqlog_has_httpreq) {
					reqLogHttpReq(ctx);
				}
				if (ReqLogConf.reqlog_file_enabled) {
					ReqLogThread.getInstance().add(ctx);
				}
				if (ReqLogConf.reqlog_logsink_enabled) {
					ReqLogSinkThread.getInstance().add(ctx);
				}
			} else {
				ctx.reset();
			}

		} catch (Throwable e) {
			Logger.println("EndTx", 10, e);
		}

	}

	static void errorMessageToTx(TxRecord tx, ErrorArg error) {
		if (ConfTrace.txtext_error_enabled) {
			tx.error_class = error.className;
			if (error.message != null) {
				// Error messages are cut to txtext_error_length characters; null messages leave
				// the field unset.
				if (error.message.length() > ConfTrace.txtext_error_length) {
					tx.error_message = error.message.substring(0, ConfTrace.txtext_error_length);
				} else {
					tx.error_message = error.message;
				}

			}
		}
	}

	private static void reqLogHttpReq(TraceContext ctx) {
		try {
			HttpLog reqlog = new HttpLog();
			ctx.reqlog = reqlog;
			reqlog.req_header_key = ReqLogConf.reqlog_header;
			if (reqlog.req_header_key != null) {
				int len = reqlog.req_header_key.length;
				reqlog.req_header_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.req_header_value[i] = ctx.request.getHeader(reqlog.req_header_key[i]);
				}
			}
			reqlog.req_parameter_key = ReqLogConf.reqlog_parameter;
			if (reqlog.req_parameter_key != null) {
				int len = reqlog.req_parameter_key.length;
				reqlog.req_parameter_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.req_parameter_value[i] = ctx.request.getParameter(reqlog.req_parameter_key[i]);
				}
			}
			reqlog.req_cookie_key = ReqLogConf.reqlog_cookie;
			if (reqlog.req_cookie_key != null) {
				String cookie = ctx.request.getHeader("Cookie");
				if (cookie != null) {
					int len = reqlog.req_cookie_key.length;
					reqlog.req_cookie_value = new String[len];
					for (int i = 0; i < len; i++) {
						reqlog.req_cookie_value[i] = TxWebUtil.parseCookie(cookie, reqlog.req_cookie_key[i]);
					}
				}
			}
			// 응답 헤더값 수집
			reqlog.resp_header_key = ReqLogConf.reqlog_resp_header;
			if (reqlog.resp_header_key != null) {
				int len = reqlog.resp_header_key.length;
				reqlog.resp_header_value = new String[len];
				for (int i = 0; i < len; i++) {
					reqlog.resp_header_value[i] = ctx.response.getHeader(reqlog.resp_header_key[i]);
				}
			}
		} catch (Throwable e) {
			if (Logger.checkOk("ReqLogHttpReqError", 10)) {
				if (req_err_log > 0) {
					req_err_log--;
					Logger.println("ReqLogHttpReqError", e);
				}
			}
		}
	}

	static private int req_err_log = 30;

	/**
	 * HTTP 트랜잭션의 상태를 확인하고 오류를 처리하는 메서드
	 * 
	 * @param ctx 트랜잭션 컨텍스트
	 * @param tx  트랜잭션 레코드
	 */
	private static void checkTxStatus(TraceContext ctx, TxRecord tx) {
		// Only 4xx and 5xx statuses count as errors; for example 404 / 100 = 4 enters the check,
		// 302 / 100 = 3 does not.
		switch (ctx.status / 100) {
		case 4:
		case 5: {
			// check status error
			if (conf.status_ignore.contains(ctx.status)) {
				return;
			}
			if (ignoreStatus(ctx.status, ctx.service_hash)) {
				return;
			}

			valvadex.agent.stat.ErrorArg arg = new valvadex.agent.stat.ErrorArg();
			arg.exception = VALVADEX_ERROR.status_error;
			arg.message = "Status " + ctx.status;
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = valvadex.agent.stat.StatError.getInstance().addError(arg);

			tx.errorLevel = 20;

			// In mode 2 an ignored-alert status is downgraded to level 10, which then replaces the
			// level 20 set just above.
			if (conf.transaction_status_error_mode == 2) {
				if (conf.status_alert_ignore.contains(ctx.status)) {
					arg.level = 10;
				} else if (ignoreStatusAlert(ctx.status, ctx.service_hash)) {
					arg.level = 10;
				}
			}

			tx.errorLevel = arg.level;
			errorMessageToTx(tx, arg);
			if (conf.exception_alert_status_error_enabled) {
				ExceptionAlert.getInstance().service(ctx, arg);
			}

		}
		}
	}

	private static boolean ignoreStatus(int status, int url) {
		IntSet set = conf.status_ignore_set.get(status);
		if (set == null)
			return false;

		return set.contains(url);
	}

	private static boolean ignoreStatusAlert(int status, int url) {
		IntSet set = conf.status_alert_ignore_set.get(status);
		if (set == null)
			return false;

		return set.contains(url);
	}

	protected static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * 요청 거부 여부를 판단하고 처리하는 메서드
	 * 
	 * @param ctx 트랜잭션 컨텍스트
	 * @return 요청 거부 시 REJECT, 정상 처리 시 null
	 */
	public static Error reject(TraceContext ctx) {
		if (ConfThrottle.throttle_enabled == false)
			return null;
		try {
			if (ctx == null)
				return null;
			if (ctx.isStaticContents)
				return null;

			Request req = ctx.request;
			Response res = ctx.response;
			if (req == null || res == null)
				return null;

			if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
				switch (ConfThrottle.throttle_blocked_mode) {
				case 1:
					res.sendHtml(ConfThrottle.throttle_blocked_html.contents);
					break;
				case 2:
					res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, ctx));
					break;
				default:
					res.sendMessage(ConfThrottle.throttle_blocked_message);
					break;
				}
				// The transaction is ended with the shared REJECT error, which is also the value
				// returned to the caller so it can stop processing the request.
				endHttpTx(ctx, REJECT);
				if (ConfThrottle.reject_event_enabled) {
					Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
				}
				return REJECT;
			}

			// Beyond explicit blocking, rejection happens only when the active transaction count
			// is above throttle_limit and the service is not on the passing list.
			if (TraceContextManager.size() <= ConfThrottle.throttle_limit)
				return null;

			if (Throttle.isPassing(ctx.service_hash, ctx.service_name))
				return null;

			switch (ConfThrottle.throttle_rejected_mode) {
			case 1:
				res.sendHtml(ConfThrottle.throttle_rejected_html.contents);
				break;
			case 2:
				res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, ctx));
				break;
			default:
				res.sendMessage(ConfThrottle.throttle_rejected_message);
				break;
			}
			endHttpTx(ctx, REJECT);
			if (ConfThrottle.reject_event_enabled) {
				Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
			}

			return REJECT;
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			// Failures are logged at most once an hour, for example at 10:00 and then not again
			// before 11:00.
			if (now > last_log + 3600000L) {
				last_log = now;
				Logger.println("Reject", 10, "reject exception", t);
			}
			return null;
		}
	}

	static protected long last_log;

	// PUBLIC API

	/**
	 * HTTP 요청 파라미터 전체를 암호화하여 프로파일에 추가하는 메서드
	 * 
	 * @param request HTTP 요청 객체
	 * @param ctx     트랜잭션 컨텍스트
	 */
	public static void doDump(Request request, TraceContext ctx) {
		try {
			Enumeration<?> en = request.getParameterNames();
			if (en == null)
				return;
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			int count = 0;
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
				count++;
			}
			// No step is added when there are no parameters, so an empty string is never
			// encrypted.
			if (count == 0)
				return;
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * HTTP 요청의 특정 파라미터를 암호화하여 프로파일에 추가하는 메서드
	 * 
	 * @param request HTTP 요청 객체
	 * @param ctx     트랜잭션 컨텍스트
	 * @param keys    기록할 파라미터 키 배열
	 */
	public static void doDump(Request request, TraceContext ctx, String[] keys) {
		try {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			int count = 0;
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				String value = request.getParameter(key);
				if (value == null)
					continue;
				vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
				count++;
			}
			if (count == 0)
				return;
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * 문자열을 암호화하는 메서드
	 * 
	 * @param p   암호화할 문자열
	 * @param crc CRC 값을 돌려받을 객체
	 * @return 암호화된 바이트 배열, 빈 문자열이면 null
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		// An empty string yields null rather than an encrypted value.
		if (p.length() == 0) {
			return null;
		}
		byte[] b = p.getBytes();
		b = ParamSecurity.encrypt(b, crc);
		return b;
	}

	/**
	 * 트랜잭션 이름에 사용자 정의 키 값을 추가하는 메서드
	 * 
	 * @param ctx 트랜잭션 컨텍스트
	 * @param req HTTP 요청 객체
	 */
	private static void addServiceName(TraceContext ctx, Request req) {
		try {
			if (conf._has_transaction_name_key == false) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = req.getParameter(conf.trace_transaction_name_key);
				if (v != null) {
					// The base name is written once, before the first suffix; for example /a with
					// p=1 and header h=x gives /a$p=1$h=x.
					if (sb.length() == 0) {
						sb.append(ctx.service_name);
					}
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = req.getHeader(conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0) {
						sb.append(ctx.service_name);
					}
					sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
				}
			}
			// The hash is recomputed only when a suffix was added, keeping it consistent with the
			// name.
			if (sb.length() > 0) {
				ctx.service_name = sb.toString();
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("AddTxName", 10, t);
		}
	}

	/**
	 * HTTP 상태 코드도 고려하여 비즈니스 예외 여부를 확인하는 메서드
	 * 
	 * @param ex     예외 객체
	 * @param status HTTP 상태 코드
	 * @return 비즈니스 예외 여부
	 */
	static boolean isBizExceptionAndStaus(Throwable ex, int status) {
		// A status of 0 means no HTTP status and never matches a business status rule.
		if (!conf._enable_biz_exceptions_status || status == 0) {
			return false;
		}
		IntSet s = conf.biz_exceptions_status.get(ex.getClass().getName().hashCode());
		if (s == null) {
			return false;
		}
		return s.contains(status);
	}

	/**
	 * 비즈니스 예외 여부를 확인하는 메서드
	 * 
	 * @param ex 예외 객체
	 * @return 비즈니스 예외 여부
	 */
	static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	static boolean isBizException(int errorClassHashCode) {
		return conf._enable_biz_exceptions && conf.biz_exceptions.contains(errorClassHashCode);
	}

	/**
	 * 무시 가능한 예외 여부를 확인하는 메서드
	 * 
	 * @param ex 예외 객체
	 * @return 무시 가능한 예외 여부
	 */
	static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions && conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * 트랜잭션 내에서 무시 가능한 예외 여부를 확인하는 메서드
	 * 
	 * @param ex          예외 객체
	 * @param serviceHash 서비스 해시값
	 * @param serviceName 서비스 이름
	 * @return 무시 가능한 예외 여부
	 */
	static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
		if (ex == null) {
			return false;
		}
		if (isIgnoreException(ex)) {
			return true;
		}
		if (conf._enable_ignore_exception_tx == false) {
			return false;
		}

		int exHash = ex.getClass().getName().hashCode();
		// Exception class hash and service hash are combined into one long key, so the same
		// exception can be ignored for some services and not others.
		long key = BitUtil.composite(exHash, serviceHash);

		// Results are cached per exception class and service pair: -1 not ignored, 1 ignored, any
		// other value not yet computed.
		int val = conf.ignoreExTxMap.get(key);
		switch (val) {
		case -1:
			return false;
		case 1:
			return true;
		default:
			List<StrMatch> txPatterns = conf.ignore_exception_tx_pattern.get(exHash);
			if (txPatterns == null || txPatterns.size() == 0) {
				conf.ignoreExTxMap.put(key, -1);
				return false;
			}
			for (int i = 0; i < txPatterns.size(); i++) {
				StrMatch m = txPatterns.get(i);
				if (m.include(serviceName)) {
					conf.ignoreExTxMap.put(key, 1);
					return true;
				}
			}
			conf.ignoreExTxMap.put(key, -1);
			return false;
		}
	}

	/**
	 * 서비스 호출을 자식 트랜잭션으로 시작하고, 부모 스레드와 연결하는 메서드<br>
	 * ※ 비동기 형태의 요청을 처리하기 위한 메서드로, 반드시 endBranch(TraceContext pctx, TraceContext ctx) 와 같이
	 * 사용되어야 함.
	 * 
	 * @param pctx 부모 트랜잭션 컨텍스트
	 * @return 생성된 자식 트랜잭션 컨텍스트
	 */
	public static TraceContext startBranch(TraceContext pctx) {
		// The hash is computed lazily once and cached; the text is re-registered on every call.
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
		}
		DataTextAgent.METHOD.add(childThreadProfileHash, "SubTx-Trace");
		return startChild(pctx, childThreadProfileHash);
	}

	/**
	 * 서비스 호출을 자식 트랜잭션으로 시작하고, 부모 스레드와 연결하는 메서드<br>
	 * ※ 비동기 형태의 요청을 처리하기 위한 메서드로, 반드시 endBranch(TraceContext pctx, TraceContext ctx) 와 같이
	 * 사용되어야 함.
	 * 
	 * @param pctx   부모 트랜잭션 컨텍스트
	 * @param method 프로파일에 표시할 메서드 이름
	 * @return 생성된 자식 트랜잭션 컨텍스트
	 */
	public static TraceContext startBranch(TraceContext pctx, String method) {
		String hashName = "[Trace] " + method;
		int hash = HashUtil.hash(hashName);
		DataTextAgent.METHOD.add(hash, hashName);
		return startChild(pctx, hash);
	}

	/**
	 * 부모 스레드를 자식 트랜잭션으로 업데이트하는 메서드
	 * 
	 * @param pctx 부모 트랜잭션 컨텍스트
	 */
	public static void startChild(TraceContext pctx) {
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
		}
		DataTextAgent.METHOD.add(childThreadProfileHash, "SubTx-Trace");
		startChild(pctx, childThreadProfileHash);
	}

	private static int childThreadProfileHash = 0;

	/**
	 * 부모 스레드를 자식 트랜잭션으로 업데이트하는 메서드
	 * 
	 * @param pctx 부모 트랜잭션 컨텍스트
	 * @param name 자식 스레드 이름
	 */
	public static void startChild(TraceContext pctx, String name) {
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		startChild(pctx, hash);
	}

	/**
	 * 부모 스레드를 자식 트랜잭션으로 업데이트하는 메서드
	 * 
	 * @param pctx           부모 트랜잭션 컨텍스트
	 * @param threadNameHash 자식 스레드 이름의 해시값
	 * @return 생성된 자식 트랜잭션 컨텍스트, 같은 스레드이거나 부모가 없으면 null
	 */
	protected static TraceContext startChild(TraceContext pctx, int threadNameHash) {
		// Returns null on the parent's own thread, so no child context replaces the parent there;
		// the end methods skip that case as well.
		if (pctx == null || pctx.thread == Thread.currentThread()) {
			return null;
		}
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = pctx.txid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_hash = pctx.service_hash;
		ctx.service_name = pctx.service_name;
		ctx.login = pctx.login;

		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		// Start time is set from the parent's elapsed time so the child's steps can be placed at
		// the right offset when merged back.
		ctx.resetStartTime(pctx.getElapsedTime());

		MethodStepX step = new MethodStepX();
		step.hash = threadNameHash;
		ctx.profile.push(step);
		ctx.childStartStep = step;

		TraceContextManager.attach(ctx);
		return ctx;
	}

	/**
	 * 부모 스레드의 자식 트랜잭션을 업데이트하는 메서드
	 * 
	 * @param pctx 부모 트랜잭션 컨텍스트
	 */
	public static void endChild(TraceContext pctx) {
		if (pctx == null || pctx.thread == Thread.currentThread()) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			TraceContextManager.detach();
			pctx.httpc_count += ctx.httpc_count;
			pctx.httpc_time += ctx.httpc_time;
			pctx.sql_count += ctx.sql_count;
			pctx.sql_time += ctx.sql_time;
			pctx.rs_count += ctx.rs_count;
			pctx.method_count += ctx.method_count;
			pctx.method_time += ctx.method_time;

			if (ctx.childStartStep != null) {
				ctx.childStartStep.elapsed = ctx.getElapsedTime();
				ctx.profile.pop(ctx.childStartStep);
			}

			// Child counters and profile steps are merged into the parent; rs_time and dbc_time
			// are not carried over.
			pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());

		}
	}

	/**
	 * 자식 트랜잭션을 종료하고 부모 스레드의 정보를 업데이트하는 메서드
	 * 
	 * @param pctx 부모 트랜잭션 컨텍스트
	 * @param ctx  자식 트랜잭션 컨텍스트
	 */
	public static void endBranch(TraceContext pctx, TraceContext ctx) {
		if (pctx == null || ctx == null) {
			return;
		}

		pctx.httpc_count += ctx.httpc_count;
		pctx.httpc_time += ctx.httpc_time;
		pctx.sql_count += ctx.sql_count;
		pctx.sql_time += ctx.sql_time;
		pctx.rs_count += ctx.rs_count;
		pctx.method_count += ctx.method_count;
		pctx.method_time += ctx.method_time;

		// The opening step pushed by startChild is closed with the child's elapsed time before its
		// steps are appended to the parent.
		if (ctx.childStartStep != null) {
			ctx.childStartStep.elapsed = ctx.getElapsedTime();
			ctx.profile.pop(ctx.childStartStep);
		}
		pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());

	}

	/**
	 * 현재 스레드의 트랜잭션 컨텍스트를 반환하는 메서드 사용자 Plugin에서 사용할 수 있도록 public으로 제공
	 * 
	 * @return 트랜잭션 컨텍스트
	 */
	public static TraceContext getTraceContext() {
		return TraceContextManager.getLocalContext();
	}

	/**
	 * http 요청 시 mtrace key를 설정하는 메서드로 외부 공유를 위한 메서드
	 * 
	 * @param ctx
	 */
	public static void setRatedMtraceKey(TraceContext ctx) {
		TraceHttpc.setRatedMtraceKey(ctx);
	}

	// SERVICE PUBLIC API

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 시작
	 * 
	 * @param name       트랜잭션 이름
	 * @param className  클래스 이름
	 * @param methodName 메서드 이름
	 * @param methodDesc 메서드 디스크립터
	 * @param _this      호출 객체
	 * @param arg        메서드 인자
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	public static TraceContext startTx(String name, String className, String methodName, String methodDesc,
			Object _this, Object[] arg) {
		if (conf.transaction_enabled == false) {
			return null;
		}
		if (ConfTrace.trace_sampling_enabled) {
			// A sampled-out service start marks this thread so nested starts also return null
			// until endTx clears the mark.
			if (sampling.get() != null) {
				return null;
			}
			if (TraceSamplingManager.traceOk() == false) {
				sampling.set("off"); // REJECT Start Service TX
				return TraceContext.sampling();
			}
		}
		try {
			// A thread with an active context does not start a nested service transaction.
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx)) { // REJECT Start Service TX
				return null;
			}
			// Modes 1 to 5 replace the given name; any other mode keeps the name passed in.
			switch (conf.service_name_mode) {
			case 1:
				name = className;
				break;
			case 2:
				name = methodName;
				break;
			case 3: {
				name = ServiceNameMode.getFirstString(arg);
				break;
			}
			case 4: {
				name = ServiceNameMode.getIndex(conf.service_name_index, arg);
				break;
			}
			case 5: {
				name = AsmUtil.makeMethodFullName(className, methodName, methodDesc);
				break;
			}

			}

			ctx = _serviceStartRealTx(name);
			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));
			return ctx;

		} catch (Throwable t) {
			Logger.println("ServiceTx", 10, t);
			return null;
		}
	}

	static ThreadLocal sampling = new ThreadLocal();

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 시작 ※ Agent 가 capture 하지 못하는 케이스의 사용자 대응용 공개 API
	 * 
	 * @param name 트랜잭션 이름
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	public static TraceContext startTx(String name) {
		if (conf.transaction_enabled == false) {
			return null;
		}
		if (ConfTrace.trace_sampling_enabled) {
			if (sampling.get() != null) {
				return null;
			}
			if (TraceSamplingManager.traceOk() == false) {
				sampling.set("off"); // REJECT Start Service TX
				return TraceContext.sampling();
			}
		}
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx)) { // REJECT Start Service TX
				return null;
			}
			ctx = _serviceStartRealTx(name);
			if (conf.app_context_enabled == true) {
				ctx.appctx = AppCtxStatCollector.getContextPath(ctx.service_hash, ctx.service_name, ctx);
			}

			PluginAppServiceStart.process(ctx, new HookArgs("", "", "", "", new Object[0]));
			return ctx;

		} catch (Throwable t) {
			Logger.println("ServiceTx", 10, t);
			return null;
		}
	}

	/**
	 * 스케줄 작업을 추적하기 위한 트랜잭션을 시작 ※ Agent 가 capture 하지 못하는 케이스의 사용자 대응용 공개 API
	 * 
	 * @param name 트랜잭션 이름
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	public static TraceContext startScheduledTx(String name) {
		if (conf.transaction_enabled == false) {
			return null;
		}
		if (ConfTrace.trace_sampling_enabled) {
			if (sampling.get() != null) {
				return null;
			}
			if (TraceSamplingManager.traceOk() == false) {
				sampling.set("off"); // REJECT Start Service TX
				return TraceContext.sampling();
			}
		}
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx)) { // REJECT Start Service TX
				return null;
			}
			ctx = _serviceStartScheduledTx(name);
			if (conf.app_context_enabled == true) {
				ctx.appctx = AppCtxStatCollector.getContextPath(ctx.service_hash, ctx.service_name, ctx);
			}

			PluginAppServiceStart.process(ctx, new HookArgs("", "", "", "", new Object[0]));
			return ctx;

		} catch (Throwable t) {
			Logger.println("ServiceTx", 10, t);
			return null;
		}
	}

	/**
	 * 스케줄 작업을 추적하기 위한 트랜잭션을 시작
	 * 
	 * @param name 트랜잭션 이름
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	protected static TraceContext _serviceStartScheduledTx(String name) {
		meter.arrival++;
		TraceContext ctx = startTrace(name);
		// Scheduled transactions differ from plain service starts only by this flag.
		ctx.setIsScheduled(true);
		TraceContextManager.start(ctx);
		return ctx;
	}

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 시작
	 * 
	 * @param name 트랜잭션 이름
	 * @return 생성된 트랜잭션 컨텍스트
	 */
	protected static TraceContext _serviceStartRealTx(String name) {
		meter.arrival++;
		TraceContext ctx = startTrace(name);
		TraceContextManager.start(ctx);
		return ctx;
	}

	private static TraceContext startTrace(String name) {
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.service_hash = HashUtil.hash(name);
		ctx.service_name = name;
		ctx.resetStartTime();
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		ctx.txid = KeyGen.next();
		return ctx;
	}

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 종료
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param thro 예외 객체
	 */
	public static void endTx(TraceContext ctx, Throwable thro) {
		try {
			// A fake sampling context only clears the thread's sampling mark; nothing is recorded
			// for it.
			if (ConfTrace.trace_sampling_enabled && ctx != null && ctx.isFake()) {
				sampling.set(null);
				return;
			}
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, null, thro);
		} catch (Throwable t) {
			Logger.println("EndTx", 10, t);
		}
	}

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 종료
	 * 
	 * @param ctx  트랜잭션 컨텍스트
	 * @param rtn  서비스 반환값
	 * @param thro 예외 객체
	 */
	public static void endTx(TraceContext ctx, Object rtn, Throwable thro) {
		try {
			if (ConfTrace.trace_sampling_enabled && ctx != null && ctx.isFake()) {
				sampling.set(null);
				return;
			}
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, rtn, thro);
		} catch (Throwable t) {
			Logger.println("EndTx", 10, t);
		}
	}

	public static void endTxAnyway(TraceContext ctx, Throwable thro) {
		try {
			if (ctx != null && ctx.isFake()) {
				sampling.set(null);
				return;
			}
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, null, thro);
		} catch (Throwable t) {
			Logger.println("EndTxAnyway", 10, t);
		}
	}

	/**
	 * 서비스 트래픽을 추적하기 위한 트랜잭션을 종료 - service_name_mode 가 6 이면 rtn 값을 서비스 이름으로 사용함
	 * 
	 * @param ctx 트랜잭션 컨텍스트
	 * @param rtn 서비스 반환값
	 * @param thr 예외 객체
	 */
	protected static void _serviceEndRealTx(TraceContext ctx, Object rtn, Throwable thr) {
		// Closing first makes later isNullOrClosed checks on this context return early, so a
		// second end call for the same transaction is a no-op.
		ctx.close();

		ctx.handleEndTxErrorStack(thr);

		if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null && ctx.error != null) {
			if (ctx.exception != ctx.error.exception) {
				ctx.error = null;
			}
		}

		String name = null;
		switch (conf.service_name_mode) {
		// With mode 6 the return value becomes the service name; a null return leaves the
		// start-time name and hash unchanged, since the local "null" is never written back.
		case 6:
			if (rtn == null) {
				name = "null";
				break;
			}
			name = rtn.toString();
			ctx.service_name = name; // overwrite name
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			break;
		default:
			break;
		}

		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}

		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new valvadex.lang.value.TextValue(ctx.thread.getName()));
		}

		PluginAppServiceEnd.process(ctx, rtn);
		// DONT CHANGE ORDER
		if (ctx.skipThreadLocal) {
			TraceContextManager.unregister(ctx.txid);
		} else {
			TraceContextManager.end(ctx.txid);
		}

		// Registering the name text must come after the service_name_mode 6 overwrite above, or
		// the hash sent with the record would have no matching text.
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;

		if (ConfTrace.txtext_txname_enabled) {
			tx.txName = ctx.service_name;
		}

		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;
		tx.userAgent = ctx.userAgent;
		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;
		tx.custid = ctx.custid;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller = ctx.mcaller_txid;
		tx.mcallerStepId = ctx.mcaller_stepId;
		if (ConfTrace.trace_origin_url_enabled) {
			tx.originUrl = ctx.origin_url;
		}

		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		if (tx.elapsed < 0) {
			ctx.elapsed = 0;
			tx.elapsed = 0;
		}

		tx.service = ctx.service_hash;
		if (ctx.start_cpu > 0) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}
		if (ctx.start_malloc > 0) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}
		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.dbcTime = ctx.dbc_time;
		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;

		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			if (isBizException(ctx.error.className.hashCode())) {
				tx.errorLevel = 10;
			}
			errorMessageToTx(tx, ctx.error);
		} else if (ctx.exception != null && !isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
			ErrorArg arg = new ErrorArg();
			arg.exception = ctx.exception;
			arg.message = ctx.exception.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = valvadex.agent.stat.StatError.getInstance().addError(arg);
			if (isBizException(ctx.exception) || isBizExceptionAndStaus(ctx.exception, ctx.status)) {
				tx.errorLevel = 10;
			} else {
				tx.errorLevel = 20;

				// CHECK EXCEPTION ALERT
				ExceptionAlert.getInstance().service(ctx, arg);
			}
			errorMessageToTx(tx, arg);
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {

			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			StackTraceElement[] stack = ctx.unclosedConnMap.entries()
					.nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			StackTraceElement[] stack = ctx.unclosedStmtMap.entries()
					.nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);

		} else if (ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = valvadex.agent.stat.StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		}

		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}

		tx.fields = ctx.fields;
		MeterService.getInstance().add(tx);

		if (conf.app_context_enabled) {
			AppCtxStatCollector.getInstance().endTx(ctx.appctx, tx);
			tx.appctx = ctx.appctx;
		}

		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;

		DataProfileAgent.sendProfile(ctx, profile, thr == REJECT);

		ctx.reset();
	}

	/// /////////////////////////////////
	// Exceptions
	/// /////////////////////////////////

	/**
	 * 예외 정보를 처리하는 메서드
	 * 
	 * @param e 예외 객체
	 */
	public static void error(Throwable e) {
		if (e == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.handleEndTxErrorStack(e);
		}
	}

	public static void startLog(TraceContext ctx, Class clazz) {
		if (ctx != null) {
			if (ctx.request != null) {
				Logger.println(AnsiPrint.red("http tx start " + clazz.getSimpleName() + " txid=" + ctx.txid + " "
						+ Thread.currentThread().getName()));
			} else {
				Logger.println(AnsiPrint.red("service tx start " + clazz.getSimpleName() + " txid=" + ctx.txid + " "
						+ Thread.currentThread().getName()));
			}
		}

	}

	public static void endLog(TraceContext ctx, String title) {
		Logger.println(AnsiPrint.green(title + " txid=" + ctx.txid + " " + Thread.currentThread().getName()));
	}

	public static void endLog(TraceContext ctx, Class clazz) {
		Logger.println(AnsiPrint.green(
				"end tx " + clazz.getSimpleName() + " txid=" + ctx.txid + " " + Thread.currentThread().getName()));
	}

	// ========== SQL Tracing Support ==========

	/**
	 * Start a new independent SQL trace context.
	 * 
	 * The context is registered without being bound to the current thread's
	 * ThreadLocal, and its start time is moved back by the given SQL elapsed time.
	 * 
	 * @param serviceName    SQL operation name used as the service name
	 * @param sqlElapsedTime elapsed time of the SQL already spent
	 * @return the new TraceContext, or null if transaction tracing is disabled or
	 *         creation fails
	 */
	public static TraceContext startSqlTx(String serviceName, int sqlElapsedTime) {
		if (conf.transaction_enabled == false) {
			return null;
		}

		try {
			TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.service_hash = HashUtil.hash(serviceName);
			ctx.service_name = serviceName;
			ctx.txid = KeyGen.next();
			ctx.skipThreadLocal = true;
			// Start time is moved back by the SQL time already spent, for example now 5000 and 120
			// ms gives 4880.
			ctx.start_time = DateUtil.nanoToMillis() - sqlElapsedTime;

			if (conf.trace_cpu_endpoint_enabled) {
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			}
			if (conf.trace_malloc_endpoint_enabled) {
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
			}

			// Registered without thread-local binding, so it does not take over the current
			// thread's context and ends via unregister.
			TraceContextManager.register(ctx);
			// 도착 건수 증가
			meter.arrival++;

			return ctx;

		} catch (Throwable t) {
			Logger.println("StartSqlTx", 30, "Failed to create SQL trace context", t);
			return null;
		}
	}

	/**
	 * End a SQL trace context started by startSqlTx and record it as a service
	 * transaction.
	 * 
	 * @param ctx SQL TraceContext to end
	 * @param thr optional exception that occurred
	 */
	public static void endSqlTx(TraceContext ctx, Throwable thr) {
		try {
			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}

			_serviceEndRealTx(ctx, null, thr);

		} catch (Throwable t) {
			Logger.println("EndSqlTx", 30, "Failed to end SQL trace context", t);
		}
	}

}
