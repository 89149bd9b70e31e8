package valvadex.agent.instrumentation.rmi.trace;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpc;
import valvadex.io.DataInputX;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * RMI 추적의 핵심 로직을 담당하는 Helper 클래스
 *
 * TraceContext를 사용하여 distributed tracing 지원
 */
public class RmiTraceHelper {

    /**
     * Resolved lazily and reused for every later call. The ref field is taken from UnicastRef
     * itself, so subclasses such as UnicastRef2 share it; the others come from the first LiveRef
     * and endpoint seen, so all instances are assumed to share their classes.
     */
    private static volatile Field UNICAST_REF_FIELD = null;
    private static volatile Field LIVE_REF_EP_FIELD = null;
    private static volatile Field ENDPOINT_HOST_FIELD = null;
    private static volatile Field ENDPOINT_PORT_FIELD = null;

    // 클래스 이름별 Interface SimpleName 캐시 (최대 1000개)
    private static final StringKeyLinkedMap<String> INTERFACE_CACHE = new StringKeyLinkedMap<String>().setMax(1000);

    /**
     * HTTPC 단계 생성 (RMI 공통)
     *
     * TraceContext 기반 distributed tracing 지원:
     * - stepId 생성 및 RmiContextPayload 설정
     *
     * @param ctx 현재 TraceContext
     * @param method 실행될 메소드
     * @param unicastRef UnicastRef 객체
     * @param clientContext 클라이언트 메타데이터를 담을 ThreadLocal
     * @return 생성된 HttpcContext (추적 비활성화 시 null)
     */
    static HttpcContext createHttpcStep(TraceContext ctx, Method method, Object unicastRef, ThreadLocal<RmiContextPayload> clientContext) {
        Configure conf = Configure.getInstance();
        // A non-zero active_httpc_hash means an outer outbound call is already open on this trace,
        // so nested RMI calls are not recorded as separate steps.
        if (conf.httpc_enabled == false || ctx.active_httpc_hash != 0) {
            return null;
        }

        TraceHttpc.setRatedMtraceKey(ctx);
        HttpcStepX step = new HttpcStepX();
        // The step id is also carried in the payload below, linking the remote side's trace to
        // this step.
        step.stepId = TraceContext.getNextCallerStepId();  // 동적 stepId 생성
        step.start_time = ctx.getElapsedTime();

        // HTTPC 타입 설정: RMI
        step.driver = "RMI";
        String rmiUrl = buildClientUrl(method);
        ctx.httpc_url = rmiUrl;
        step.url = HashUtil.hash(rmiUrl);
        DataTextAgent.HTTPC_URL.add(step.url, rmiUrl);

        // Host, port 정보 추출 (단일 리플렉션 경로) - LiveRef.ep.host, LiveRef.ep.port
        extractHostPort(unicastRef, ctx, step);

        if (ConfTrace.trace_httpc_resource_enabled) {
            if (conf.trace_cpu_step_enabled) {
                // Stored as offsets from the trace start, narrowed to int.
                step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (conf.trace_malloc_step_enabled) {
                step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
            }
        }

        ctx.profile.push(step);
        // Marks the call as open. finishHttpcStep clears it, and until then a second
        // createHttpcStep returns null.
        ctx.active_httpc_hash = step.url;
        ctx.httpc_stime = step.start_time;

        // RmiContextPayload 생성 및 ThreadLocal에 저장
        RmiContextPayload payload = RmiContextPayload.fromTraceContext(ctx, step.stepId);
        // Set after the step is pushed. finishHttpcStep removes it even when it returns early, so
        // a payload never leaks to the next call on a pooled thread.
        clientContext.set(payload);

        // UnicastRef.invoke hook 정보 설정
        HookArgs hookPoint = new HookArgs("sun/rmi/server/UnicastRef", "invoke",
            "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;",
            unicastRef, null);
        PluginRemoteCall.process(ctx, hookPoint);

        return new HttpcContext(ctx, step, hookPoint, null);
    }

    /**
     * HTTPC 단계 종료 (RMI 공통)
     *
     * @param httpcCtx HttpcContext
     * @param thr 발생한 예외 (없으면 null)
     */
    static void finishHttpcStep(HttpcContext httpcCtx, Throwable thr, ThreadLocal<RmiContextPayload> clientContext) {
        // ThreadLocal 정리
        clientContext.remove();

        // clientContext is cleared before this check, so a null context from a skipped start still
        // cleans the ThreadLocal.
        if (httpcCtx == null || httpcCtx.context == null || httpcCtx.step == null) {
            return;
        }
        TraceContext ctx = httpcCtx.context;
        HttpcStepX step = (HttpcStepX) httpcCtx.step;

        step.elapsed = ctx.getElapsedTime() - step.start_time;

        if (thr != null) {
            TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
        } else if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
            TraceHttpc.handleHttpcSlowError(ctx, step);
        }

        // 통계 수집
        MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
        StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

        // Resets every field createHttpcStep and extractHostPort set, reopening the trace for the
        // next outbound call.
        ctx.active_httpc_hash = 0;
        ctx.httpc_url = null;
        ctx.httpc_host = null;
        ctx.httpc_host_hash = 0;
        ctx.httpc_stime = 0;
        ctx.httpc_count++;
        ctx.httpc_time += step.elapsed;
        ctx.profile.pop(step);
    }

    /**
     * RMI 서버의 호스트와 포트 정보 추출 (단일 리플렉션 경로)
     *
     * 리플렉션 경로: UnicastRef
     *   - .ref (LiveRef).ep (Endpoint).host (String)
     *   - .ref (LiveRef).ep (Endpoint).port (int)
     *
     * @param unicastRef UnicastRef thisObject
     * @param ctx TraceContext (호스트 정보를 저장할 곳)
     * @param step HttpcStepX (호스트 해시와 포트를 저장할 곳)
     */
    private static void extractHostPort(Object unicastRef, TraceContext ctx, HttpcStepX step) {
        // Any failure here is logged and swallowed. The step then keeps host 0 and port 0 instead
        // of aborting the call.
        try {
            // 1단계: UnicastRef.ref 필드 접근 (LiveRef 타입)
            if (UNICAST_REF_FIELD == null) {
                // Double-checked on a volatile field so the lookup and setAccessible run once.
                // Racing threads at worst wait on the class lock.
                synchronized (RmiTraceHelper.class) {
                    if (UNICAST_REF_FIELD == null) {
                        Field f = sun.rmi.server.UnicastRef.class.getDeclaredField("ref");
                        f.setAccessible(true);
                        UNICAST_REF_FIELD = f;
                    }
                }
            }
            Object liveRef = UNICAST_REF_FIELD.get(unicastRef);
            // A null at any hop leaves the host and port unset.
            if (liveRef == null) {
                return;
            }

            // 2단계: LiveRef.ep 필드 접근 (Endpoint 타입)
            if (LIVE_REF_EP_FIELD == null) {
                synchronized (RmiTraceHelper.class) {
                    if (LIVE_REF_EP_FIELD == null) {
                        Field f = liveRef.getClass().getDeclaredField("ep");
                        f.setAccessible(true);
                        LIVE_REF_EP_FIELD = f;
                    }
                }
            }
            Object endpoint = LIVE_REF_EP_FIELD.get(liveRef);
            if (endpoint == null) {
                return;
            }

            // 3단계: Endpoint.host 필드 접근 (String 타입)
            if (ENDPOINT_HOST_FIELD == null) {
                synchronized (RmiTraceHelper.class) {
                    if (ENDPOINT_HOST_FIELD == null) {
                        Field f = endpoint.getClass().getDeclaredField("host");
                        f.setAccessible(true);
                        ENDPOINT_HOST_FIELD = f;
                    }
                }
            }
            // A null host still sets ctx.httpc_port and step.port, but it is not hashed.
            String host = (String) ENDPOINT_HOST_FIELD.get(endpoint);

            // 4단계: Endpoint.port 필드 접근 (int 타입)
            if (ENDPOINT_PORT_FIELD == null) {
                synchronized (RmiTraceHelper.class) {
                    if (ENDPOINT_PORT_FIELD == null) {
                        Field f = endpoint.getClass().getDeclaredField("port");
                        f.setAccessible(true);
                        ENDPOINT_PORT_FIELD = f;
                    }
                }
            }
            int port = ENDPOINT_PORT_FIELD.getInt(endpoint);

            // 컨텍스트에 저장
            ctx.httpc_host = host;
            ctx.httpc_port = port;

            // HTTPC_HOST 테이블에 호스트 저장
            if (host != null) {
                step.host = HashUtil.hash(host);
                DataTextAgent.HTTPC_HOST.add(step.host, host);
            }
            step.port = port;

        } catch (Throwable t) {
            Logger.println("RMI", 10, "Failed to extract host:port", t);
        }
    }

    /**
     * 서비스 이름 생성
     * 형식: "[RMI] {InterfaceName}.{methodName}"
     *
     * @param obj Remote 객체
     * @param methodName 메소드 이름
     * @return 서비스 이름
     */
    static String buildServiceName(Object obj, String methodName) {
        // A null object still yields a name, so the trace always gets one.
        if (obj == null) return "[RMI] Unknown";

        String interfaceName = getInterfaceSimpleName(obj);
        return "[RMI] " + interfaceName + "." + methodName;
    }

    /**
     * Interface SimpleName 추출 (캐싱)
     *
     * 각 클래스에 대해 첫 번째 Interface의 SimpleName을 캐싱한다.
     * 구현한 Interface가 없으면 클래스의 SimpleName을 사용한다.
     *
     * @param obj Remote 객체
     * @return Interface SimpleName
     */
    private static String getInterfaceSimpleName(Object obj) {
        Class<?> clazz = obj.getClass();
        String className = clazz.getName();

        // 캐시에서 조회
        String cached = INTERFACE_CACHE.get(className);
        // A cached value is never null, so null here always means a miss. Two threads missing
        // together both compute the same name.
        if (cached != null) {
            return cached;
        }

        // 캐시 미스: 처음 호출 시에만 실행
        Class<?>[] interfaces = clazz.getInterfaces();
        // Only the first declared interface is used. For a class implementing Serializable then a
        // remote interface, the name would be "Serializable".
        String interfaceName = interfaces.length > 0 ? interfaces[0].getSimpleName() : clazz.getSimpleName();

        // 캐시에 저장
        INTERFACE_CACHE.put(className, interfaceName);

        return interfaceName;
    }

    /**
     * 클라이언트 측 RMI 호출 URL 생성 (간단한 형식)
     * 형식: "{DeclaringClassSimpleName}.{methodName}"
     *
     * @param method 메소드
     * @return URL 형식 메소드 식별자
     */
    static String buildClientUrl(Method method) {
        // Only simple names are used, so same-named interfaces in different packages share one URL
        // hash.
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    /**
     * 클라이언트 IP 추출: 스레드명에서 파싱
     *
     * 스레드명 포맷: "RMI TCP Connection(123)-192.168.1.100"
     * 스레드명의 마지막 '-' 이후가 클라이언트 IP (IPv4/IPv6 대응)
     *
     * @param threadName 스레드명
     * @param ctx TraceContext
     */
    static void extractClientIP(String threadName, TraceContext ctx) {
        // The address is taken from the thread name, so renamed threads yield none.
        if (threadName == null || !threadName.startsWith("RMI TCP Connection")) {
            return;
        }
        int dashIndex = threadName.lastIndexOf('-');
        if (dashIndex <= 0 || dashIndex >= threadName.length() - 1) {
            return;
        }
        ctx.remoteAddr = threadName.substring(dashIndex + 1);
        // With IPv6 tracing off, a colon address still falls to the int conversion below.
        if (ConfTrace.trace_remote_ip6_enabled && ctx.remoteAddr.indexOf(':') >= 0) {
            ctx.remoteAddrIPv6 = true;
        } else {
            ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
        }
    }

    /**
     * RMI 헤더를 MessageStep으로 TraceContext에 추가
     *
     * @param ctx TraceContext
     * @param payload RmiContextPayload
     */
    static void traceRmiHeader(TraceContext ctx, RmiContextPayload payload) {
        // Empty payloads add no step, so a call without propagated headers leaves no empty
        // message.
        if (payload == null || payload.keys().isEmpty()) {
            return;
        }

        int hash = HashUtil.hash("RMI-HEADERS");
        DataTextAgent.MESSAGE.add(hash, "RMI-HEADERS");

        MessageStep step = new MessageStep();
        step.hash = hash;

        StringBuilder vb = new StringBuilder();
        for (String key : payload.keys()) {
            vb.append(key).append("=");
            // Ignored keys keep their name but their value becomes "#". Other values are cut to
            // 1024 chars, one key per line.
            if (!ConfTrace.trace_rmi_header_ignore_keys.hasKey(key)) {
                vb.append(StringUtil.limiting(payload.get(key), 1024)).append("\n");
            } else {
                vb.append("#\n");
            }
        }
        step.desc = vb.toString();
        ctx.profile.add(step);
    }

}
