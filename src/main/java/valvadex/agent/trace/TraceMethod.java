/*
 * Each start and end pair passes its state through the woven code: startMethod pushes a
 * MethodStepX onto the current transaction's profile and returns a LocalContext, which endMethod
 * uses to fill in elapsed time, CPU and exception, pop the step and add to the transaction's
 * method count and time. startComponent and endComponent reuse that pair behind
 * trace_component_enabled. startStat and endStat time a call apart from any profile, into
 * StatMethod. The helper methods hand one HookArgs to the start and then the end trace-helper
 * plugins.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.stat.StatMethod;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * What the method visitors weave around a hooked method: its profile step, its statistics, its
 * log lines and the trace helper plugins. A start returns the state its end takes back.
 */
public class TraceMethod {
	private static Configure conf = Configure.getInstance();

	public static Object startMethod(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Outside a transaction no step is made, and the null return makes endMethod do nothing.
		if (ctx == null)
			return null;
		MethodStepX step = new MethodStepX();
		step.hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(step.hash, name);
		step.start_time = ctx.getElapsedTime();
		// At start cpu holds the thread's CPU used since the transaction began; endMethod
		// subtracts it, so start 40 and end 55 give the method 15.
		if (ConfTrace.trace_method_resource_enabled && conf.trace_cpu_step_enabled)
			step.cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		ctx.profile.push(step);
		return new LocalContext(ctx, step);
	}

	public static void endMethod(Object stat, Throwable thr) {
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		TraceContext ctx = lctx.context;
		MethodStepX step = (MethodStepX) lctx.step;
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		if (ConfTrace.trace_method_resource_enabled && conf.trace_cpu_step_enabled)
			step.cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu) - step.cpu;
		if (thr != null)
			step.exception = thr.getClass().getName();
		ctx.method_count++;
		ctx.method_time += step.elapsed;
		// Pops the same step startMethod pushed, so nested hooked methods must end in reverse
		// order of their starts.
		ctx.profile.pop(step);
	}

	public static Object startComponent(String name) {
		return conf.trace_component_enabled ? startMethod(name) : null;
	}

	public static void endComponent(Object stat, Throwable thr) {
		// Only a started component that threw has its error stack recorded, before the step is
		// closed.
		if (stat != null && thr != null)
			((LocalContext) stat).context.handleMethodErrorStack(thr);
		endMethod(stat, thr);
	}

	public static Object startStat() {
		// A boxed start time; null when method_stat_enabled is off, which makes endStat skip.
		return ConfMethodStat.method_stat_enabled ? new Long(System.nanoTime()) : null;
	}

	/** Counted per method and the current service (0 outside a transaction). */
	public static void endStat(Object start, String name, Throwable thr) {
		if (start == null)
			return;
		// Nanoseconds to whole milliseconds, truncated: 2,700,000 ns gives 2 ms.
		long elapsed = (System.nanoTime() - ((Long) start).longValue()) / 1000000L;
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		TraceContext ctx = TraceContextManager.getLocalContext();
		StatMethod.getInstance().addMethodTime(ctx == null ? 0 : ctx.service_hash, hash, (int) elapsed, thr != null);
	}

	public static TraceContext startLog(Class clazz) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		TxTrace.startLog(ctx, clazz);
		// The same context goes to endLog, which skips the end when it is null.
		return ctx;
	}

	public static void endLog(TraceContext ctx, Class clazz) {
		if (ctx != null)
			TxTrace.endLog(ctx, clazz);
	}

	public static void debugStart(String name, Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			// Each argument is cut by TraceCapture.text and joined with ", ".
			sb.append(i == 0 ? "" : ", ").append(TraceCapture.text(args[i]));
		}
		Logger.println("DebugMethod", "start " + name + "(" + sb + ") " + Thread.currentThread().getName());
	}

	public static void debugEnd(String name, Object rtn, Throwable thr) {
		Logger.println("DebugMethod", "end " + name + (thr == null ? " return " + TraceCapture.text(rtn)
				: " throw " + thr) + " " + Thread.currentThread().getName());
	}

	/** Only builds the hook point, for an end helper without a start. */
	public static HookArgs hookArgs(String className, String methodName, String methodDesc, Object _this,
			Object[] args) {
		return new HookArgs(className, methodName, methodDesc, _this, args);
	}

	public static HookArgs helperStart(String className, String methodName, String methodDesc, Object _this,
			Object[] args) {
		HookArgs point = new HookArgs(className, methodName, methodDesc, _this, args);
		PluginTraceHelperStart.process(TraceContextManager.getLocalContext(), point);
		return point;
	}

	public static void helperEnd(HookArgs point, Object rtn) {
		// The result is set on the point the start plugins saw, so end plugins get both arguments
		// and return value.
		point.returnValue = rtn;
		PluginTraceHelperEnd.process(TraceContextManager.getLocalContext(), point);
	}
}
