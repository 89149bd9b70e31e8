/*
 * Starts and ends traces for work that runs outside a request, such as scheduled jobs or executor
 * tasks, and turns each finished trace into a transaction record and profile. startTx builds a new
 * TraceContext on the calling thread, registers it with TraceContextManager, marks it background
 * and runs the start plugins. startTxForExecutor instead derives a child context from a parent
 * context and records a linking step in the parent's profile. endTx is the closing call: it closes
 * the context, classifies its error, fills a TxRecord, feeds meters and statistics, sends the
 * profile and resets the context.
 */
package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.BitUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;

public class TxTraceBackground {
    /**
     * Settings are read from this shared instance at each call rather than copied, so flags such
     * as transaction_enabled or service_name_mode are re-read on every start and end.
     */
    protected static Configure conf = Configure.getInstance();


    /**
     * The size cap is read once when the class loads, so later changes to trace_attach_link_max
     * are not applied to this map.
     */
    public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>().setMax(conf.trace_attach_link_max);


    /**
     * endTx compares the thrown value with this exact instance by identity to tell sendProfile
     * that the request was rejected; another REQUEST_REJECT object does not count.
     */
    protected static Error REJECT = new REQUEST_REJECT("rejected request");

    /**
     * 서비스가 시작되고 서비스명을 알수 있으면 이 API를 호출하여 서비스명을
     * 설정한다.
     *
     * @param name
     */
    public void service(String name) {
        if (name == null) {
            return;
        }
        // Only renames a context already bound to this thread; with no local context nothing is
        // created and the call has no effect. Name and hash are set together so they stay
        // consistent.
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            ctx.service_hash = HashUtil.hash(name);
            ctx.service_name = name;
        }
    }

    //for sampling trace
    static ThreadLocal sampling = new ThreadLocal();

    /**
     * 백그라운드 scheduler 등에 의해서 수행되는 서비스는 이 API를 호출하여 Exception을 분석해야 한다.
     *
     * @param name
     * @param className
     * @param methodName
     * @param methodDesc
     * @param _this
     * @param arg
     * @return
     */
    public static TraceContext startTx(String name, String className, String methodName,
                                       String methodDesc, Object _this, Object[] arg) {
        // With tracing off, callers get null and must tolerate it; endTx accepts null through its
        // isNullOrClosed check.
        if (!conf.transaction_enabled) {
            return null;
        }

        //for sampling trace
        if (ConfTrace.trace_sampling_enabled) {
            // A non-null flag means an earlier startTx on this thread was declined by sampling and
            // has not yet been ended, so nested starts produce no context at all.
            if (sampling.get() != null)
                return null;

            if (!TraceSamplingManager.traceOk()) {
                // Marks the thread as declined before returning the sampling placeholder; endTx
                // clears this flag when it receives a fake context, which reopens the thread for
                // later starts.
                sampling.set("off");
                return TraceContext.sampling();
            }
        }

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            // An already active context means this call is nested inside a running trace, so the
            // outer trace is kept as the only one and null is returned.
            if (TraceContext.isActivated(ctx)) {
                return null;
            }
            ctx = _serviceStartRealTx(name);
            // isBackground is set before the start plugins run so they already see the flag.
            if (ctx != null)
                ctx.isBackground = true;
            PluginAppServiceStart.process(ctx, new HookArgs(className,
                    methodName, methodDesc, _this, arg));

            return ctx;
        } catch (Throwable t) {
            // Any failure during start is logged and turned into a null result so the instrumented
            // code keeps running.
            Logger.println("ServiceTx", 10, t);
        }
        return null;

    }

    /**
     * The context is fully built, with its name, start time and txid, before
     * TraceContextManager.start makes it visible.
     */
    protected static TraceContext _serviceStartRealTx(String name) {
        TraceContext ctx = startTrace(name);
        TraceContextManager.start(ctx);
        return ctx;
    }


    private static TraceContext startTrace(String name) {
        // CPU and allocation baselines are taken only when their endpoint flags are on;
        // _serviceEndRealTx computes deltas only when a baseline is greater than zero.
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
     * Executor 작업용 트랜잭션을 시작합니다.
     * 부모 스레드의 ctxid를 매핑하고, 작업명 정보를 포함합니다.
     *
     * <p>ServiceTimeline 및 TxGroup 통계에 작업명이 정상적으로 표시되도록
     * service_name에 부모 서비스명과 작업명을 조합합니다.</p>
     *
     * <p>예: 부모 서비스가 "StatusController/getStatus"일 때<br>
     * 작업명 "CompletableFuture.supplyAsync" 지정시
     * → service_name = "StatusController/getStatus : CompletableFuture.supplyAsync"</p>
     *
     * @param parentCtx 부모 스레드의 TraceContext
     * @param taskName  작업명 (예: "CompletableFuture.supplyAsync", "StatusController.getCurrentStatus")
     * @return 새로 생성된 background TraceContext
     */
    public static TraceContext startTxForExecutor(TraceContext parentCtx, String taskName) {
        if (parentCtx == null) {
            return null;
        }

        // One key serves both as the child's txid and in the parent step's desc and ctxid
        // attribute, which is what links the two profiles.
        long ctxid = KeyGen.next();
        // The parent's elapsed time at this moment is used both as the step's offset attribute and
        // as the child's start offset.
        int parentOffsetTime = parentCtx.getElapsedTime();

        // 부모 서비스명에서 루트 서비스명만 추출 (기존 작업명 중첩 방지)
        // 예: "StatusController/getStatus : getCurrentStatus" → "StatusController/getStatus"
        String rootServiceName = getRootServiceName(parentCtx.service_name);
        // Example: parent "(SubTx)/path" with task "run" gives "/path : run"; a null parent name
        // gives "Unknown : run".
        String serviceName = rootServiceName + " : " + taskName;

        // Executor 정보를 담은 MessageStepX를 부모 ctx에 추가 (profile tree용)
        long stepId = createMessageStepInParent(parentCtx, serviceName, taskName, ctxid, parentOffsetTime);

        // 서브 ctx 생성 (service_name 설정 전에 먼저 생성)
        TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
        // Unlike startTx, this context is not passed to TraceContextManager.start and no start
        // plugins run, so registration is left to the caller; the thread recorded is whichever
        // thread calls this method.
        ctx.thread = Thread.currentThread();
        ctx.txid = ctxid;
        // The parent's mtid and depth are copied, and mtid_build_checked is set so the child keeps
        // the parent's multi-transaction id.
        ctx.mtid = parentCtx.mtid;
        ctx.mtid_build_checked = true;
        ctx.mdepth = parentCtx.mdepth;

        // 작업명을 service_name에 포함 (ServiceTimeline 통계용)
        ctx.service_name = serviceName;
        ctx.service_hash = HashUtil.hash(ctx.service_name);

        // These two fields point back to the parent transaction and to the exact step added above;
        // _serviceEndRealTx copies them into TxRecord.mcaller and mcallerStepId.
        ctx.mcaller_txid = parentCtx.txid;
        ctx.mcaller_stepId = stepId;

        if (conf.trace_cpu_endpoint_enabled) {
            ctx.start_cpu = SysJMX.getCurrentThreadCPU();
        }
        if (conf.trace_malloc_endpoint_enabled) {
            ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
        }

        ctx.resetStartTime(parentOffsetTime);

        // 메타 정보를 extraFields에도 추가
        ctx.extraFields().put("ParentTx", Long.toString(parentCtx.txid));
        ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
        ctx.isBackground = true;

        return ctx;
    }

    /**
     * 서비스명에서 루트 서비스명 추출
     * 예: "StatusController/getStatus : getCurrentStatus" → "StatusController/getStatus"
     * 예: "(SubTx)/path" → "/path"
     */
    private static String getRootServiceName(String serviceName) {
        if (serviceName == null) return "Unknown";

        // " : " 기준으로 자르기
        int colonIndex = serviceName.indexOf(" : ");
        // Only the first " : " counts, so "A : b : c" yields "A"; a match at index 0 is not cut.
        if (colonIndex > 0) {
            return serviceName.substring(0, colonIndex);
        }

        // "(SubTx)" 제거
        if (serviceName.startsWith("(SubTx)")) {
            // Seven is the length of "(SubTx)". The colon rule is checked first, so "(SubTx)/a :
            // b" returns "(SubTx)/a" with the prefix kept.
            return serviceName.substring(7);
        }

        return serviceName;
    }

    /**
     * 부모 ctx의 profile에 MessageStepX를 생성하여 추가하고 stepId 반환
     */
    private static long createMessageStepInParent(TraceContext parentCtx, String serviceName,
                                                   String taskName, long ctxid, int parentOffsetTime) {
        MessageStepX step = new MessageStepX();
        // start_time reads the parent's elapsed time again, so it can be slightly later than the
        // offset captured by the caller.
        step.start_time = parentCtx.getElapsedTime();
        step.title = serviceName;
        // Example: task "run" with ctxid 12345 gives desc "run#12345".
        step.desc = taskName + "#" + ctxid;
        step.setAttr("ctxid", new DecimalValue(ctxid));
        step.setAttr("offset", new DecimalValue(parentOffsetTime));

        // stepId is a separate key from ctxid; it is returned so the child can store it as
        // mcaller_stepId.
        long stepId = KeyGen.next();
        step.setAttr("stepId", new DecimalValue(stepId));

        // The step becomes part of the parent's profile tree.
        parentCtx.profile.add(step);
        return stepId;
    }

    /**
     * 백그라운드 scheduler 등에 의해서 수행되는 서비스는 이 API를 호출하여 Exception을 분석해야 한다.
     *
     * @param ctx    TraceContext
     * @param rtn
     * @param thro
     */
    public static void endTx(TraceContext ctx, Object rtn, Throwable thro) {
        try {
            //for sampling trace
            if (ConfTrace.trace_sampling_enabled) {
                // A fake context only clears the thread's sampling flag; no record or profile is
                // produced for it.
                if (ctx != null && ctx.isFake()) {
                    sampling.set(null);
                    return;
                }
            }

            // Null or already closed contexts are skipped, so a second endTx for the same context
            // does nothing.
            if (TraceContext.isNullOrClosed(ctx))
                return;

            _serviceEndRealTx(ctx, rtn, thro);

        } catch (Throwable t) {
            // Failures while ending are logged and swallowed so the instrumented method still
            // returns normally.
            Logger.println("EndTx", 10, t);
        }
    }

    /**
     * 서비스의 실제 부분에 해당하는 Trace End
     * <p>
     * 1. stack 정리 TraceContext activated=false 2. service명 / error 처리 및
     * context 초기화 3. profile값 전송
     *
     * @param ctx
     * @param rtn
     * @param thr
     */
    protected static void _serviceEndRealTx(TraceContext ctx, Object rtn, Throwable thr) {
        // close runs first so the context is already closed while the error stack and name are
        // settled.
        ctx.close();
        ctx.handleEndTxErrorStack(thr);
        if (ConfTrace.trace_exception_overwrite_enabled) {
            if (ctx.exception != null && ctx.error != null) {
                // When overwriting is enabled and the recorded error belongs to a different
                // exception, the error is dropped so the exception branch below classifies
                // ctx.exception instead.
                if (ctx.exception != ctx.error.exception) {
                    ctx.error = null;
                }
            }
        }

        String name = null;
        // Only mode 6 renames the service, using the return value's toString; a null return leaves
        // service_name unchanged.
        switch (conf.service_name_mode) {
            case 6:
                /*return type의 값*/
                if (rtn == null) {
                    name = "null";
                    break;
                }
                name = rtn.toString();
                ctx.service_name = name;
                ctx.service_hash = HashUtil.hash(ctx.service_name);
                break;
        }

        //스레드 ID 수집 설정 확인
        if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
            ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
        }
        
        //스레드 이름 수집 설정 확인
        if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
            ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
        }

        // End plugins run before the record is built, so any change they make to the context is
        // what gets copied into the TxRecord.
        PluginAppServiceEnd.process(ctx, rtn);

        TraceContextManager.end(ctx.txid);

        // Registers the hash-to-name text so that the numeric tx.service can be resolved to a
        // name.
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

        // A negative elapsed time is clamped to zero in both the record and the context.
        if (tx.elapsed < 0) {
            ctx.elapsed = tx.elapsed = 0;
        }

        tx.service = ctx.service_hash;

        if (ctx.start_cpu > 0) {
            // The CPU delta is cast to int.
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

        // Error sources are checked in priority order: recorded error, non-ignored exception,
        // unclosed connection, unclosed statement, custom leak; only the first match sets the
        // error. Business exceptions get level 10, the rest 20.
        if (ctx.error != null) {
            tx.error = ctx.error.txErrorCode;
            tx.errorLevel = ctx.error.level;
            // The class name's String.hashCode is matched against the configured business
            // exception hashes.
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
            tx.error = StatError.getInstance().addError(arg);
            if (isBizException(ctx.exception) || isBizExceptionAndStaus(ctx.exception, ctx.status)) {
                tx.errorLevel = 10;
            } else {
                tx.errorLevel = 20;

                //error alert
                ExceptionAlert.getInstance().service(ctx, arg);
            }
            errorMessageToTx(tx, arg);

        } else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
            ErrorArg arg = new ErrorArg();
            arg.exception = VALVADEX_ERROR.connection_not_close;
            arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
            arg.status = ctx.status;
            arg.setTraceCtx(ctx);
            // Only the stack of the first leaked connection in the map is reported.
            StackTraceElement[] stack = ctx.unclosedConnMap
                    .entries().nextElement().getValue();
            tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
            tx.errorLevel = 20;
            errorMessageToTx(tx, arg);
        } else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
            ErrorArg arg = new ErrorArg();
            arg.exception = VALVADEX_ERROR.stmt_not_close;
            arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
            arg.status = ctx.status;
            arg.setTraceCtx(ctx);
            StackTraceElement[] stack = ctx.unclosedStmtMap
                    .entries().nextElement().getValue();
            tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
            tx.errorLevel = 20;
            errorMessageToTx(tx, arg);
        } else if (ctx.customLeak > 0) {
            ErrorArg arg = new ErrorArg();
            arg.exception = VALVADEX_ERROR.custom_leak;
            arg.message = VALVADEX_ERROR.custom_leak.getMessage();
            arg.status = ctx.status;
            arg.setTraceCtx(ctx);
            tx.error = StatError.getInstance().addError(arg);
            tx.errorLevel = 20;
            errorMessageToTx(tx, arg);
        }

        tx.domain = ctx.http_host_hash;

        tx.referer = ctx.referer;

        tx.httpcCount = ctx.httpc_count;
        tx.httpcTime = ctx.httpc_time;

        // An IPv6 remote address goes into an extra text field and tx.ipaddr is left unset.
        if (ctx.remoteAddrIPv6) {
            ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
        } else {
            tx.ipaddr = ctx.remoteIp;
        }

        tx.fields = ctx.fields;

        MeterServiceBackground.getInstance().add(tx);

        if (conf.app_context_enabled) {
            AppCtxStatCollector.getInstance().endTx(ctx.appctx, tx);
            tx.appctx = ctx.appctx;
        }

        profile.oid = SecurityMaster.getInstance().OID;
        profile.transaction = tx;
        profile.time = tx.endTime;

        // The third argument is true only when the thrown value is the REJECT instance.
        DataProfileAgent.sendProfile(ctx, profile, thr == REJECT);

        // The context is cleared only after the profile has been handed to sendProfile.
        ctx.reset();
    }

    static void errorMessageToTx(TxRecord tx, ErrorArg error) {
        if (ConfTrace.txtext_error_enabled) {
            tx.error_class = error.className;
            if (error.message != null) {
                // Example: with a limit of 200, a 250-character message keeps its first 200
                // characters. A null message leaves error_message unset while error_class is still
                // filled.
                if (error.message.length() > ConfTrace.txtext_error_length)
                    tx.error_message = error.message.substring(0, ConfTrace.txtext_error_length);
                else {
                    tx.error_message = error.message;
                }
            }
        }
    }

    static boolean isBizException(Throwable ex) {
        return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
    }
    static boolean isBizExceptionAndStaus(Throwable ex,int status) {
        // A status of 0 is treated as no status and never matches; otherwise the exception class
        // maps to a set of HTTP statuses that make it a business error.
        if(conf._enable_biz_exceptions_status && status!=0) {
         	IntSet s = conf.biz_exceptions_status.get(ex.getClass().getName().hashCode());
         	if(s==null)
         		return false;
         	return s.contains(status);
        }else {
        	return false;
        }
    }
    static boolean isBizException(int errorClassHashCode) {
        return conf._enable_biz_exceptions && conf.biz_exceptions.contains(errorClassHashCode);
    }
    static boolean isIgnoreException(Throwable ex) {
        return conf._enable_ignore_exceptions && conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
    }

    /**
     * The global ignore list is checked first. Per-service rules are then cached in ignoreExTxMap
     * under a key combining the class-name hash and service hash: -1 means not ignored, 1 means
     * ignored, and any other value triggers a pattern match whose result is stored, so later calls
     * with the same pair skip the patterns.
     */
    static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
        if(ex==null)
        	return false;

        if (isIgnoreException(ex))
        	return true;

        if (!conf._enable_ignore_exception_tx) {
            return false;
        }

        int exHash = ex.getClass().getName().hashCode();

        long key = BitUtil.composite(exHash, serviceHash);
        int val = conf.ignoreExTxMap.get(key);
        switch (val) {
            case -1:
                return false;
            case 1:
                return true;
            default:
	            List<StrMatch> txPatterns = conf.ignore_exception_tx_pattern.get(exHash);
	
	            // No patterns for this exception class caches -1, so the lookup is not repeated.
	            if (txPatterns == null || txPatterns.size() == 0) {
                    conf.ignoreExTxMap.put(key, -1);
                    return false;
	            }
	
	            for (int i = 0; i < txPatterns.size(); i++) {
	                StrMatch m = txPatterns.get(i);
	                // Patterns match the service name while the cache key uses its hash, so the
	                // first matching pattern decides for every name with that hash.
	                if (m.include(serviceName)) {
                        conf.ignoreExTxMap.put(key, 1);
                        return true;
	                }
	            }
            	conf.ignoreExTxMap.put(key, -1);
            return false;
        }
    }
}
