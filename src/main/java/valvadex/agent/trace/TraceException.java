package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;

/**
 * Called by the code ExceptionCreateASM weaves at the end of hooked Throwable constructors.
 */
public class TraceException {

	/**
	 * The creation is written to the current transaction's profile, with the stack when
	 * trace_create_exception_stack is on (trace_create_exception_depth frames), else the creating
	 * frame only. className is the class whose constructor ends, so that a sub-class's object is
	 * written once, by its own constructor.
	 */
	public static void created(Throwable t, String className) {
		// For a FileNotFoundException, the ends of the IOException and Exception constructors pass
		// other class names and are skipped. The setting is tested first.
		if (ConfTrace.trace_create_exception_enabled == false || t.getClass().getName().equals(className) == false)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			ctx.profile(t, ConfTrace.trace_create_exception_stack ? ConfTrace.trace_create_exception_depth : 1);
	}
}
