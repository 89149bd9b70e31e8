package valvadex.agent.trace;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

/**
 * Called by the code ServiceReactorASM and MethodReactorASM weave. Each Reactor execution in a
 * transaction counts in reactor_exec_count; the first trace_reactor_count operators are also
 * method steps.
 */
public class TraceReactor {

	/** A hooked Reactor service method starts a service transaction (TxTrace.startTx). */
	public static TraceContext startService(String name, String className, String methodName, String methodDesc,
			Object _this, Object[] args) {
		TraceContext ctx = TxTrace.startTx(name, className, methodName, methodDesc, _this, args);
		// The service counts as the first execution. With trace_reactor_count 3, only two
		// operators of such a transaction become steps.
		if (ctx != null)
			ctx.reactor_exec_count++;
		return ctx;
	}

	public static Object startOperator(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Executions past the limit are still counted, just not recorded as steps.
		if (ctx == null || ++ctx.reactor_exec_count > ConfTrace.trace_reactor_count)
			return null;
		MethodStepX step = new MethodStepX();
		step.hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(step.hash, name);
		step.start_time = ctx.getElapsedTime();
		ctx.profile.push(step);
		return new LocalContext(ctx, step);
	}

	public static void endOperator(Object stat, Throwable thr) {
		// Null outside a transaction or past the step limit.
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		MethodStepX step = (MethodStepX) lctx.step;
		step.elapsed = lctx.context.getElapsedTime() - step.start_time;
		if (thr != null)
			step.exception = thr.getClass().getName();
		lctx.context.profile.pop(step);
	}
}
