/*
 * Records outbound HTTP calls, socket connects and file opens as steps in the profile of the
 * current thread's trace context. startHttpc builds an HttpcStepX from the url, host and port on
 * the context, pushes it, and returns an HttpcContext that the caller hands back to endHttpc.
 * endHttpc reads the status, records 4xx/5xx, slow and exception errors, feeds meters and stats,
 * clears the per-call context fields and pops the step. startSocket and endSocket pair the same
 * way through a LocalContext, and startName/endName set a replacement call name that endHttpc
 * applies. Without a context on the thread, most entry points return early.
 */
package valvadex.agent.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.http.HttpStatus;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TraceHttpc {

    private static Configure conf = Configure.getInstance();

    /**
     * Returns null, meaning nothing to end, when httpc tracing is off, the thread has no context,
     * a call is already open on this context, the helper returns null, or anything throws;
     * endHttpc ignores a null.
     */
    public static Object startHttpc(String className, String methodName, String methodDesc, Object target, Object[] args) {
        try {
            if (!conf.httpc_enabled) {
                return null;
            }
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {

                // Calls made with no trace context can have their stack logged, rate-limited by
                // stackLog.
                if (conf.httpc_unknown_stacklog_enabled) {
                    stackLog("httpc-" + className + "." + methodName);
                }

                return null;
            }
            // 같은 스레드 내 중첩 호출 시 HttpcStep 중복 생성 방지
            if (ctx.active_httpc_hash != 0) {
                return null;
            }
            // Settles the multi-trace id once per context before the step is built.
            setRatedMtraceKey(ctx);


            HttpcStepX step = new HttpcStepX();
						step.stepId = TraceContext.getNextCallerStepId();
						
            step.start_time = ctx.getElapsedTime();

            HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, target, args);
            // The httpc_url, httpc_host and httpc_port fields read below are taken from the
            // context after the helper has started, so whatever it set there is used; a null
            // helper ends tracing of this call.
            HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, step, hookPoint);
            if (helper == null) {
                return null;
            }

            if (ctx.httpc_url != null) {
                // Text is stored once as hash plus text in DataTextAgent, and the step carries
                // only the hash.
                step.url = HashUtil.hash(ctx.httpc_url);
                DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
            }

            // With host:port mode on, the port is folded into the host text, so host "api" and
            // port 8080 become "api:8080" and step.port is not set; otherwise the port goes to
            // step.port.
            if (conf.httpc_hostport_enabled && ctx.httpc_port > 0) {
                ctx.httpc_host += ":" + ctx.httpc_port;
                ctx.httpc_port = 0;
            } else {
                step.port = ctx.httpc_port;
            }
            if (ctx.httpc_host != null) {
                step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
                DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
            }
            if (ConfTrace.trace_httpc_resource_enabled) {
                if (conf.trace_cpu_step_enabled) {
                    // CPU time and allocation are stored relative to the values the context
                    // captured at its start, cast to int.
                    step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
                }
                if (conf.trace_malloc_step_enabled) {
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
                }
            }
            if (ConfTrace._trace_position_httpc_hash != 0) {
                BuildPos.profileHttpcPos(step, ctx.httpc_url);
            }

            // Pushed here and popped in endHttpc, so every started call must be ended for the
            // profile nesting to stay balanced.
            ctx.profile.push(step);

            // Marks the call as open for the nesting check above until endHttpc resets it.
            ctx.active_httpc_hash = step.url;
            ctx.httpc_stime = step.start_time;
            PluginHttpCallStart.process(ctx, target);

            return new HttpcContext(ctx, step, hookPoint, helper);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
            return null;
        }
    }

    public static int mtrace_tot = 0;
    public static int mtrace_ok = 0;
    public static int mtrace_tot_old = 0;
    public static int mtrace_ok_old = 0;

    public static boolean isMtraceSampleOk() {
        return false;
    }

    /**
     * Moves the current totals into the _old fields and restarts them from 0.
     */
    public static void resetMtraceRate() {
        mtrace_tot_old = mtrace_tot;
        mtrace_tot = 0;
        mtrace_ok_old = mtrace_ok;
        mtrace_ok = 0;
    }

    /**
     * Runs once per context. When no mtid exists, a new key is kept only if its hundreds-and-tens
     * digits fall below the rate: key 123456 gives 123456/100 = 1234, then 1234 % 100 = 34, so a
     * rate of 30 rejects it and a rate of 50 keeps it.
     */
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid_build_checked == false) {
            if (ctx.mtid == 0) {
                long next = KeyGen.next();
                if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
                    ctx.mtid = next;
                }
            }
            ctx.mtid_build_checked = true;
        }
    }

    /**
     * Takes the object startHttpc returned. The status and error checks run before the per-call
     * fields are cleared, because the error paths read ctx.httpc_host and ctx.httpc_url.
     */
    public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
        if (stat == null) {
            return;
        }
        try {
            HttpcContext httpc_ctx = (HttpcContext) stat;
            TraceContext ctx = httpc_ctx.context;
            HttpcStepX step = (HttpcStepX) httpc_ctx.step;

            if (ctx.httpc_update_name != null && ctx.httpc_update_name.length() > 0) {
                // A name set by startName or endName replaces the url hash chosen at start, so the
                // step and the stats report that name.
                step.url = HashUtil.hash(ctx.httpc_update_name);
                DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_update_name);
            }

            // 이게 응답 처리하는 부분임
            if (httpc_ctx.helper != null) {
                httpc_ctx.hookArgs.returnValue = returnValue;
                HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
                if (hs != null) {
                    step.status = hs.status;
                    // Status classification runs only when enabled; otherwise step.status is kept
                    // but never turned into an error.
                    if (conf.httpc_status_error_enable) {
                        checkStatusAndError(ctx, step, hs.status_reason, thr);
                    }
                }
            }
            PluginHttpCallEnd.process(ctx, httpc_ctx.hookArgs._this);
            // Elapsed is measured after response handling and the end plugin, so their time counts
            // toward the call.
            step.elapsed = ctx.getElapsedTime() - step.start_time;

            // Slow errors are raised only for calls not already flagged: with a limit of 3000 and
            // an elapsed time of 4200, a call with no status or exception error gets a slow error.
            if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
                handleHttpcSlowError(ctx, step);
            }

            // Success is logged only if no status, exception or slow error has set step.error.
            if (step.error == 0) {
                LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
            }

            // Meters and stats receive the final host, url and port hashes, including any name
            // override.
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

            // Clears the per-call fields so the next call on this context starts fresh and the
            // nesting guard is released. A name names only the one call that takes it.
            ctx.active_httpc_hash = 0;
            ctx.httpc_url = null;
            ctx.httpc_update_name = null;
            ctx.httpc_host = null;
            ctx.httpc_host_hash = 0;
            ctx.httpc_stime = 0;

            // Per-transaction totals: one more call, plus its elapsed time.
            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            ctx.profile.pop(step);
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }
    }

    /**
     * Only statuses whose hundreds digit is 4 or 5 are handled: 404/100 = 4 and 503/100 = 5, while
     * 302 gives 3 and records nothing. A status ignored by the global list, the url set or the
     * host set records nothing. A thrown exception takes the exception path instead, and otherwise
     * a status error is recorded with its reason text, which defaults from the status when blank.
     */
    public static void checkStatusAndError(TraceContext ctx, HttpcStepX step, String status_reason, Throwable t) {
        switch (step.status / 100) {
            case 4:
            case 5:
                if (conf.httpc_status_ignore.contains(step.status) ||
                        ignoreStatusByUrl(step.status, step.url) ||
                        ignoreStatusByHost(step.status, step.host)) {
                    return;
                }
                if (t != null) {
                    handleHttpcExceptionError(ctx, step, t);
                    return;
                }
                if (status_reason == null || status_reason.length() == 0) {
                    status_reason = HttpStatus.reason(step.status, "");
                }
                ErrorArg arg = attachHttpcStatusErrorArg(ctx, step, status_reason);

                // In mode 2 the error is still recorded, but its level is set to 10 when the
                // status is on the alert-ignore list or is paired with this url in the url
                // alert-ignore set.
                if (conf.httpc_status_error_mode == 2) {
                    if (conf.httpc_status_alert_ignore.contains(step.status)) {
                        arg.level = 10;
                    } else if (ignoreHttpcStatusAlert(step.status, step.url)) {
                        arg.level = 10;
                    }
                }
                ExceptionAlert.getInstance().httpc(ctx, arg, step.status, status_reason);
                LogSinkRemoteAccessStatus.httpError(ctx.httpc_host, ctx.httpc_url, step);
                break;
        }
    }

    /**
     * Records the throwable as the error, lets the context keep its stack, then logs and alerts;
     * step.error is set inside attachErrorArg.
     */
    public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
        ErrorArg arg = attachHttpcExceptionErrorArg(ctx, step, thr);

        ctx.handleHttpcErrorStack(thr);
		LogSinkRemoteAccessStatus.httpError(ctx.httpc_host, ctx.httpc_url, step, thr);
        ExceptionAlert.getInstance().httpc(ctx, arg);
    }

    public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
        ErrorArg arg = attachHttpcSlowErrorArg(ctx, step);
        ExceptionAlert.getInstance().httpc(ctx, arg);
    }

    private static ErrorArg attachHttpcStatusErrorArg(TraceContext ctx, HttpcStepX step, String statusReason) {
        String errorMessage;
        if (statusReason == null || statusReason.length() == 0) {
            statusReason = HttpStatus.reason(step.status, "");
        }
        // Reason "Not Found" with status 404 gives "Not Found(status 404)".
        errorMessage = new StringBuffer().append(statusReason).append("(status ").append(step.status).append(")").toString();
        return attachErrorArg(ctx, step, VALVADEX_ERROR.httpc_error, errorMessage);
    }

    private static ErrorArg attachHttpcExceptionErrorArg(TraceContext ctx, HttpcStepX step, Throwable thr) {
        return attachErrorArg(ctx, step, thr, thr.getMessage());
    }

    private static ErrorArg attachHttpcSlowErrorArg(TraceContext ctx, HttpcStepX step) {
        return attachErrorArg(ctx, step, VALVADEX_ERROR.slow_httpc, VALVADEX_ERROR.slow_httpc.getMessage());
    }

    /**
     * Builds the error record, ties it to the context and the url hash, and stores the value
     * StatError returns in step.error, which endHttpc then reads to skip the slow and success
     * paths.
     */
    private static ErrorArg attachErrorArg(TraceContext ctx, HttpcStepX step, Throwable thr, String errorMessage) {
        ErrorArg arg = new ErrorArg();
        arg.exception = thr;
        arg.message = errorMessage;
        arg.status = step.status;
        arg.setTraceCtx(ctx);
        arg.appendHttpc(step.url);
        step.error = StatError.getInstance().addError(arg);
        return arg;
    }

    /**
     * Each of these three lookups returns false at once when its flag is off, then finds the set
     * of url or host hashes configured for that exact status and checks membership.
     */
    static boolean ignoreHttpcStatusAlert(int status, int url) {
        if (conf._has_httpc_status_url_alert_ignore_set == false) {
            return false;
        }
        IntSet set = conf.httpc_status_url_alert_ignore_set.get(status);
        if (set == null) {
            return false;
        }
        return set.contains(url);
    }

    static boolean ignoreStatusByUrl(int status, int url) {
        if (conf._has_httpc_status_url_ignore_set == false) {
            return false;
        }
        IntSet set = conf.httpc_status_url_ignore_set.get(status);
        if (set == null) {
            return false;
        }
        return set.contains(url);
    }

    static boolean ignoreStatusByHost(int status, int host) {
        if (conf._has_httpc_status_host_ignore_set == false) {
            return false;
        }
        IntSet set = conf.httpc_status_host_ignore_set.get(status);
        if (set == null) {
            return false;
        }
        return set.contains(host);
    }


    /**
     * Budget of stack logs shared by all threads.
     */
    static int stacklog_count = 100;
    private static long last_log = 0;

    private static void stackLog(String title) {

        // Every call spends one unit of the budget even when the 5-second window suppresses
        // output, so 100 calls within one second print once and use up the whole budget.
        if (stacklog_count <= 0) {
            return;
        }
        stacklog_count--;

        long now = System.currentTimeMillis();
        if (now - last_log >= 5000) {
            last_log = now;
            Logger.yellow(title + "\n" + ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 3));
        }
    }

    /**
     * Only InetSocketAddress targets are traced. Without a trace context, a background connect is
     * still recorded in SocketTable when enabled, with 0 for service and txid; an unresolved
     * address gives a null ip.
     */
    public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
        if (addr instanceof InetSocketAddress == false) {
            return null;
        }
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            if (conf.trace_background_socket_enabled) {
                InetSocketAddress inet_sock = (InetSocketAddress) addr;
                InetAddress inet_addr = inet_sock.getAddress();
                int port = inet_sock.getPort();
                byte[] ipaddr = inet_addr == null ? null : inet_addr.getAddress();

                SocketTable.add(ipaddr, port, 0, 0);
            }
            return null;
        }

        try {
            // Stays set until endSocket clears it.
            ctx.socket_connecting = true;
            SocketStep step = new SocketStep();
            step.start_time = ctx.getElapsedTime();

            InetSocketAddress inet_sock = (InetSocketAddress) addr;
            InetAddress inet_addr = inet_sock.getAddress();
            int port = inet_sock.getPort();
            step.ipaddr = inet_addr == null ? null : inet_addr.getAddress();
            step.port = port;
            ctx.profile.push(step);
            // The socket step stays on the profile stack until endSocket pops it through this
            // LocalContext.
            return new LocalContext(ctx, step, socket);
        } catch (Throwable t) {
            Logger.println("A128", 10, "socket trace error", t);
            return null;
        }
    }

    public static void endSocket(Object stat, Throwable thr) {
        if (stat == null)
            return;
        try {
            LocalContext lctx = (LocalContext) stat;
            TraceContext ctx = lctx.context;
            SocketStep step = (SocketStep) lctx.step;

            step.elapsed = ctx.getElapsedTime() - step.start_time;

            // A connect failure is counted as an error, logged remotely and kept with the
            // context's socket stack.
            if (thr != null) {
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;
                arg.message = thr.getMessage();
                arg.setTraceCtx(ctx);
                step.error = StatError.getInstance().addError(arg);
				LogSinkRemoteAccessStatus.socketError("error", step.ipaddr, step.port, thr.getMessage());
                ctx.handleSocketErrorStack(thr);
            }
            ctx.socket_connecting = false;

            ctx.profile.pop(step);

            // Recorded after the pop, with the transaction's service hash and txid, whether or not
            // the connect failed.
            SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);
        } catch (Throwable t) {
            Logger.println("A129", 10, "socket trace close error", t);
        }
    }

    /**
     * Hashes of the message texts, computed on first use; 0 means not yet computed.
     */
    private static int FILE_READ_OPEN = 0;
    private static int FILE_WRITE_OPEN = 0;

    public static void openWriteFile(Object file) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        // Set by profileFileContent for the length of its own file read.
        if (ctx.disable_file_trace) {
            return;
        }

        if (FILE_WRITE_OPEN == 0) {
            FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
            DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
        }

        try {
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_WRITE_OPEN;
            step.desc = (file == null ? "null" : file.toString());
            ctx.profile.add(step);
        } catch (Throwable t) {
        }
    }

    public static void openReadFile(Object file) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        if (ctx.disable_file_trace) {
            return;
        }

        try {
            if (FILE_READ_OPEN == 0) {
                FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
                DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
            }
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_READ_OPEN;
            // A null file yields a step described as noname.
            if (file == null) {
                step.desc = "noname";
                ctx.profile.add(step);
            } else {
                // With body tracing on, the description is the path plus up to
                // trace_filebody_length bytes of the file; otherwise it is the path, optionally
                // followed by the size.
                if (ConfTrace.trace_filebody_enabled) {
                    step.desc = profileFileContent(ctx, file.toString());
                } else {
                    step.desc = file.toString();
                    if (ConfTrace.trace_file_length_enabled) {
                        long length = profileFileLength(file.toString());
                        if (length > 0) {
                            // Size in binary megabytes to two places, so 3670016 bytes gives "3.50
                            // MB"; missing or empty files add nothing because their length comes
                            // back as 0.
                            String format = String.format("%.2f MB", length / 1048576.0);
                            step.desc += " (" + format + ")";
                        }
                    }
                }
                ctx.profile.add(step);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only files whose name ends with the configured postfix are read, and a missing, empty or
     * unreadable file returns the bare path. The flag set here is cleared in the finally block, so
     * later opens on this context are traced again.
     */
    private static String profileFileContent(TraceContext ctx, String file) {
        ctx.disable_file_trace = true;
        try {
            if (file.endsWith(ConfTrace.trace_filebody_postfix)) {
                File f = new File(file);
                if (f.exists() == false)
                    return file;
                if (f.length() == 0) {
                    return file;
                }
                // Reads at most the smaller of the file size and the limit, so a 10000-byte file
                // with a limit of 1024 reads 1024 bytes; a single read call fills the buffer, and
                // the bytes are decoded with the default charset.
                int len = Math.min((int) f.length(), ConfTrace.trace_filebody_length);
                byte[] buff = new byte[len];
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    in.read(buff);
                    return file + "\n" + new String(buff);
                } catch (Throwable t) {
                    return file;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                return file;
            }
        } catch (Throwable t) {
            return file;
        } finally {
            ctx.disable_file_trace = false;
        }
    }

    /**
     * Returns 0 for a missing file or any failure, else the length in bytes.
     */
    private static long profileFileLength(String file) {
        try {
            File f = new File(file);
            if (f.exists() == false) return 0;
            if (f.length() == 0) {
                return 0;
            } else {
                return f.length();
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Wraps the stream only when socket timeout tracing is on; otherwise returns the same stream.
     */
    public static InputStream getSocketInputStream(InputStream in, Socket sock) {
        if (conf.trace_socket_timeout_enabled) {
            return new SocketInputStreamWrap(in, sock);
        } else {
            return in;
        }
    }

    /**
     * Sets the name endHttpc uses instead of the url. Mode 0 uses the class name, 1 the method
     * name, and 2 the first string truncated to 128 characters; any other mode leaves the name as
     * it was.
     */
    public static void startName(String className, String method, String firstString) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        switch (ConfHook.hook_httpc_name_mode) {
            case 0:
                ctx.httpc_update_name = className;
                break;
            case 1:
                ctx.httpc_update_name = method;
                break;
            case 2:
                ctx.httpc_update_name = StringUtil.truncate(firstString, 128);
                break;
        }
    }

    public static void endName(Object returnValue) {
        if (returnValue == null) {
            return;
        }

        // Only modes 10 and above take the name from the return value, truncated to 128
        // characters; a null return leaves the name unchanged.
        if (ConfHook.hook_httpc_name_mode < 10) {
            return;
        }
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        ctx.httpc_update_name = StringUtil.truncate(returnValue.toString(), 128);
    }

    /**
     * Prints one file's size in megabytes four ways: integer division, double division, BigDecimal
     * rounded half-up to two places, and a formatted string. It then prints the description
     * openReadFile would build from that size.
     */
    public static void main(String[] args) {

        String fileName = "/Users/user/Documents/my/valvadex/dev/Git/agentjava/io.valvadex.java/packageDeploy/package/agent/java/valvadex.agent-2.2.52.SNAPSHOT.jar";
        File file = new File(fileName);
        long fileSizeInMB = file.length() / 1048576;
        System.out.println("fileSizeInMB=" + fileSizeInMB);
        double fileSizeInMB2 = (double) file.length() / 1048576;
        System.out.println("fileSizeInMB2=" + fileSizeInMB2);
        BigDecimal fileSize = new BigDecimal(file.length());
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        BigDecimal fileSizeInMB3 = fileSize.divide(megabyte, 2, RoundingMode.HALF_UP);
        System.out.println("fileSizeInMB3=" + fileSizeInMB3);
        String fileSizeInMB4 = String.format("%.2f MB", file.length() / 1048576.0);
        System.out.println("fileSizeInMB4=" + fileSizeInMB4);


        StringBuilder desc = new StringBuilder();
        desc.append(fileName);
        long length = profileFileLength(fileName);
        String format = String.format("%.2f MB", length / 1048576.0);
        desc.append(" (").append(format).append(")");
        System.out.println("desc=" + desc);

    }
}
